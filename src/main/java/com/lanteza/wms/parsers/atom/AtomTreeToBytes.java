/*
 * Writes an IAtom tree depth first into one array whose size is the root's getAtomLength(), so
 * that length must count every header, data and child byte below the root.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

// writes a box tree back to bytes; a holder without header (EmptyAtomHolder) writes its children only
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] bytes = new byte[atom.getAtomLength()];
		write(atom, bytes, 0);
		return bytes;
	}

	private int write(IAtom atom, byte[] bytes, int pos)
	{
		// An EmptyAtomHolder adds no header or data of its own, only its children at the current
		// position.
		if (!(atom instanceof EmptyAtomHolder))
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), bytes, pos, 4);
			byte[] id = atom.getId().getBytes(StandardCharsets.ISO_8859_1);
			// Ids shorter than four bytes leave zero bytes, and longer ids are cut to four.
			System.arraycopy(id, 0, bytes, pos + 4, Math.min(4, id.length));
			pos += 8;
			if (atom.getDataLen() > 0)
			{
				System.arraycopy(atom.getData(), 0, bytes, pos, atom.getDataLen());
				pos += atom.getDataLen();
			}
		}
		for (IAtom child : atom.getAtoms())
			pos = write(child, bytes, pos);
		// Returns the position after this box, so the caller writes the next sibling there.
		return pos;
	}
}
