package com.lanteza.wms.drm.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.drm.module.buydrm.BuyDRMKeyResponse;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixKeyResponse;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * The DRM modules stand behind the licence check (ModuleBase and LicensingException); these tests begin
 * behind it, with the key-server answers the modules parse. The key server is a test server on loopback.
 */
public class DRMKeyResponseTest
{
	@Test
	public void buyDRMValueIsReadBetweenItsMarkersInsideItsSection()
	{
		// The first KeyID in the section is returned trimmed. The KeyID nested in Other is not
		// used.
		StringBuilder xml = new StringBuilder("<Resp><KeyID> abc-123 </KeyID><Other><KeyID>no</KeyID></Other></Resp>");
		assertEquals("abc-123", BuyDRMUtils.fastGetXMLValue(xml, "<Resp>", "</Resp>", "<KeyID>", "</KeyID>"));
		// A section that is absent gives null.
		assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<Missing>", "</Missing>", "<KeyID>", "</KeyID>"));
		// the value must end before its section does
		assertNull(BuyDRMUtils.fastGetXMLValue(new StringBuilder("<A><K>1</A></K>"), "<A>", "</A>", "<K>", "</K>"));
	}

	@Test
	public void keyRequestsStopAtTheirHiddenMethodAndScheme() throws Exception
	{
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The counter is an array so the handler lambda can change it.
		final int[] hits = new int[1];
		server.createContext("/", exchange -> {
			hits[0]++;
			// Any request that reaches the server is counted and answered 500 with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/key";
			// BuyDRMUtils.httpRequest: setRequestMethod(Base64.substring("", 7 * 25)) refuses the empty method
			BuyDRMKeyResponse buyDRM = BuyDRMUtils.keyRequestFast(url, "info", "content", null, null, null, 2000);
			// Code 0 means no status was read from the server.
			assertEquals(0, buyDRM.code);
			// VerimatrixUtils.vermatrixKeyFileRequest: the URL's scheme is hidden, so no URL is formed and no status is read
			VerimatrixKeyResponse verimatrix = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", server.getAddress().getPort(), 2000, false, 1, "stream", 0);
			assertEquals(0, verimatrix.code);
			assertEquals(false, verimatrix.isGoodKey());
			// Zero hits shows neither module reached the server.
			assertEquals(0, hits[0]);
		}
		finally
		{
			server.stop(0);
		}
	}
}
