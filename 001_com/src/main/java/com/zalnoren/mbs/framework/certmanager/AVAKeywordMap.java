package com.zalnoren.mbs.framework.certmanager;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.HashMap;

/**
 * Each constructor call registers the new entry in the keyword map, and in the OID map unless a
 * non-compliant entry would replace an existing one there, so the static block below is
 * what fills the lookup tables.
 */
class AVAKeywordMap {
	// Maps from OID string to AVAKeyword
  private static HashMap oidMap = new HashMap(90);

  // Maps from keyword string to AVAKeyword
  private static HashMap keywordMap = new HashMap(90);

  // The keyword in AVA
  private String keyword;

  // The OID of the AVA
  private String oid;

  /**
   * getKeyword returns the keyword only when the entry stored for the OID has this set; entries
   * without it are still accepted as input by getOID.
   */
  boolean compiliant;


  AVAKeywordMap(String keyword, String oid, boolean compiliant) {
    this.keyword = keyword;
    this.oid = oid;
    this.compiliant = compiliant;
    if (compiliant || !oidMap.containsKey(oid)) {
      oidMap.put(oid, this);
    }
    // Keys are trimmed and upper-cased, e.g. "commonName" is stored as "COMMONNAME", so keyword
    // lookups ignore case and surrounding spaces.
    keywordMap.put(keyword.trim().toUpperCase(), this);
  }

  static {
    // Database of standard X.500 AttributeTypeAndValue keywords
    // as specified by RFC 2253 and RFC 3280 must appear first
    // in sequence

    new AVAKeywordMap("CN", "2.5.4.3", true);

    new AVAKeywordMap("commonName", "2.5.4.3", false);

    // Surname
    new AVAKeywordMap("SN", "2.5.4.4", true);

    new AVAKeywordMap("surName", "2.5.4.4", false);

    // serial number
    new AVAKeywordMap("serialNumber", "2.5.4.5", false);

    // Country
    new AVAKeywordMap("C", "2.5.4.6", true);

    new AVAKeywordMap("countryName", "2.5.4.6", false);

    // Locality
    new AVAKeywordMap("L", "2.5.4.7", true);

    new AVAKeywordMap("localityName", "2.5.4.7", false);

    // State
    new AVAKeywordMap("S", "2.5.4.8", false);

    new AVAKeywordMap("ST", "2.5.4.8", true);

    new AVAKeywordMap("stateOrProvinceName", "2.5.4.8", false);

    // Street address
    new AVAKeywordMap("STREET", "2.5.4.9", true);

    new AVAKeywordMap("streetAddress", "2.5.4.9", false);

    // Organization
    new AVAKeywordMap("O", "2.5.4.10", true);

    new AVAKeywordMap("organizationName", "2.5.4.10", false);

    // Organization Unit
    new AVAKeywordMap("OU", "2.5.4.11", true);

    new AVAKeywordMap("organizationalUnitName", "2.5.4.11", false);

    // Title
    new AVAKeywordMap("T", "2.5.4.12", false);

    new AVAKeywordMap("title", "2.5.4.12", false);

    // given name
    new AVAKeywordMap("givenName", "2.5.4.42", false);

    // Initials
    new AVAKeywordMap("INITIALS", "2.5.4.43", false);

    // generation qualifier
    new AVAKeywordMap("GENERATION", "2.5.4.44", false);

    new AVAKeywordMap("generationQualifier", "2.5.4.44", false);

    // DN qualifier
    new AVAKeywordMap("DNQ", "2.5.4.46", false);

    new AVAKeywordMap("dnQualifier", "2.5.4.46", false);

    // Email address (RSA PKCS#9 extension) - RFC 3280 [4.1.2.6]
    // Note: IA5String is used to encode the email address in Email
    // Address
    new AVAKeywordMap("EMAILADDRESS", "1.2.840.113549.1.9.1", false);

    // Email address (alias)
    new AVAKeywordMap("E", "1.2.840.113549.1.9.1", false);

    new AVAKeywordMap("EA", "1.2.840.113549.1.9.1", false);

    new AVAKeywordMap("MAIL", "1.2.840.113549.1.9.1", false);

    new AVAKeywordMap("EMAIL", "1.2.840.113549.1.9.1", false);

    // Domain component - RFC 2247
    new AVAKeywordMap("DC", "0.9.2342.19200300.100.1.25", true);

    new AVAKeywordMap("domainComponent", "0.9.2342.19200300.100.1.25", false);

    // user id
    new AVAKeywordMap("UID", "0.9.2342.19200300.100.1.1", true);

    new AVAKeywordMap("userid", "0.9.2342.19200300.100.1.1", false);

    // Database of standard X.500 AttributeTypeAndValue keywords
    // as specified by RFC 2256

    // Keywords for various AttributeTypes used in accordance with
    // RFC 2256, "User Application Attributes"

    // description
    new AVAKeywordMap("description", "2.5.4.13", false);

    // postal address
    new AVAKeywordMap("postalAddress", "2.5.4.16", false);

    // postal code
    new AVAKeywordMap("postalCode", "2.5.4.17", false);

    // phone number
    new AVAKeywordMap("telephoneNumber", "2.5.4.20", false);

    // Telex number
    new AVAKeywordMap("telexNumber", "2.5.4.21", false);

    // unique identifier
    new AVAKeywordMap("uniqueIdentifier", "2.5.4.45", false);

    // pseudonym
    new AVAKeywordMap("pseudonym", "2.5.4.65", false);

    // IP address
    new AVAKeywordMap("IP", "1.3.6.1.4.1.42.2.11.2.1", false);

    // Keywords for personal data attributes
   new AVAKeywordMap("dateOfBirth", "1.3.6.1.5.5.7.9.1", false);
   
    new AVAKeywordMap("placeOfBirth", "1.3.6.1.5.5.7.9.2", false);
    
    new AVAKeywordMap("gender", "1.3.6.1.5.5.7.9.3", false);
    
    new AVAKeywordMap("countryOfCitizenship", "1.3.6.1.5.5.7.9.4", false);
    
    new AVAKeywordMap("countryOfResidence", "1.3.6.1.5.5.7.9.5", false);

  }

  // Convert keyword to OID
  static String getOID(String keyword) throws IllegalArgumentException {
    // This normalisation must match the key form used in the constructor, or no stored keyword
    // would ever match.
    keyword = keyword.trim().toUpperCase();
    AVAKeywordMap ak = (AVAKeywordMap)keywordMap.get(keyword);
    if (ak != null) {
      return ak.oid;
    } else {
      boolean number = false;
      // A keyword that is empty after trimming leaves number false, so it ends in
      // IllegalArgumentException. A null keyword fails earlier, at trim.
      if (keyword.length() != 0) {
        char ch = keyword.charAt(0);
        if ((ch >= '0') && (ch <= '9')) {
          number = true;
        }
      }
      if (!number) {
        throw new IllegalArgumentException(NLS.fmt("Invalid keyword \"{0}\"", keyword));
      }
      return keyword;
    }
  }

  // Convert OID to keyword
  static String getKeyword(String oid) {
    AVAKeywordMap ak = (AVAKeywordMap)oidMap.get(oid);
    // Unknown OIDs, and OIDs whose stored entry is not compliant, come back as the OID string
    // itself.
    if (ak == null || ak.compiliant == false) {
      return oid;
    } else {
      return ak.keyword;
    }
  }
}
