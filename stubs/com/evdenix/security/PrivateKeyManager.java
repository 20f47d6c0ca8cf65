/*
 * Stand-in for the maker's com.evdenix.security library, which no registry serves:
 * only the members that Chronos calls. Certificates are made with BouncyCastle.
 */
package com.evdenix.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Manages the private keys of a keystore file.
 */
public class PrivateKeyManager implements KeyManager {

	private static final long VALIDITY_MILLIS = 365L * 24 * 60 * 60 * 1000; //one year

	private final KeyStore keyStore;
	private final File location;
	private final char[] password;

	private PrivateKeyManager(KeyStore keyStore, File location, char[] password) {
		this.keyStore = keyStore;
		this.location = location;
		this.password = password;
	}

	/**
	 * Creates a new empty keystore of the given format, under the given password, at the given location.
	 *
	 * @param location keystore file location
	 * @param password keystore password
	 * @param storage keystore format
	 * @return the manager of the new keystore
	 * @throws KeyManagerException when the keystore cannot be made or written
	 */
	public static PrivateKeyManager create(URI location, char[] password, Storage storage) throws KeyManagerException {
		try {
			final KeyStore keyStore = KeyStore.getInstance(storage.getStorageName());
			keyStore.load(null, password);
			final PrivateKeyManager manager = new PrivateKeyManager(keyStore, new File(location), password);
			manager.store();
			return manager;
		} catch (Exception exception) {
			throw new KeyManagerException(exception);
		}
	}

	/**
	 * Generates a key pair and a self-signed certificate over it, stores the private key with
	 * its certificate under the alias and password, and writes the keystore file.
	 *
	 * @param alias key alias
	 * @param keyPassword key password
	 * @param algorithm key pair algorithm
	 * @return the self-signed certificate
	 * @throws KeyManagerException when the key cannot be made or written
	 */
	public Certificate addKey(String alias, char[] keyPassword, AsymmetricKeyAlgorithm algorithm) throws KeyManagerException {
		try {
			final KeyPair keyPair = KeyPairGenerator.getInstance(algorithm.name()).generateKeyPair();
			final X500Name owner = new X500Name("CN=" + alias);
			final Date now = new Date();
			final Certificate certificate = new JcaX509CertificateConverter().getCertificate(
					new JcaX509v3CertificateBuilder(owner, BigInteger.valueOf(now.getTime()), now,
							new Date(now.getTime() + VALIDITY_MILLIS), owner, keyPair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256with" + algorithm.name()).build(keyPair.getPrivate())));
			keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyPassword, new Certificate[] {certificate});
			store();
			return certificate;
		} catch (Exception exception) {
			throw new KeyManagerException(exception);
		}
	}

	//Writes the keystore file
	private void store() throws Exception {
		final OutputStream out = new FileOutputStream(location);
		try {
			keyStore.store(out, password);
		} finally {
			out.close();
		}
	}
}
