package com.evbetia.stubs.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

/**
 * Stands in for the certificates of the app and bug-report servers (a public CA that the device
 * trusts): one self-signed certificate for 127.0.0.1 and localhost, made once with the JDK's keytool
 * into &lt;folder&gt;/standin.p12 and kept there. The stand-in servers take {@link #serverContext()};
 * the JVM that runs the app trusts the certificate through {@link #trustInJvm()} (or
 * {@link #clientContext()}), as the app has no trust-all code of its own.
 */
public class StandInTls {

	public static final String KEYSTORE_FILE = "standin.p12";
	static final String ALIAS = "standin";
	static final char[] PASSWORD = "standin".toCharArray();

	final File keyStoreFile;

	public StandInTls(File folder) {
		keyStoreFile = new File(folder, KEYSTORE_FILE);
	}

	public File getKeyStoreFile() {
		return keyStoreFile;
	}

	/**
	 * The key store with the certificate and its key, made first if the folder has none.
	 */
	public synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
		if (!keyStoreFile.exists()) {
			create();
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	void create() throws IOException {
		keyStoreFile.getParentFile().mkdirs();
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		List<String> command = Arrays.asList(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", keyStoreFile.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
		} catch (InterruptedException ex) {
			throw new IOException("keytool interrupted", ex);
		}
	}

	/**
	 * TLS of the stand-in servers: the certificate and its key.
	 */
	public SSLContext serverContext() throws IOException, GeneralSecurityException {
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore(), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * TLS of a client that trusts the stand-in certificate (and no other).
	 */
	public SSLContext clientContext() throws IOException, GeneralSecurityException {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry(ALIAS, keyStore().getCertificate(ALIAS));
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers.getTrustManagers(), null);
		return context;
	}

	/**
	 * Makes every HttpsURLConnection of this JVM opened from now on trust the stand-in certificate.
	 */
	public void trustInJvm() throws IOException, GeneralSecurityException {
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext().getSocketFactory());
	}
}
