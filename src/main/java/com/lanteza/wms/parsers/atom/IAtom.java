package com.lanteza.wms.parsers.atom;

import java.util.List;

// an MP4 box: 4-byte size, 4-byte id, then data or child boxes
public interface IAtom
{
	public String getId();

	public byte[] getData();

	/**
	 * Count of valid bytes in getData(); the writer copies only this many.
	 */
	public int getDataLen();

	public void setData(byte[] data);

	// the whole box: header, data and children
	public int getAtomLength();

	/**
	 * Children in write order; the writer emits them in this list's sequence.
	 */
	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] data);

	public void removeAtom(String atomId);

	public void removeAtom(String atomId, byte[] data);
}
