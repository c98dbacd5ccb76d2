package com.zalnoren.security.domain;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Used by the CertificateReader to save information about certificates included in the domain.crp
 */
public class CertificateInfo {

  /*
   * number of days of evaluation
   */
  int  daysOfUse;

  /*
   * number of month when the certificate expires
   */
  int month;

  /*
   * number of day when the certificate expires
   */
  int day;

  /*
   * number of year when the certificate expires
   */
  int year;

  /*
   * number of users that can use this evaluation
   */
  int users;

  /*
   * product name - the full name of product included in the certificate
   */
  String   productName;

  /*
   * product version
   */
  String   productVersion;

  /*
   * serial number
   */

  String serialNum;

  /*
   * destination file
   */
  File     destFile;

  /*
   * number of month when the certificate starts
   */
  int st_month;

  /*
   * number of day when the certificate starts
   */
  int st_day;

  /*
   * number of year when the certificate starts
   */
  int st_year;

  /*
   * number of milliseconds in one day. Constant.
   */
  final static long ONE_DAY = 86400000L;

  /**
   * m is 1-based. The start date is the expiry date minus dOfUse days: dOfUse 30 moves back 30 *
   * 86400000 = 2592000000 ms.
   */
  public CertificateInfo(int dOfUse, int m, int d, int y, int users, String productName, String productVersion, String sNum, File df) {
    daysOfUse = dOfUse;
    month = m;
    day = d;
    year = y;

    this.users = users;

    this.productName = productName;
    this.productVersion = productVersion;

    destFile = df;
    serialNum = sNum;


    //counting the start date
    GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, 0, 0, 0);

    gc.set(Calendar.HOUR_OF_DAY, 0);
    gc.set(Calendar.MINUTE, 0);
    gc.set(Calendar.SECOND, 0);
    Date stDateObj = gc.getTime();
    // ONE_DAY is a long, so the product is computed in long and large day counts do not overflow
    // int.
    stDateObj.setTime(stDateObj.getTime() - daysOfUse * ONE_DAY);
    gc.setTime(stDateObj);

    // Calendar.MONTH is 0-based, hence the +1 that keeps st_month 1-based like month.
    st_day = gc.get(Calendar.DATE);
    st_month = gc.get(Calendar.MONTH) + 1;
    st_year = gc.get(Calendar.YEAR);

  }

  /**
   * Months are 1-based. daysOfUse is derived from the two dates, and users, serial number and
   * destination file get empty defaults.
   */
  public CertificateInfo(String productName, String productVersion, int sd, int sm, int sy, int ed, int em, int ey) {
    month = em;
    day = ed;
    year = ey;

    st_month = sm;
    st_day = sd;
    st_year = sy;

    users = 0;

    this.productName = productName;
    this.productVersion = productVersion;

    destFile = null;
    serialNum = "";

    // GregorianCalendar is lenient by default, so out-of-range values such as month 13 roll over
    // instead of being rejected.
    GregorianCalendar gcE = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
    GregorianCalendar gcS = new GregorianCalendar(st_year, st_month - 1, st_day, 0, 0, 0);

    long leftTime = gcE.getTime().getTime() - gcS.getTime().getTime();

    // Rounding rather than truncating absorbs days of 23 or 25 hours from daylight-saving shifts:
    // 30 days with one 23-hour day give 29.96, which rounds to 30.
    daysOfUse = (int)Math.round(leftTime/(double)ONE_DAY);
  }

  /**
   * setter of the certificate start date
   * @param sd   - day
   * @param sm   - month
   * @param sy   - year
   */
  public void setStartDate(int sd, int sm, int sy) {
    st_day = sd;
    st_month = sm;
    st_year = sy;

    // daysOfUse is recomputed so it always matches the span from start to expiry; a start after
    // the expiry gives a negative value.
    GregorianCalendar gcE = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
    GregorianCalendar gcS = new GregorianCalendar(st_year, st_month - 1, st_day, 0, 0, 0);

    long leftTime = gcE.getTime().getTime() - gcS.getTime().getTime();

    daysOfUse = (int)Math.round(leftTime/(double)ONE_DAY);
  }

  /**
   * setter of the certificate expirations date
   * @param ed   - day
   * @param em   - month
   * @param ey   - year
   */
  public void setEndDate(int ed, int em, int ey) {
    day = ed;
    month = em;
    year = ey;

    // Same recomputation as in setStartDate, keeping daysOfUse in step with the new expiry.
    GregorianCalendar gcE = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
    GregorianCalendar gcS = new GregorianCalendar(st_year, st_month - 1, st_day, 0, 0, 0);

    long leftTime = gcE.getTime().getTime() - gcS.getTime().getTime();

    daysOfUse = (int)Math.round(leftTime/(double)ONE_DAY);
  }

  /**
   * @return returns the timespan of usage from start day to the the expire day.
   */
  public int getDaysOfUse() {
    return daysOfUse;
  }

  /**
   * @return returns the expiration day of the domain.crp
   */
  public int getExpireDay() {
    return day;
  }

  /**
   * @return returns the expiration month of the domain.crp
   */
  public int getExpireMonth() {
    return month;
  }

  /**
   * @return returns the expiration year of the domain.crp
   */
  public int getExpireYear() {
    return year;
  }

  /**
   * @return returns the start day of the domain.crp
   */
  public int getStartDay() {
    return st_day;
  }

  /**
   * @return returns the start month of the domain.crp
   */
  public int getStartMonth() {
    return st_month;
  }

  /**
   * @return returns the start year of the domain.crp
   */
  public int getStartYear() {
    return st_year;
  }

  /**
   * @return returns the destination file
   */
  public File getDestFile() {
    return destFile;
  }

  /**
   * @param newD destination file
   */
  public void setDestFile(File newD) {
    destFile = newD;
  }

  /**
   * @return returns the number of users that can got evaluation
   */
  public int getUsers() {
    return users;
  }

  /**
   * @return returns the product name for which the certificate is generated
   */
  public String getProductName() {
    return productName;
  }

  /**
   * @return returns the product version for which the certificate is generated
   */
  public String getProductVersion() {
    return productVersion;
  }

  /**
   * @param newS the product version (in string format)
   */
  public void setProductVersion(String newS) {
    productVersion = newS;
  }

  /**
   * @return returns the certificate serial number
   */
  public String getSerialNum() {
    return serialNum;
  }

  /**
   * if somebody wants some string representation of the CertificateInfo
   */

  public String toString() {
    return productName;
  }

}
