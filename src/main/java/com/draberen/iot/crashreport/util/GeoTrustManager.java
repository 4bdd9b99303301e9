/*
 * Accepts a certificate chain, for clients and servers alike, only when three checks pass. The
 * leaf must be within its validity dates. The last certificate's public key must match a
 * certificate in the AndroidCAStore whose alias starts with "system". The chain must also pass
 * PKIX path validation against those same system certificates, with revocation checking off. Each
 * check loads the key store afresh, and any failure surfaces as a CertificateException whose
 * message tells which check failed.
 */
package com.draberen.iot.crashreport.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

public final class GeoTrustManager implements X509TrustManager {

	private static final String PREFIX_SYSTEM = "system";

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		checkTrusted(chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		checkTrusted(chain);
	}

	private void checkTrusted(X509Certificate[] chain)
			throws CertificateException {
		// An empty chain is rejected before chain[0] or chain[n - 1] are read.
		int n = chain.length;
		if (n == 0) {
			throw new CertificateException("No entries in certificate-chain");
		}

		try {
			// Checks the leaf's dates against the current time; an expired or not yet valid leaf
			// is reported through the matching catch below.
			chain[0].checkValidity();
			if (!verifySMCert(chain[n - 1])) {
				throw new CertificateException("no trust root CA", null);
			}

			// validate signatures, validity, basic constraints and key usage
			// of the chain against the system CA certificates
			int end = n > 1 ? n - 1 : n;
			// With more than one certificate, the last one is left out of the path because it was
			// already matched against a system certificate above. For example, with three
			// certificates the path holds chain[0] and chain[1], while a single certificate forms
			// the whole path.
			List<X509Certificate> path = Arrays.asList(chain).subList(0, end);
			CertPath certPath = CertificateFactory.getInstance("X.509")
					.generateCertPath(path);
			// PKIXParameters rejects an empty anchor set with InvalidAlgorithmParameterException,
			// which is then reported as an invalid signature.
			PKIXParameters params = new PKIXParameters(systemTrustAnchors());
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(certPath, params);
		} catch (CertificateExpiredException e) {
			throw new CertificateException(
					"ExtCertPathValidatorException0 CertificateExpiredException",
					e);
		} catch (CertificateNotYetValidException e) {
			throw new CertificateException(
					"ExtCertPathValidatorException0 CertificateNotYetValidException",
					e);
		} catch (CertificateException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			// Any other GeneralSecurityException, such as a path validation failure or a key store
			// error, gets this same message.
			throw new CertificateException(
					"invalid signature in certificate-chain", e);
		} catch (IOException e) {
			throw new CertificateException("no trust root CA", e);
		}
	}

	/**
	 * Adds a TrustAnchor for each non-null certificate whose alias starts with "system"; all other
	 * aliases are skipped.
	 */
	private static Set<TrustAnchor> systemTrustAnchors()
			throws GeneralSecurityException, IOException {
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		KeyStore ks = KeyStore.getInstance("AndroidCAStore");
		ks.load(null, null);
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (alias != null && alias.startsWith(PREFIX_SYSTEM)) {
				X509Certificate trustCert = (X509Certificate) ks
						.getCertificate(alias);
				if (trustCert != null) {
					anchors.add(new TrustAnchor(trustCert, null));
				}
			}
		}
		return anchors;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// No issuers are advertised, since the array is empty.
		return new X509Certificate[0];
	}

	/**
	 * Verify the given certificate is trustable or not
	 * 
	 * @param cert the certificate to look up among the system CA certificates
	 * @return true if a system CA certificate has the same public key
	 */
	public static boolean verifySMCert(X509Certificate cert) {
		// Stays false when no key matches or when any exception occurs; the loop stops at the
		// first match.
		boolean verifyResult = false;
		try {
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			ks.load(null, null);
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (alias != null
						&& alias.startsWith(PREFIX_SYSTEM)) {
					X509Certificate trustCert = (X509Certificate) ks
							.getCertificate(alias);
					if (trustCert.getPublicKey().equals(
							cert.getPublicKey())) {
						verifyResult = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return verifyResult;
	}
}
