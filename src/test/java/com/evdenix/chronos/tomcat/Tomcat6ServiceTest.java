/*
 * Starts one Tomcat6Service over the apps directory with the TestApp application for the whole
 * class, then checks its secure connector, its realm and the deployed rest service. The start step
 * loads the apps keystore and builds a TLS context that trusts only that keystore's certificates,
 * which the handshake test and the get helper share. Stopping runs after every test and checks
 * that the secure port then refuses connections.
 */
package com.evdenix.chronos.tomcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.Realm;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts Tomcat6Service as Main does, and stops it after the tests.
 */
public class Tomcat6ServiceTest {

	private static TomcatService service;
	private static KeyStore keystore;
	private static SSLContext trustingKeystore;

	@BeforeClass
	public static void start() throws Exception {
		service = new Tomcat6Service(new File("./apps").getAbsoluteFile().toURI(), "TestApp");
		service.start();
		// The JCEKS type must match the format the keystore file was written in, or load fails.
		keystore = KeyStore.getInstance("JCEKS");
		final InputStream in = new FileInputStream("apps/foo.keystore");
		keystore.load(in, "ChanGeTh!s".toCharArray());
		in.close();
		final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keystore);
		trustingKeystore = SSLContext.getInstance("TLS");
		// Passing no key managers means the client only trusts and never presents a certificate of
		// its own.
		trustingKeystore.init(null, trust.getTrustManagers(), null);
	}

	@AfterClass
	public static void stopClosesThePort() throws Exception {
		service.stop();
		try {
			// After stop the connect must throw ConnectException; a successful connect means the
			// connector still listens.
			new Socket("localhost", Tomcat6Service.DEFAULT_SECURE_CONNECTOR_PORT).close();
			fail("port 8443 still open after stop()");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void handshakesWithTheKeystoreCertificate() throws Exception {
		final SSLSocket socket = (SSLSocket) trustingKeystore.getSocketFactory().createSocket("localhost", Tomcat6Service.DEFAULT_SECURE_CONNECTOR_PORT);
		socket.startHandshake();
		// The first peer certificate is the server's own, and it must equal byte for byte the one
		// stored under the tomcat alias.
		assertArrayEquals(keystore.getCertificate("tomcat").getEncoded(), socket.getSession().getPeerCertificates()[0].getEncoded());
		socket.close();
	}

	@Test
	public void guestRealmLetsInGuestPasswordOnly() {
		final Realm realm = service.getHost(Tomcat6Service.LOCALHOST_NAME).getRealm();
		// Any user name passes with the password guest and gets the guest role, while the password
		// secret yields null.
		final Principal guest = realm.authenticate("anyone", "guest");
		assertTrue(realm.hasRole(guest, "guest"));
		assertNull(realm.authenticate("anyone", "secret"));
	}

	@Test
	public void restServiceAnswersFromResourceAndProvider() throws Exception {
		assertEquals("200 144", get("/TestApp/square/12"));
		// Long.parseLong rejects "twelve", and the BadNumber mapper turns that into status 400
		// with the parse message.
		assertEquals("400 Not a whole number: For input string: \"twelve\"", get("/TestApp/square/twelve"));
	}

	//GET over HTTPS, trusting the keystore's certificate only: status and body
	private static String get(String path) throws Exception {
		final HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + Tomcat6Service.DEFAULT_SECURE_CONNECTOR_PORT + path).openConnection();
		connection.setSSLSocketFactory(trustingKeystore.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true); //the certificate names the key alias, not the host
		final int status = connection.getResponseCode();
		// HttpsURLConnection throws from getInputStream on error statuses, so bodies at 400 and
		// above come from the error stream.
		final InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter makes the scanner read the whole body as one token, and trim drops the
		// trailing newline the mapper adds.
		return status + " " + new Scanner(body, "UTF-8").useDelimiter("\\A").next().trim();
	}
}
