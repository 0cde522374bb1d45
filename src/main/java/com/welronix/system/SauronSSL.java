/*
 * Installs, once per process, a default HTTPS socket factory that chooses a TLS socket factory by
 * host name. A host registered as an override gets sockets from a TLS context whose only trust
 * anchor is a certificate embedded as bytes; any other host goes through the factory that was the
 * default before. initialize() wraps the existing default in a MultiHostDelegateSocketFactory,
 * registers one override, then sets the wrapper as HttpsURLConnection's default. The wrapper keeps
 * the overrides in order, and each OverrideDelegate decides whether a host name matches it.
 */
package com.welronix.system;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SauronSSL {

	/**
	 * Certificate bytes in a form accepted by an X.509 CertificateFactory; they are parsed by
	 * addOverrideFromCertificate when initialize runs.
	 */
	static final byte[] SAURON_WELRONIX_COM_CER = {48, -126, 3, 1, 48, -126, 2, 106, 2, 9, 0, -73, -28, -87, 52, 96, 42, 46, 123, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 48, -127, -61, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 85, 83, 49, 18, 48, 16, 6, 3, 85, 4, 8, 19, 9, 77, 105, 110, 110, 101, 115, 111, 116, 97, 49, 21, 48, 19, 6, 3, 85, 4, 7, 19, 12, 69, 100, 101, 110, 32, 80, 114, 97, 105, 114, 105, 101, 49, 26, 48, 24, 6, 3, 85, 4, 10, 19, 17, 67, 111, 110, 99, 114, 101, 116, 101, 32, 83, 111, 102, 116, 119, 97, 114, 101, 49, 26, 48, 24, 6, 3, 85, 4, 11, 19, 17, 67, 111, 110, 99, 114, 101, 116, 101, 32, 83, 111, 102, 116, 119, 97, 114, 101, 49, 36, 48, 34, 6, 3, 85, 4, 3, 19, 27, 115, 97, 117, 114, 111, 110, 46, 99, 111, 110, 99, 114, 101, 116, 101, 115, 111, 102, 116, 119, 97, 114, 101, 46, 99, 111, 109, 49, 43, 48, 41, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 1, 22, 28, 115, 117, 112, 112, 111, 114, 116, 64, 99, 111, 110, 99, 114, 101, 116, 101, 115, 111, 102, 116, 119, 97, 114, 101, 46, 99, 111, 109, 48, 32, 23, 13, 49, 52, 48, 57, 49, 54, 50, 48, 51, 51, 51, 52, 90, 24, 15, 50, 49, 49, 52, 48, 56, 50, 51, 50, 48, 51, 51, 51, 52, 90, 48, -127, -61, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 85, 83, 49, 18, 48, 16, 6, 3, 85, 4, 8, 19, 9, 77, 105, 110, 110, 101, 115, 111, 116, 97, 49, 21, 48, 19, 6, 3, 85, 4, 7, 19, 12, 69, 100, 101, 110, 32, 80, 114, 97, 105, 114, 105, 101, 49, 26, 48, 24, 6, 3, 85, 4, 10, 19, 17, 67, 111, 110, 99, 114, 101, 116, 101, 32, 83, 111, 102, 116, 119, 97, 114, 101, 49, 26, 48, 24, 6, 3, 85, 4, 11, 19, 17, 67, 111, 110, 99, 114, 101, 116, 101, 32, 83, 111, 102, 116, 119, 97, 114, 101, 49, 36, 48, 34, 6, 3, 85, 4, 3, 19, 27, 115, 97, 117, 114, 111, 110, 46, 99, 111, 110, 99, 114, 101, 116, 101, 115, 111, 102, 116, 119, 97, 114, 101, 46, 99, 111, 109, 49, 43, 48, 41, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 1, 22, 28, 115, 117, 112, 112, 111, 114, 116, 64, 99, 111, 110, 99, 114, 101, 116, 101, 115, 111, 102, 116, 119, 97, 114, 101, 46, 99, 111, 109, 48, -127, -97, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -127, -115, 0, 48, -127, -119, 2, -127, -127, 0, -14, 69, 41, 74, -125, -123, 27, 82, 121, 19, 87, 13, -24, 52, 54, 36, 55, -1, -101, -39, -122, 57, 74, -22, 108, 14, 115, -62, -3, -59, -113, -115, 48, -120, -125, 103, -123, 77, 8, -57, -33, -112, 11, 67, 88, -86, 104, -42, -62, -101, 103, 96, 19, -114, 19, 111, -116, 70, 10, -27, -107, -90, -81, -27, -26, 111, -121, -55, 114, 33, 68, 1, 78, 105, -105, -89, 42, -13, -102, -54, -41, 115, -45, 127, 5, -74, -96, 4, -18, 58, -82, -65, -75, -55, 67, -15, -63, -55, 120, -15, -36, 110, 46, 59, -97, 43, 6, 87, 26, 118, -106, -60, 34, 43, -28, 46, 76, -61, -16, 101, 85, -107, -80, 6, 9, 45, 18, -75, 2, 3, 1, 0, 1, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 3, -127, -127, 0, 106, 115, 111, 60, -26, 78, -65, 96, -50, 10, -49, 7, 43, 113, 127, -28, 43, 22, 11, -41, 50, -67, 47, -31, 12, 11, 52, 118, -106, -47, 109, -9, -87, 24, 57, -43, -88, 38, -38, -91, 49, -126, -117, 75, 71, -34, -35, -116, 125, -25, 95, 41, 101, 55, -50, -128, 100, -3, -115, -76, -37, -11, -65, 5, 93, 114, 82, -109, -70, -64, 14, -55, -81, 36, 45, 97, 26, -90, 22, 41, 11, -37, -64, 39, -18, -42, -60, 61, 34, 48, -19, 20, -122, -122, 60, 54, -55, -21, 63, 37, -123, -115, 10, 51, 30, -109, 35, 3, 16, -38, -117, 124, 65, 42, 61, -33, -105, 64, 41, 101, -104, -22, 86, 73, 116, -115, -7, -113};
	
	/**
	 * Read and written only inside the synchronized initialize, so concurrent first calls install
	 * the factory once.
	 */
	private static boolean initialized = false;
	public static synchronized void initialize() {
		if (!initialized) {
			// Set before any work, so a failed certificate load is never retried; that failure is
			// caught and logged inside addOverrideFromCertificate, so the wrapper is still
			// installed and then routes every host to the old default.
			initialized = true;
			// Captured before replacement so that hosts with no override keep the behaviour they
			// had before initialize ran.
			SSLSocketFactory defaultDelegate = HttpsURLConnection.getDefaultSSLSocketFactory();
			
			MultiHostDelegateSocketFactory factory = new MultiHostDelegateSocketFactory(defaultDelegate);			
			// false means only an exact, case-insensitive match of this host name uses the
			// embedded certificate; subdomains fall through to the default factory.
			factory.addOverrideFromCertificate(SAURON_WELRONIX_COM_CER, "api.vendor.example", false);
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
	}
	private static class MultiHostDelegateSocketFactory extends SSLSocketFactory
	{
		SSLSocketFactory defaultDelegate;
		List<OverrideDelegate> overrideDelegates;

		public MultiHostDelegateSocketFactory(SSLSocketFactory delegate)
		{
			defaultDelegate = delegate;
			overrideDelegates = new ArrayList<OverrideDelegate>();
		}

		public void addOverride(OverrideDelegate override)
		{
			overrideDelegates.add(override);
		}

		/**
		 * Builds a TLS socket factory that trusts only the given certificate and registers it for
		 * the host; on any failure no override is added.
		 */
		public void addOverrideFromCertificate(byte[] certificate, String host, boolean allowSubdomains)
		{
	        try 
	        {
	            // init cert
	            CertificateFactory cf = CertificateFactory.getInstance("X.509");
	            InputStream in = new ByteArrayInputStream(certificate);
	            Certificate ca = cf.generateCertificate(in);

	            // init keystore
	            String keyStoreType = KeyStore.getDefaultType();
	            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	            // Loading with null creates an empty store, which must happen before an entry can
	            // be set; afterwards the store holds just this one certificate, so the resulting
	            // trust managers accept only chains that lead to it.
	            keyStore.load(null, null);
	            
	            keyStore.setCertificateEntry("ca", ca);

	            // init tmf
	            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(defaultAlgorithm);
	            trustFactory.init(keyStore);
	            
	            // use the tmf to update the ssl socket factory
	            SSLContext context = SSLContext.getInstance("TLS");
	            // Null key managers mean no client certificate is offered, and a null SecureRandom
	            // makes the context use its default source.
	            context.init(null, trustFactory.getTrustManagers(), null);
	            addOverride(new OverrideDelegate(context.getSocketFactory(), host, allowSubdomains));
	        } 
	        catch(Exception e) 
	        {
	        	Log.e("CSWWWConnection", "Error initializing SSL Socket Factory for CS Connections (host="+host+")", e);
	        }
		}

		/**
		 * Returns the first matching override in insertion order, otherwise the default. Example:
		 * with an exact override for "a.com", "A.COM" matches through equalsIgnoreCase, while
		 * "b.a.com" gets the default factory.
		 */
		private SSLSocketFactory getFactoryForHost(String host) 
		{
			int count = overrideDelegates.size();
			for (int i = 0; i < count; i++)
				if (overrideDelegates.get(i).useForHost(host))
					return overrideDelegates.get(i).getSocketFactory();
			return defaultDelegate;
		}

		/**
		 * Layers TLS over an already connected socket; the host argument still selects which trust
		 * setup is used.
		 */
		public Socket createSocket(Socket socket, String host,
				int port, boolean autoClose) throws IOException {
			return getFactoryForHost(host).createSocket(socket, host, port, autoClose);
		}

		/**
		 * Cipher suite lists always come from the default factory, even for hosts that use an
		 * override context.
		 */
		public String[] getDefaultCipherSuites() {
			return defaultDelegate.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return defaultDelegate.getSupportedCipherSuites();
		}

		public Socket createSocket(String host, int port)
				throws IOException, UnknownHostException {
			return getFactoryForHost(host).createSocket(host, port);
		}

		/**
		 * Overloads that take only an address have no host name to match, so they always use the
		 * default factory.
		 */
		public Socket createSocket(InetAddress address, int port)
				throws IOException {
			return defaultDelegate.createSocket(address, port);
		}

		public Socket createSocket(String host, int port,
				InetAddress localAddress, int localPort) throws IOException,
				UnknownHostException {
			return getFactoryForHost(host).createSocket(host, port, localAddress, localPort);
		}

		public Socket createSocket(InetAddress address, int port,
				InetAddress localAddress, int localPort) throws IOException {
			return defaultDelegate.createSocket(address, port, localAddress, localPort);
		}
	
	}	
	
	@SuppressLint("DefaultLocale")
	private static class OverrideDelegate
	{
		SSLSocketFactory socketFactory;
		String host;
		boolean subdomainsAllowed;
		
		/**
		 * With subdomains allowed, the lowercased host must end with the stored lowercase name;
		 * otherwise the whole name must match, ignoring case.
		 */
		public boolean useForHost(String host) {
			if (subdomainsAllowed) {
				return host.toLowerCase().endsWith(this.host);
			} else {
				return this.host.equalsIgnoreCase(host);
			}
		}
		
		public SSLSocketFactory getSocketFactory() {
			return socketFactory;
		}
		
		public OverrideDelegate(SSLSocketFactory socketFactory, String host, boolean subdomainsAllowed) {
			this.socketFactory = socketFactory;
			// Lowercased once here, so the suffix check in useForHost only needs to lowercase its
			// argument.
			this.host = host.toLowerCase();
			this.subdomainsAllowed = subdomainsAllowed;
		}
		
	}
	
}
