/*
 * Box type that only wraps an existing QTAtom through the superclass constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
