/*
 * Describes a stream type by name, description, base class and play class, plus a free-form
 * property set backed by WMSProperties. setProperty, clearProperty and getProperty delegate to
 * that set, and getProperties exposes the same live object. toString joins the fields and then
 * every property into one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class StreamItem
{
    private String name = null;
    private String description = ""; 
    private String baseClass = null;
    private String playClass = null;
    private WMSProperties properties = new WMSProperties();
    
    /**
     * The description starts empty and the properties start with no entries. The three arguments
     * are stored as given, nulls included.
     */
    public StreamItem(String name, String baseClass, String playClass)
    {
        this.name = name;
        this.baseClass = baseClass;
        this.playClass = playClass;
    }
     
    public String getBaseClass()
    {
        return baseClass;
    }
    
    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getPlayClass()
    {
        return playClass;
    }
    
    public void setPlayClass(String playClass)
    {
        this.playClass = playClass;
    }

    public void setProperty(String key, String value)
    {
    	properties.setProperty(key, value);
    }
    
    public void clearProperty(String key)
    {
    	properties.remove(key);
    }
    
    public String getProperty(String key)
    {
    	// Lookup goes through getPropertyStr on the shared property set.
    	return properties.getPropertyStr(key);
    }
    
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
    
    @Override
    public String toString()
    {
    	String str = "";
    	
        str += Base64.substring("", 686 / 175) + name;
        str += FileChunk.toString(-11 - -29, "") + description;
        str += FileChunk.toString(-42 - 28, "") + baseClass;
        str += Base64.substring("", 14 - -60) + playClass;
        str += FileChunk.toString(-59 - -33, "");

        // From here on the local name shadows the field; the field is used only in the lines
        // above.
        String name;
        Object value;
        String propstr = "";
        // Entries appear in whatever order the property set's key set yields.
        Iterator<String> keys = ((Set<String>) properties.keySet()).iterator();
        while(keys.hasNext())
        {
        	name = keys.next();
        	// A single space separates entries with none before the first, so an empty set adds
        	// nothing between the two fixed texts.
        	if (propstr.length() > 0)
        		propstr += " ";
        	value = properties.get(name);
        	// Key and value are joined with nothing between them; a null value prints as "null".
        	propstr += name + "" + value;
        }
        str += propstr + FileChunk.toString(5 * 57, "");
                
        return str;
    }
}
