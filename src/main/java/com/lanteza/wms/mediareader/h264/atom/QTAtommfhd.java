/*
 * Box type that adds nothing beyond wrapping an existing QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
