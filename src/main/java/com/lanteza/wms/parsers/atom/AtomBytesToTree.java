/*
 * Parses a byte buffer of nested atoms. Each atom is a 4-byte size that counts its own 8-byte
 * header, then a 4-character id, then its payload. Ids accepted by containsChildren are parsed
 * recursively as containers, and all other atoms get a copy of their payload. One position field
 * is shared by the recursion, so a single instance cannot run two parses at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	/**
	 * The read cursor shared by all parse methods. It is reset at each public entry point.
	 */
	private int position = 0;
	
	/**
	 * bodyBuf must not be null. The EmptyAtomHolder root collects the top-level atoms.
	 */
	public IAtom bytesToAtoms(byte[] bodyBuf)
	{
		IAtom root = new EmptyAtomHolder();
		this.position = 0;
		parseChildren(root, bodyBuf, bodyBuf.length);
		return root;
	}
	

    /**
     * size is an absolute end offset in bb, not a length, so recursive calls stop at the end of
     * their enclosing atom.
     */
    private final void parseChildren(IAtom parent, byte[] bb, int size)
    {
    	while (this.position < size)
    	{
    		int startPosition = this.position;
    		
	        // Fewer than 8 remaining bytes cannot hold a header, so they are ignored.
	        if (size - startPosition < 8)
	        	break;

	        int atomSize = BufferUtils.byteArrayToInt(bb, this.position, 4);
	        this.position += 4;

	        // A declared size below 8, or one running past the end, stops this level; atoms
	        // already parsed are kept. For example, with end 100, start 90 and atomSize 16, 16 is
	        // greater than 10, so parsing stops.
	        if (atomSize < 8 || atomSize > size - startPosition)
	        	break;

			String atomId = BufferUtils.byteArrayToString(bb, this.position, 4);
	        this.position += 4;
	        
			IAtom newAtom = new Atom(atomId);
			
			if (parent != null)
	        {
				parent.addAtom(newAtom);
	        }
			if(containsChildren(atomId))
			{
		    	// For example, a container at offset 0 with size 40 has its children parsed
		    	// between offsets 8 and 40.
		    	parseChildren(newAtom, bb, startPosition + atomSize);				
			}
			else
			{
				int dataLen = atomSize - 8;

	        	if(dataLen > 0)
	        	{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(bb, this.position, atomData, 0, dataLen);
					newAtom.setData(atomData);
	        	}				
			}
			
			// The cursor jumps to the atom's end whatever the children consumed, so an early stop
			// inside a container does not shift its siblings.
			this.position = startPosition + atomSize;
		}
    }
    
    /**
     * Only these two ids are treated as containers; every other id is a leaf.
     */
    public boolean containsChildren(String atomId)
    {
    	if(Base64.substring("",123+73).equals(atomId))
    		return true;
    	else if(FileChunk.toString(-44-40, "").equals(atomId))
    		return true;
    	
    	return false;
    }
    

    /**
     * Returns the last top-level atom parsed, or null if none could be parsed.
     */
    public IAtom bytesToAtom(byte[] bodyData)
    {
		this.position = 0;
    	return this.parseAtom(bodyData, bodyData.length);
    }

    private final IAtom parseAtom(byte[] bb, int size)
    {
    	IAtom ret = null;
    	
    	while(this.position < size)
    	{
    		int startPosition = this.position;
    		
	        if (size - startPosition < 8)
	        	break;

	        int atomSize = BufferUtils.byteArrayToInt(bb, this.position, 4);
	        this.position += 4;
	        if (atomSize < 8 || atomSize > size - startPosition)
	        	break;
			String atomId = BufferUtils.byteArrayToString(bb, this.position, 4);
	        this.position += 4;
	        
	        ret = new Atom(atomId);
			
			if(containsChildren(atomId))
			{
		    	parseChildren(ret, bb, startPosition + atomSize);				
			}
			else
			{
				int dataLen = atomSize - 8;
				
	        	if(dataLen > 0)
	        	{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(bb, this.position, atomData, 0, dataLen);
					ret.setData(atomData);
	        	}				
			}
			
			this.position = startPosition + atomSize;
    	}
    	
		return ret;
    }
}
