/*
 * Empty interface; implementers provide no methods through it.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNetConnection
{
}
