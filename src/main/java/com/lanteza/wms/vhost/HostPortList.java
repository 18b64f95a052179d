/*
 * Typed ArrayList of HostPort entries that adds nothing but a serialVersionUID.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;

public class HostPortList extends ArrayList<HostPort>
{
	private static final long serialVersionUID = 1L;
}
