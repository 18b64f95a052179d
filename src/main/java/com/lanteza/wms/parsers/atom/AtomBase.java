/*
 * Holds a generic atom tree node: a string id, an optional payload, and an ordered list of child
 * atoms. Children can be found or removed by id alone, where the first match wins, or by id plus a
 * payload prefix. toString shows the id, the payload length and at most the first 16 payload
 * bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId;
	private byte[] data;
	/**
	 * getAtoms returns this list itself, so changes made by a caller change the tree directly.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();

	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}

	public String getId()
	{
		return this.atomId;
	}
	
	public byte[] getData()
	{
		return this.data;
	}

	public int getDataLen()
	{
		return this.data == null ? 0 : this.data.length;
	}
	
	/**
	 * Stores the caller's array reference, not a copy.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Sums only the direct children's getAtomLength values. For example, children of 16 and 24
	 * give 40, and this atom's own header and payload are not counted.
	 */
	public int getChildrenAtomLength()
	{
		int len = 0;
		for (IAtom atom : this.children)
		{
			len += atom.getAtomLength();
		}
		return len;
	}

	public List<IAtom> getAtoms()
	{
		return this.children;
	}
	
	public void addAtom(IAtom atom)
	{
		this.children.add(atom);
	}

	/**
	 * Returns the first child with this id in insertion order, or null if none matches. atomId
	 * must not be null.
	 */
	public IAtom getAtom(String atomId)
	{
		for (IAtom atom : this.children)
		{
			if (atomId.equals(atom.getId()))
			{
				return atom;
			}
		}
		return null;
	}

	/**
	 * A null prefix returns null, and an empty prefix behaves like getAtom(id). Otherwise the
	 * first child with this id whose payload starts with the prefix is returned. For example,
	 * {1,2} matches a payload of {1,2,3} but not one of {1}.
	 */
	public IAtom getAtom(String atomId, byte[] data)
	{
		if(data == null)
			return null;
		
		int dataLen = data.length;
		if(dataLen == 0)
			return getAtom(atomId);
		
		IAtom ret = null;
		for (IAtom atom : this.children)
		{
			if (atomId.equals(atom.getId()))
			{
				int atomDataLen = atom.getDataLen(); 
				if(dataLen <= atomDataLen && BufferUtils.startsWith(atom.getData(), data))
				{
					ret = atom;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Removes at most one child, the first with this id.
	 */
	public void removeAtom(String atomId)
	{
		int idx = -1;
		for (int i = 0; i < this.children.size(); i++)
		{
			IAtom atom = this.children.get(i);
			if (atomId.equals(atom.getId()))
			{
				idx = i;
				break;
			}
		}
		if (idx != -1)
			this.children.remove(idx);
	}

	/**
	 * Matches children by the same rules as getAtom(id, data). A null prefix removes nothing.
	 */
	public void removeAtom(String atomId, byte[] data)
	{
		if(data == null)
			return;
		
		int dataLen = data.length;
		if(dataLen == 0)
		{
			removeAtom(atomId);
			return;
		}
		
		int idx = -1;
		for (int i = 0; i < this.children.size(); i++)
		{
			IAtom atom = this.children.get(i);
			if (atomId.equals(atom.getId()))
			{
				int atomDataLen = atom.getDataLen(); 
				if(dataLen <= atomDataLen && BufferUtils.startsWith(atom.getData(), data))
				{
					idx = i;
					break;
				}
			}
		}
		if (idx != -1)
			this.children.remove(idx);
	}
	
	public String toString()
	{
		return String.format(FileChunk.toString(1357/215, ""), new Object[] { this.getId(), this.getDataLen(), getDebugAtomBytes(this.data) });
	}

	/**
	 * The dump is capped at 16 bytes and its newlines are removed so it stays on one line. A null
	 * array gives an empty string.
	 */
	protected String getDebugAtomBytes(byte[] bytes)
	{
		String ret = "";
		if (bytes != null)
		{
			int len = bytes.length;
			if(len > 16)
				len = 16;
			ret = DebugUtils.formatBytes(bytes, 0, len).replaceAll("\n", "");
		}
		return ret;
	}
}
