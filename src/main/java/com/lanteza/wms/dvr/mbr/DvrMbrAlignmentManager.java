/*
 * Keeps one playlist alignment per distinct set of stream stores, in a static map shared by all
 * callers. The key comes from determineId. The first request for a key builds the alignment,
 * choosing the simple or full type from an application property, runs its resolver and caches it.
 * Later requests with the same stores get the cached object, and entries can also be fetched by
 * key alone.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * DvrMbrAlignmentManager
 * <p>
 * 
 * Caches MBR playlist alignments keyed by the set of stream stores.
 *
 */
public class DvrMbrAlignmentManager 
{
	// entries are never removed
	private static final HashMap<String, IDvrMbrPlaylistAlignment> alignmentCache = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	/**
	 * Returns null for a key never built by the other overload.
	 */
	public static IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return alignmentCache.get(id);
	}
	
	/**
	 * Only the first call for a given store set uses availablePlaylistKeys and appContext; later
	 * calls return the cached alignment whatever keys they pass.
	 */
	public static IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> availablePlaylistKeys, List<IDvrStreamStore> stores)
	{		 
		IDvrMbrPlaylistAlignment alignment = null;

		// When CollectionUtils.isEmpty reports the list empty, null is returned without touching
		// the cache.
		if (CollectionUtils.isEmpty(stores))
		{
			return null;
		}
		
		String id = determineId(stores);

		if (!alignmentCache.containsKey(id))
		{
			// create and put this in cache
			alignment = createPlaylistAlignment(appContext, id, availablePlaylistKeys, stores);
			alignmentCache.put(id, alignment);
			return alignment;
		}
		
		return alignmentCache.get(id);
	}

	private static IDvrMbrPlaylistAlignment createPlaylistAlignment(
			IHTTPStreamerApplicationContext appContext, String id, List<Long> availablePlaylistKeys,
			List<IDvrStreamStore> stores) 
	{
		IDvrMbrPlaylistAlignment alignment = null;
		IDvrMbrAlignmentResolver resolver = null;
		
		boolean simpleAlignment = false;
		
		// The property defaults to false, and a null appContext also gives the full
		// DvrMbrPlaylistAlignment.
		if (appContext != null)
			simpleAlignment = appContext.getProperties().getPropertyBoolean(Base64.substring("", 5), simpleAlignment);
		
		if (simpleAlignment)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(availablePlaylistKeys, stores);
			resolver = new DvrMbrSimpleAlignmentResolver(alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(availablePlaylistKeys, stores);
			resolver = new DvrMbrAlignmentResolver(alignment);
		}
		
		// The resolver works on the alignment passed to its constructor, and createAlignment runs
		// before that alignment is returned and cached.
		resolver.createAlignment();
		
		return alignment;
	}

		
	public static String determineId(Collection<IDvrStreamStore> stores)
	{
		// A sorted set drops duplicate context strings and fixes their order, so the same stores
		// in any order give the same key; e.g. context strings b, a, b give ab.
		TreeSet<String> ids = new TreeSet<String>();
		for(IDvrStreamStore store: stores)
		{
			ids.add(store.getContextStr());
		}
		String id = "";
		for(String contextStr: ids)
		{
			id += contextStr + "";
		}
		return id;
	}
}
