/*
 * An interface with no methods; implementing types are only marked by it.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface ITranscode
{
}
