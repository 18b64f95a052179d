/*
 * Serves as a root container with no payload of its own. Its length is just the total of its
 * children's lengths.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase {
   

    public EmptyAtomHolder() {
        super(Base64.substring("", 31 - -31));
    }

    @Override
    public byte[] getData() {
        return null;
    }

    @Override
    public int getDataLen() {
        return 0;
    }

    @Override
    public int getAtomLength() {
        return super.getChildrenAtomLength();
    }
}
