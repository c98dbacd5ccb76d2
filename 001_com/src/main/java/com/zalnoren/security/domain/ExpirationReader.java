/*
 * Reads a license certificate through the parent reader and checks its serial number, product
 * name, product version and expiration date against constants held in this class. The most
 * recently constructed reader is kept in a static field so checkAccess can validate it without a
 * reference; if none exists yet, checkAccess tries to load one reflectively, then maps the
 * checkDate result to an error message. checkDate can also rewrite a stored last-access time in
 * the certificate file, which only a reader built from a File can do.
 */
package com.zalnoren.security.domain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExpirationReader extends CertificateReader {
	
	public static final long ONE_DAY = 86400000;

	private static final String SERIAL_NUMBER = "SERIAL-NUMBER-PLACEHOLDER";
	private static final String PRODUCT_NAME = "mbs-sh-sdk";
	private static final String PRODUCT_VERSION = "7.2";
	private static final String BUILD = "224";
	private static final String STARTED_MSG = "Server is started.";
	private static final String DISPLAY_NAME = "mBS Smart Home SDK";

	/**
	 * Only the File constructor sets this; checkDate writes to it when last-access verification is
	 * requested.
	 */
	private File f;
	
	/**
	 * Set by every constructor, so the last reader created is the one checkAccess validates.
	 */
	private static ExpirationReader shared = null;
	
	/**
	 * Creates a new instance of ExpirationReader
	 */
	public ExpirationReader(InputStream is) throws IOException, IllegalArgumentException {
		super(is);
		shared = this;
	}
	
	/**
	 * Creates a new instance of ExpirationReader
	 */
	public ExpirationReader(File f) throws IOException {
		this(new FileInputStream(f));
		this.f = f;
	}

	/** verify the serial number
	 * @return true if valid serial
	 */
	public boolean checkSerialNumber() {
		return SERIAL_NUMBER.equals(getSerialNumber());
	}

	/** verify the serial number
	 * @return true if valid serial
	 */
	public boolean checkSerialNumber(final String serial) {
		// serial must not be null.
		return serial.equals(getSerialNumber());
	}

	/** verify the product name
	 * @return true if the name matches
	 */
	public boolean checkProductName() {
		// A prefix match, so names that extend PRODUCT_NAME also pass.
		return getProductName().startsWith(PRODUCT_NAME);
	}

	/** verify the product version
	 * @return true if the version matches
	 */
	public boolean checkProductVersion() {
		return PRODUCT_VERSION.equals(getProductVersion());
	}

	/**
	 * Returns -1 when any identity check fails, otherwise the result of checkDate.
	 */
	public int checkExpiration(final boolean verifyLastAccessTime) throws IOException {
		if (checkSerialNumber() && checkProductName() && checkProductVersion()) {
			return checkDate(verifyLastAccessTime);
		} else {
			return -1;
		}
	}

	/**
	 * Returns 0 for the exact combination of zero days of use and expiry 2/2/2222, which
	 * checkAccess reports as a non-evaluation build. Otherwise the end is the expiry day at
	 * midnight and the start lies daysOfUse days earlier. Before the start it returns days until
	 * the start minus one, so the day before gives -2. From the start on it returns days left, or
	 * -1 once none remain; for example ten days before expiry gives 10.
	 */
	public int checkDate(final boolean verifyLastAccessTime) throws IOException {
		if (this.daysOfUse == 0 && this.exDay == 2 && this.exMonth == 2 && this.exYear == 2222) {
			return 0;
		}
		final GregorianCalendar gc = new GregorianCalendar(this.exYear, this.exMonth - 1, this.exDay, 0, 0, 0);
		Date endDateObj = gc.getTime();

		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		Date stDateObj = gc.getTime();
		// ONE_DAY is a long, so this product is computed in long and does not overflow int.
		stDateObj.setTime(stDateObj.getTime() - this.daysOfUse * ONE_DAY);
		gc.setTime(stDateObj);
		Date currentDate = new Date();

		if (currentDate.before(gc.getTime())) {
			return getDaysLeft(gc.getTime(), currentDate) - 1;
		} else {
			// A stored last-access time later than now fails with -1; otherwise the current time
			// is written back as two transformed ints at a fixed file offset.
			if (verifyLastAccessTime) {
				final long currentTime = System.currentTimeMillis();
				if (this.lastAccessTime > currentTime) {
					return -1;
				}

				final int[] ints = this.getInts(currentTime);
				int coded = -1;
				
				//Write lastAccessTime
				RandomAccessFile raf = new RandomAccessFile(this.f, "rw");
				raf.seek(872L);
				coded = (code(ints[0])) ^ 654 ^ 0x7FFFFFFF;
				raf.writeInt(coded);
				coded = (code(ints[1])) ^ 657 ^ 0x7FFFFFFF;
				raf.writeInt(coded);
				raf.close();

			}

			final int days = getDaysLeft(currentDate, endDateObj);
			if (days <= 0) {
				return -1;
			} else {
				return days;
			}

		}
	}

	/**
	 * Truncates both dates to midnight and rounds the difference to whole days, so a 23-hour or
	 * 25-hour day still counts as one; negative when end precedes start.
	 */
	public static final int getDaysLeft(Date start, Date end) {
		final GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(end);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		final long endTime = gc.getTime().getTime();

		gc.setTime(start);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		final long leftTime = endTime - gc.getTime().getTime();
		final int days = (int) Math.round(leftTime / 86400000.0);
		return days;
	}

	/**
	 * Splits a long into its high 32 bits and low 32 bits; the shifted bytes never overlap, so
	 * adding them rebuilds the high word.
	 */
	private int[] getInts(final long time) {
		final int[] ints = new int[2];
		ints[0] = ((int) (((time >>> 56) & 0xFF) << 24) + (int) (((time >>> 48) & 0xFF) << 16) + (int) (((time >>> 40) & 0xFF) << 8) + (int) (((time >>> 32) & 0xFF) << 0));
		ints[1] = (int) (time);
		return ints;
	}

	public static String getSerial() {
		return SERIAL_NUMBER;
	}

	public static String getProduct() {
		return PRODUCT_NAME;
	}

	public static String getVersion() {
		return PRODUCT_VERSION;
	}

	public static String getBuild() {
		return BUILD;
	}

	public static String getStarted() {
		return STARTED_MSG;
	}

	public static String getDisplayName() {
		return DISPLAY_NAME;
	}

	/**
	 * Returns normally only when a reader is loaded, name, version and serial match, and checkDate
	 * reports a positive number of days left; every other case throws with a message. checkDate
	 * runs without last-access verification, so no file is written.
	 */
	public static void checkAccess() throws Exception {
		String errMsg = null;
		if (shared == null) {
			tryStartLoad();
		}
// The labeled block lets an exception from checkDate skip the result mapping while still reaching
// the throw below.
checksBlock:
		{
			if (shared == null) {
				errMsg = "Domain.crp file was not loaded!";
			} else if (!shared.getProductName().startsWith(PRODUCT_NAME)) {
				errMsg = "[Name]The license file is not for product " + "MBS" + ".";
			} else if (!PRODUCT_VERSION.equals(shared.getProductVersion())) {
				errMsg = "[Version]The license file is not for product version " + PRODUCT_VERSION + ".";
			} else if (!SERIAL_NUMBER.equals(shared.getSerialNumber())) {
				errMsg = "[Serial]Incorrect serial number in license file.";
			} else {
				int result;
				try {
					result = shared.checkDate(false);
				} catch (Exception ioe) {
					errMsg = "Incorrect license file. Error: " + ioe.getMessage();
					break checksBlock;
				}
				if (result > 0) {
					errMsg = null;
				} else if (result == 0) {
					errMsg = "You are trying to start an evaluation bundle/lib on a non-evaluation version of ZalnoRen OSGi Implementation. You can start it only on evaluation version of the product.";
				} else if (result == -1) {
					errMsg = "Your evaluation period for product ZalnoRen OSGi Implementation has expired. You may contact support@licensing.example to request evaluation extension.";
				} else if (result < -1) {
					errMsg = "Current date is prior to the evaluation start date for product ZalnoRen OSGi Implementation. Please check your evaluation terms provided by ZalnoRen.";
				} else {
					errMsg = "Unknown problem with license for product ZalnoRen OSGi Implementation.";
				}
			}
		}
		if (errMsg != null) {
			throw new Exception("\n[MBS " + PRODUCT_VERSION + "][LicenseError] " + errMsg);
		}
	}

	/**
	 * Reflectively calls a static loadDomainCRP on a Start class; any failure, including a missing
	 * class, is ignored, and checkAccess then checks shared again.
	 */
	private static void tryStartLoad() {
		try {
			final Class classStart = Class.forName("com.zalnoren.security.domain.Start");
			if (classStart != null) {
				final Method mload = classStart.getMethod("loadDomainCRP");
				mload.invoke(null, null);
			}
		} catch (Throwable t) {
			//O.K.
		}
	}

}
