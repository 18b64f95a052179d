/*
 * User data box with a name, a payt type (-1 until set) and payt string, and hinf entries keyed by
 * data type. A repeated data type replaces the earlier bytes. Only setters are exposed.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private String name = null;
	private int paytType = -1;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String dataType, byte[] data)
	{
		hinfData.put(dataType, data);
	}
}
