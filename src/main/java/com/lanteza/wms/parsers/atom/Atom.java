/*
 * Atom whose length is 8 plus its data length plus its children's total length.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
