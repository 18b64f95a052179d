/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
