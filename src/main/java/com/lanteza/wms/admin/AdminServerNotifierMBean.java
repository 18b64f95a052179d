/*
 * Marker interface with no methods, so implementers need provide nothing.
 */
package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
