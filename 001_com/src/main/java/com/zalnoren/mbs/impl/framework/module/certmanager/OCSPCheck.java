/*
 * Checks an X.509 certificate chain for revocation over OCSP on a separate thread, while the
 * caller waits a bounded time for the result. check starts a thread that runs run, which builds a
 * certificate path from the given certificate or encoded bytes. run then validates that path
 * against each keystore from the storage. When the storage gives no keystores, it validates
 * against trust anchors made from the chain's own trusted certificates instead. validate records
 * the outcome in the shared status field, and the latch, counted down by run or by cancel,
 * releases the waiting caller.
 */
package com.zalnoren.mbs.impl.framework.module.certmanager;

import com.zalnoren.mbs.framework.certmanager.internal.CertificateStorage;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.util.common.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class OCSPCheck implements Runnable {

	/**
	 * Results returned by check; status starts at ERROR and is changed only in validate, so any
	 * path without a conclusive answer reports ERROR.
	 */
	private static final int REVOKED = 0;
	private static final int SUCCESS = 1;
	private static final int ERROR = -1;
	/**
	 * Equals Integer.MIN_VALUE and is returned only when the caller's own wait is interrupted.
	 */
	private static final int INTERRUPTED = -2147483648;

	private String uri;
	private List<X509Certificate> certificates;
	private boolean mustPassOnlineCheck;
	private volatile int status = ERROR;
	private CertificateStorage storage;
	private byte[] data;
	/**
	 * Counted down by run on each exit and possibly again by cancel; count-downs after it reaches
	 * zero have no effect.
	 */
	private CountDownLatch cdl = new CountDownLatch(1);
	private volatile boolean isCanceled = false;
	private Thread checkThread;

	OCSPCheck(CertificateStorage storage, String uri, boolean mustPassOnlineCheck, Object data) {
		this.storage = storage;
		this.uri = uri;
		this.mustPassOnlineCheck = mustPassOnlineCheck;
		// A certificate object becomes a one-element chain at once, while raw bytes are parsed
		// later inside run, so parse errors there are logged and end as ERROR. Null or any other
		// type falls through to the exception.
		if (data instanceof X509Certificate) {
			certificates = Collections.singletonList((X509Certificate) data);
		} else if (data instanceof byte[]) {
			this.data = (byte[]) data;
		} else {
			throw new IllegalArgumentException("Invalid certificate object " + data + (data != null ? " of class " + //$NON-NLS-1$ //$NON-NLS-2$
				data.getClass().getName() : "")); //$NON-NLS-1$
		}
	}

	private void parseCertificates(CertificateFactory cf) throws CertificateException {
		certificates = new LinkedList<X509Certificate>();
		Collection<?> certs = cf.generateCertificates(new ByteArrayInputStream(data));
		certs.forEach(cert -> certificates.add((X509Certificate) cert));
	}

	@Override
	public void run() {
		boolean empty;
		CertPathValidator cpv = null;
		PKIXRevocationChecker rc = null;
		CertPath certPath = null;
		try {
			cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			rc = (PKIXRevocationChecker) cpv.getRevocationChecker();
			if (uri != null) {
				rc.setOcspResponder(new URI(uri));
			}
			if (mustPassOnlineCheck) {
				rc.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
			} else {
				rc.setOptions(EnumSet.of(PKIXRevocationChecker.Option.SOFT_FAIL));
			}
			if (certificates == null) {
				parseCertificates(cf);
			}
			certPath = cf.generateCertPath(certificates);
			// empty stays true when no keystore is iterated, including an empty list, or no trust
			// anchor is found, which triggers the warning below.
			empty = true;
		} catch (Exception e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, "Unexpected error performing OCSP check", e); //$NON-NLS-1$
			}
			cdl.countDown();
			return;
		}
		try {
			List<KeyStore> keyStores = storage.getKeyStores();
			if (keyStores != null) {
				for (KeyStore ks : keyStores) {
					// The first keystore giving a conclusive answer, success or revoked, ends the
					// loop; the return still runs finally and releases the latch.
					empty = false;
					if (validate(cpv, new PKIXParameters(ks), rc, certPath)) {
						return;
					}
				}
			} else {
				Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
				for (Certificate element : certPath.getCertificates()) {
					if (element instanceof X509Certificate) {
						if (storage.isTrusted((X509Certificate) element)) {
							trustAnchors.add(new TrustAnchor((X509Certificate) element, null));
						}
					}
				}
				if (!trustAnchors.isEmpty()) {
					empty = false;
					validate(cpv, new PKIXParameters(trustAnchors), rc, certPath);
				}
			}
			if (empty && FWLog.LVL >= 2) {
				FWLog.instance.warning(0L, "Certificate(s) not found in keystore or not trusted", null); //$NON-NLS-1$
			}
		} catch (Exception e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, "Unexpected error performing OCSP check", e); //$NON-NLS-1$
			}
		} finally {
			cdl.countDown();
		}
	}

	void cancel() {
		isCanceled = true;
		cdl.countDown();
		Thread t = checkThread;
		if (t != null) {
			t.interrupt();
		}
	}

	/**
	 * On timeout the check thread is left running and ERROR is returned. If cancel ran before this
	 * call, the latch is already released, so await returns at once and the canceled flag yields
	 * ERROR.
	 */
	int check(long timeout) {
		checkThread = ThreadUtils.createThread(null, this, "OCSP check thread"); //$NON-NLS-1$
		checkThread.start();
		try {
			if (!cdl.await(timeout, TimeUnit.MILLISECONDS)) {
				if (FWLog.LVL >= 1) {
					FWLog.instance.error(0L, "OCSP operation timed out", null); //$NON-NLS-1$
				}
				return ERROR;
			} else {
				if (isCanceled) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, "OCSP check was canceled", null); //$NON-NLS-1$
					}
					return ERROR;
				}
			}
		} catch (InterruptedException e) {
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0L, "OCSP operation interrupted", e); //$NON-NLS-1$
			}
			return INTERRUPTED;
		}
		return status;
	}

	private boolean validate(CertPathValidator cpv, PKIXParameters params, PKIXRevocationChecker rc, CertPath certPath) {
		// Built-in revocation checking is turned off and rc is added explicitly, so revocation is
		// checked only through rc with the options set in run.
		params.addCertPathChecker(rc);
		params.setRevocationEnabled(false);
		try {
			cpv.validate(certPath, params);
			status = SUCCESS;
			return true;
		} catch (Exception e) {
			// Only a REVOKED reason counts as conclusive; any other failure returns false so the
			// next keystore is tried, leaving status unchanged.
			if (e instanceof CertPathValidatorException && ((CertPathValidatorException) e).getReason() == CertPathValidatorException.BasicReason.REVOKED) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, "Certificate(s) revoked", e); //$NON-NLS-1$
				}
				status = REVOKED;
				return true;
			} else {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, "OCSP validation error", e); //$NON-NLS-1$
				}
			}
		}
		return false;
	}
}
