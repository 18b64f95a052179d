/*
 * Empty abstract base class with no members of its own.
 */
package com.lanteza.wms.client;

public abstract class ConnectionCounterBase
{
}
