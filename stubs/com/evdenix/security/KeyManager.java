/*
 * Stand-in for the maker's com.evdenix.security library, which no registry serves:
 * only the members that Chronos calls.
 */
package com.evdenix.security;

/**
 * Names the key storage formats and key algorithms, and the failure, of the key managers.
 */
public interface KeyManager {

	/**
	 * Keystore formats.
	 */
	public enum Storage {
		JCEKS;

		/**
		 * @return the {@code java.security.KeyStore} type name of this format
		 */
		public String getStorageName() {
			return name();
		}
	}

	/**
	 * Asymmetric key pair algorithms.
	 */
	public enum AsymmetricKeyAlgorithm {
		RSA
	}

	/**
	 * A key management failure, carrying its cause's message.
	 */
	public static class KeyManagerException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * @param cause the underlying failure
		 */
		public KeyManagerException(Throwable cause) {
			super(cause.getMessage(), cause);
		}
	}
}
