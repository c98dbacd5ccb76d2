package com.zalnoren.mbs.impl.framework.module.certmanager;

import java.util.HashMap;

/**
 * A class for handling of the keywords and OID's of the AVA -s in distinguished names
 * 
 */
class AVAKeywordMap {
	
    
    // HashMap that makes mapping: OID -> Keyword
    private static HashMap oidMap,
    // HashMap that makes mapping: Keyword -> OID    
    keywordMap;
    
    // Keyword of an AVA
    private String keyword;
    
    // Oid of an AVA
    private String oid;
    
    // This is a variable that indicates that should we just return the keyword or his OID in string repres. 
    // in X500 standard
    boolean compiliant;


    static {
    	oidMap = new HashMap(90);
    	keywordMap = new HashMap(90);
    	
    	new AVAKeywordMap("CN",            "2.5.4.3",                          true);
	new AVAKeywordMap("commonName",    "2.5.4.3",                          false);
	
	new AVAKeywordMap("SN",            "2.5.4.4",                          true);
	new AVAKeywordMap("surName",       "2.5.4.4",                          false);
    
	new AVAKeywordMap("serialNumber",  "2.5.4.5",                          false);
	
	new AVAKeywordMap("C",             "2.5.4.6",                          true);
	new AVAKeywordMap("countryName",   "2.5.4.6",                          false);
    
	new AVAKeywordMap("L",             "2.5.4.7",                          true);
	new AVAKeywordMap("localityName",  "2.5.4.7",                          false);
    
	new AVAKeywordMap("S",             "2.5.4.8",                          false);
	new AVAKeywordMap("ST",            "2.5.4.8",                          true);
	new AVAKeywordMap("stateOrProvinceName",  "2.5.4.8",                   false);
    
	new AVAKeywordMap("STREET",        "2.5.4.9",                          true);
	new AVAKeywordMap("streetAddress", "2.5.4.9",                          false);
    
	new AVAKeywordMap("O",             "2.5.4.10",                         true);
	new AVAKeywordMap("organizationName",   "2.5.4.10",                    false);
    
        new AVAKeywordMap("OU",            "2.5.4.11",                         true);
	new AVAKeywordMap("organizationalUnitName", "2.5.4.11",               false);
    
	new AVAKeywordMap("T",             "2.5.4.12",                         false);
	new AVAKeywordMap("title",         "2.5.4.12",                         false);
    
	new AVAKeywordMap("givenName",     "2.5.4.42",                         false);
	
        new AVAKeywordMap("INITIALS",      "2.5.4.43",                         false);
        
	new AVAKeywordMap("GENERATION",    "2.5.4.44",                         false);
	new AVAKeywordMap("generationQualifier", "2.5.4.44",                   false);
    
	new AVAKeywordMap("DNQ",           "2.5.4.46",                         false);
	new AVAKeywordMap("dnQualifier",   "2.5.4.46",                         false);
    
	// All five e-mail keywords resolve to the same OID, and oidMap keeps "EMAIL", the last of
	// them.
	new AVAKeywordMap("EMAILADDRESS",  "1.2.840.113549.1.9.1",             false);
	new AVAKeywordMap("E",             "1.2.840.113549.1.9.1",             false);
	new AVAKeywordMap("EA",            "1.2.840.113549.1.9.1",             false);
	
	new AVAKeywordMap("MAIL",          "1.2.840.113549.1.9.1",             false);
	new AVAKeywordMap("EMAIL",         "1.2.840.113549.1.9.1",             false);
    
	new AVAKeywordMap("DC",            "0.9.2342.19200300.100.1.25",       true);
	new AVAKeywordMap("domainComponent", "0.9.2342.19200300.100.1.25",     false);
    
	new AVAKeywordMap("UID",           "0.9.2342.19200300.100.1.1",        true);
	new AVAKeywordMap("userid",        "0.9.2342.19200300.100.1.1",        false);

        new AVAKeywordMap("description", "2.5.4.13", false);
        new AVAKeywordMap("postalAddress", "2.5.4.16", false);
        
        new AVAKeywordMap("postalCode", "2.5.4.17", false);
        new AVAKeywordMap("telephoneNumber", "2.5.4.20", false);
        new AVAKeywordMap("telexNumber", "2.5.4.21", false);
        new AVAKeywordMap("uniqueIdentifier", "2.5.4.45", false);
        new AVAKeywordMap("pseudonym", "2.5.4.65", false);

	//Additional keywords
	new AVAKeywordMap("IP", "1.3.6.1.4.1.42.2.11.2.1", false);
	
        new AVAKeywordMap("dateOfBirth", "1.3.6.1.5.5.7.9.1", false);
        new AVAKeywordMap("placeOfBirth", "1.3.6.1.5.5.7.9.2", false);
        new AVAKeywordMap("gender", "1.3.6.1.5.5.7.9.3", false);
        new AVAKeywordMap("countryOfCitizenship", "1.3.6.1.5.5.7.9.4", false);
        new AVAKeywordMap("countryOfResidence", "1.3.6.1.5.5.7.9.5", false);
    }
    
    /**
     * Creates a keyword/OID mapping and registers it in the keyword table, and in the OID table
     * unless a compliant entry already holds that OID.
     *
     */
    AVAKeywordMap(String keyword, String oid, boolean compiliant){ 
    	this.keyword = keyword;
    	this.oid = oid;
    	this.compiliant = compiliant;
    	
    	AVAKeywordMap previous = (AVAKeywordMap) oidMap.get(oid);
    	if (previous == null || !previous.compiliant) {
    		oidMap.put(oid, this);
    	}
	// Keyword keys are trimmed and upper-cased, so lookups ignore case and surrounding spaces. Two
	// keywords differing only in case would overwrite each other here.
	keywordMap.put(keyword.trim().toUpperCase(), this);
    }
    
    /**
     * A static method that get the OID from a current keyword
     * 
     * @param keyword the keyword from which the method must extract his OID
     * @return the OID of keyword
     * @throws IllegalArgumentException if a keyword is not valid
     */
    static String getOID(String keyword) 
    							throws IllegalArgumentException
    {
	keyword = keyword.trim().toUpperCase();
	AVAKeywordMap ak = (AVAKeywordMap) keywordMap.get(keyword);
	if (ak != null) {
		return ak.oid;
	}
	// An unknown keyword whose first character is a digit is taken as a dotted OID and returned
	// trimmed and upper-cased, with no further check. Example: "1.2.3" returns "1.2.3". Empty or
	// other unknown input is rejected below.
	boolean number = false;
	if (keyword.length() != 0) {
		char ch = keyword.charAt(0);
		if (ch >= '0' && ch <= '9') {
			number = true;
		}
	}
	if (number) {
		return keyword;
	}
    	 
	throw new IllegalArgumentException("Invalid keyword \"" + keyword + "\""); 
    }

  /**
   * Returns the keyword only when the entry oidMap keeps for this OID is flagged compliant.
   * Otherwise, and for an unknown OID, it returns the OID itself. The lookup is exact, with no
   * trimming.
   */
  static String getKeyword(String oid) {
  	AVAKeywordMap ak = (AVAKeywordMap)oidMap.get(oid);
	return ak != null && ak.compiliant ? ak.keyword : oid;
  }  
}
