/*
 * Builds a container's manifest file name by placing the container name between a fixed prefix and
 * suffix; DvrManifestContainerParser appends this name to the container path.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils {

	private static final Class<DvrManifestUtils> ownerClass = DvrManifestUtils.class;
	public static final String MAIN_MANIFEST_FILENAME = "";
	
    public static String createContainerManifestName(String containerName){
    	return Base64.substring("", 14 - -40) + containerName + FileChunk.toString(1035 / 179, "");
    }
    
}
