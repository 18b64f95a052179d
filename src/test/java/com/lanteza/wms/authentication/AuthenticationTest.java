package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * Authentication: a password file as AuthenticateBasic/AuthenticateDigest reach it, and the
 * Basic check of an HTTP provider.
 */
public class AuthenticationTest
{
	/**
	 * The file is read, but AuthenticationPasswordFile.loadPasswords skips every line: its comment prefix is
	 * hidden, "if (entry.startsWith(\"\") || entry.length() == 0) continue;", so no user is ever found.
	 */
	@Test
	public void passwordFileIsSharedPerPathAndReadUpToTheHiddenCommentPrefix() throws Exception
	{
		// The temp file is removed when the JVM exits.
		File file = File.createTempFile("rtmp-passwords", ".txt");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		// The file holds one user with a password and one user with none.
		writer.write("alice secret\nbob\n");
		writer.close();

		AuthenticationPasswordFile passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		// A new File for the same path yields the same instance, so the registry shares one object
		// per path.
		assertSame(passwordFile, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(file.getPath())));
		assertFalse(passwordFile.userExists("alice"));
		assertNull(passwordFile.getPassword("alice"));
	}

	/**
	 * An authentication method named in the vhost's authentication config, bound to an HTTP provider: a request
	 * without credentials is refused with 401 and the provider does not answer. Where AuthenticateBasic would read
	 * the Authorization header and the password file's property, their names are hidden
	 * ("request.getHeader(FileChunk.toString(29 - 22, \"\"))", "getPropertyStr(Base64.substring(\"\", 322 / 62), null)").
	 */
	@Test
	public void providerBoundToAConfiguredBasicMethodAnswers401WithoutCredentials() throws Exception
	{
		File config = File.createTempFile("rtmp-authentication", ".xml");
		config.deleteOnExit();
		FileWriter writer = new FileWriter(config);
		// The method is registered under the name "admin-basic", and its class is given by name.
		// The provider refers to the method only by this name.
		writer.write("<Root><Authentication><Methods><Method><Name>admin-basic</Name><Class>" + AuthenticateBasic.class.getName()
			+ "</Class></Method></Methods></Authentication></Root>");
		writer.close();
		IVHost vhost = VHostSingleton.getInstance("rtmp-test-auth", true);
		// The config is loaded before the provider is bound, so the vhost already holds the method
		// when onBind runs.
		AuthenticationUtils.loadConfigFile(vhost, config.toURI().toString());

		HostPort hostPort = new HostPort();
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.setAuthenticationMethod("admin-basic");
		provider.init();
		hostPort.addHttpProvider(provider);
		provider.onBind(vhost, hostPort);

		// There is only a request line and Host, with no Authorization header, so no credentials
		// are sent.
		byte[] header = "GET /ServerVersion HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setPath("ServerVersion");
		request.setHostPort(hostPort);
		request.setVHost(vhost);
		// The response is made for a vhost name no other test registers.
		RtmpResponseMessage response = new RtmpResponseMessage("rtmp-test-unregistered");
		HTTPRequestAdapter.service(request, response);

		assertEquals(401, response.getResponseCode());
		// A null body shows the provider never wrote its page.
		assertNull(response.getBody());
	}

	@Test
	public void authenticationValuesAreSplitAtCommasOutsideQuotes()
	{
		// There is a leading space, and a comma inside quotes. That comma must not split the
		// realm, quotes are stripped, and unquoted values keep their case.
		Map<String, String> values = AuthenticationUtils.parseAuthenticationValues(" realm=\"Streaming, Server\", nonce=\"7a1f\", qop=auth, stale=FALSE");
		assertEquals("Streaming, Server", values.get("realm"));
		assertEquals("7a1f", values.get("nonce"));
		assertEquals("auth", values.get("qop"));
		assertEquals("FALSE", values.get("stale"));
		// Four entries show no split happened inside the quoted realm.
		assertEquals(4, values.size());
	}
}
