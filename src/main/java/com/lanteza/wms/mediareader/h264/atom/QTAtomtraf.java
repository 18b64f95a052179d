/*
 * Box type that wraps an existing QTAtom and declares nothing else.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
