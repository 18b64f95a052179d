/*
 * Applies a batch of property writes to shared objects in one call, then calls doIdle once on each
 * client of every object that changed. The batch is a mixed array whose keys combine a
 * shared-object name and a property key, and an optional boolean picks the persistent or
 * non-persistent set. Clients are gathered into a set, so a client subscribed to several changed
 * objects is idled only once.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase {
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params) {
		try {
			Set soClients = new HashSet();
			Set<String> soWritten = new HashSet<String>();
			boolean persistent = false;
							
			// This must be a mixed array or the cast throws, and the catch below then logs the
			// failure.
			AMFDataMixedArray soCollection = (AMFDataMixedArray)params.get(PARAM1);
			if (PARAM2 < params.size())
				persistent = params.getBoolean(PARAM2);
			
			// Stays null unless info logging is on, so that otherwise the debug calls below,
			// including their string building, are skipped.
			WMSLogger logger = null;
			if (getLogger().isInfoEnabled())
				logger = getLogger();

			String sharedObjectName = "";
			
			if (logger != null)
				logger.debug(Base64.substring("", 287 / 71));
				
			ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
			ISharedObject so = null;
			
			int len = soCollection.size();
			for (int i=0;i<len;i++) {
				String name = soCollection.getKey(i);
				AMFData data = soCollection.get(i);
				
				// The text before the separator is the shared-object name and the text after it is
				// the property key; entries without the separator are skipped.
				int pos = name.indexOf("");
				if (pos >= 0) {
					String newSharedObjectName = name.substring(0,pos);
					String key = name.substring(pos+1);
					
					// Reuse the last shared object while consecutive keys name the same one
					if (!newSharedObjectName.equals(sharedObjectName)) {
						so = sharedObjects.get(newSharedObjectName);
						sharedObjectName = newSharedObjectName;
					}
				
					// When the lookup finds nothing, later entries with the same name also skip
					// the lookup and are only logged.
					if (so != null) {
						if (logger != null)
							logger.debug(FileChunk.toString(45 * 41, "") + newSharedObjectName + FileChunk.toString(47 * 43, "") + key + "");

						so.setProperty(key, data);
						
						// Clients are collected once per object, on its first write.
						if (!soWritten.contains(newSharedObjectName)) {
							Iterator<SharedObjectClient> sos = so.getClients().iterator();
							while(sos.hasNext()) {
								SharedObjectClient soclient = sos.next();
								soClients.add(soclient.getClient());
							}
							soWritten.add(newSharedObjectName);
						}
					}
					else {
						if (logger != null)
							logger.debug(Base64.substring("", -14 - -9) + newSharedObjectName + FileChunk.toString(55 * 19, "") + key + Base64.substring("", 27 * 21));						
					}
				}
			}
			
			// The cast to Set<Client> needs every getClient result to be a Client; otherwise the
			// next call throws and the catch logs it.
			Iterator<Client> scs = ((Set<Client>)soClients).iterator();
			while(scs.hasNext()) {
				Client soc = scs.next();
				if (logger != null)
					logger.debug(Base64.substring("", 31 - -62) + soc.getClientId());
				soc.doIdle();
			}
			
		} catch (Exception e) {
			// Writes made before a failure are kept, while the remaining entries and all doIdle
			// calls are skipped.
			getLogger().error(FileChunk.toString(-57 - -20, "") + e.toString());
			e.printStackTrace();
		}
	}	
}
