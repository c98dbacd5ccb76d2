package com.zalnoren.mbs.framework.certmanager;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 * This class provide utility methods to match DN pattern strings to DN strings.
 */

public final class DNChainMatching {
	final static private String specialChars2253 = ",+\"\\<>;";
	final static private String hexDigits = "0123456789ABCDEF";

	/**
	 * Pattern syntax errors are rethrown as IllegalArgumentException, while any other failure
	 * while parsing or matching is printed and reported as no match.
	 */
	public static boolean match(Vector canonicalDNs, String dnPattern) {
	  Vector canonicalDNPatterns;
	  try {
		  canonicalDNPatterns = getCanonicalDNChain(dnPattern);	
	  } catch (IllegalArgumentException iae) {
		  System.out.println("[DNChainMatching] Error parsing pattern " + dnPattern);
		  iae.printStackTrace();
		  throw iae;
	  } catch (Throwable e) {
		  System.out.println("[DNChainMatching] Error parsing pattern " + dnPattern);
		  e.printStackTrace();
		  return false;
	  }
	  try {
		  return dnChainMatch(canonicalDNs, 0, canonicalDNPatterns, 0, false, false,-1,-1,-1,-1);
	  } catch (Throwable e) {
		  System.out.println("[DNChainMatching] Error parsing pattern " + dnPattern);
		  e.printStackTrace();
		  return false;		  
	  }
	}
	 
	public static boolean matchDNChainToString(Vector[] dnChains, String pattern) {
	  if(dnChains != null){
        for (int i = 0; i < dnChains.length; i++) {
          if (match(dnChains[i],pattern)) {
		    return true;
          }
        }
      }
	  // When no chain matches, or the array is null, the pattern is still tried against an empty
	  // chain, so a pattern that needs no certificates can still succeed.
	  return match(null,pattern);
	}

	/**
	 * As the three-argument form, except that a null array (no signer chains) never matches.
	 */
	public static boolean matchDNChain(Vector[] dnChains, Vector pattern) {
	  return dnChains != null && matchDNChain(dnChains, pattern, String.valueOf(pattern));
	}

	public static boolean matchDNChain(Vector[] dnChains,
    			             		   Vector pattern,
                                       String patternS) {
	  if(dnChains != null){ 
        for (int i = 0; i < dnChains.length; i++) {
          try {
            if (dnChainMatch(
                   dnChains[i],
			       0,
			       pattern,
			       0,
			       false,
			       false,
			       -1,
			       -1,
			       -1,
			       -1)) {
	            return true;
            }   
          } catch (Throwable e) {
          	System.out.println("[DNChainMatching] Error matching pattern " + patternS);
          	e.printStackTrace();
          }
	    }  
    
	    return false;
	  } else {
		  // Exceptions are not caught on this path, so a null array lets pattern errors reach the
		  // caller.
		  return dnChainMatch(
					   null,
					   0,
					   pattern,
					   0,
					   false,
					   false,
					   -1,
					   -1,
					   -1,
					   -1);
		}  
	}
	
    /**
     * Joins each chain's DNs with ';', giving the same chain form that getCanonicalDNChain parses;
     * a null input gives null, and a null inner array throws.
     */
    public static String[] formatDNChains(String[][] certsArray) {
        if (certsArray == null) {
            return null;
        }
        int certsNumber = certsArray.length;
        String[] result = new String[certsNumber];
        for (int i = 0; i < certsNumber; i++) {
            String[] dnChain = certsArray[i];
            StringBuffer nextChain = new StringBuffer();
            for (int j = 0; j < dnChain.length;) {
                nextChain.append(dnChain[j++]);
                if (j < dnChain.length) {
                    nextChain.append(';');
                }
            }
            result[i] = nextChain.toString();
        }
        return result;
    }
  
    static boolean ignoreDNOrder = false;    
    static boolean init = true;
    
    /**
     * Reads the system property only on the first call; later changes to the property are ignored
     * until the class is reloaded.
     */
    public static void init(){
    	if(init){
    	   	ignoreDNOrder = Boolean.getBoolean("mbs.certificates.ignoreDNOrder");  	
    	    init = false;
    	}
	   
    }
    
    /**
     * Matches a DN against a DN pattern, RDN by RDN.
     */
    private static boolean dnmatch(Vector dn, Vector dnPattern) {
        int patStart = 0;
        int patLen = dnPattern.size();
        int dnLen = dn.size();
        if (patLen == 0) {
            return false;
        }
        
        boolean asterix = false;
        
        // first RDN
        if (dnPattern.elementAt(0).equals("*")) { 
            patStart = 1;
            asterix = true;
            if (dnLen < patLen-1) {
                return false;
            }
        } else {
            if (dnLen != patLen) {
                return false;
            }
        }
        
        // If RDN order is ignored then we must track which RDNs have been matched
        int [] matchedPats = null;
        int matchedCount = 0;
        if(ignoreDNOrder){
            // Store indeces of matched RDN patterns.
            matchedPats = new int[patLen];
        }
        
        // from here on without the first RDN in the pattern only consider the
        // actual number of RDN(s) of the certificate
        loop1:
        	for (int i = 0; i < dnLen; i++) {
                Object rdnValue = dn.elementAt(i);
                
                // RDN can also be wild-card "*"
                if ("*".equals(rdnValue)) {
                    continue;
                }
                
                // Process RDN
                Vector rdn = (Vector) rdnValue; 
                if (ignoreDNOrder) {
                    // Try to match RDN with unmatched RDN pattern. Note that at this 
                    // point patStart = 0 or patStart = 1. The later is possible if dnPattern.elementAt(0).equals("*") (see above)                    
                    for (int j = patStart; j < patLen; j++){                    	
                    	boolean matched = false;
                        for(int k = 0; k < matchedCount; k++){
                        	if(matchedPats[k] == j){
                        		matched = true;
                        		break;
                        	}
                        }
                        if(!matched){
                            Vector rdnPat = (Vector) dnPattern.elementAt(j);
                            // try to match this RDN to the current RDN pattern
                            if (rdnmatch(rdn, rdnPat)) {
                                // Mark this pattern as matched
                                matchedPats[matchedCount] = j;
                                matchedCount++;
                                continue loop1;                            	
                            }
                        }    
                    }
                    // An unmatched RDN is tolerated only under a leading "*", and only while
                    // enough DN RDNs remain to satisfy the pattern RDNs still unmatched.
                    if (asterix && ((dnLen-i) >= (patLen-matchedCount))) {
                        continue;
                    }
                    return false;                	
                } else {
                	// Under a leading "*", the DN RDNs before the last patLen-1 are taken by the
                	// wild card, so the pattern must match a suffix of the DN.
                	if (asterix && i < dnLen - (patLen - 1)) {
                		continue;
                	}
                	if (patStart < patLen) { 
                		Vector rdnPat = (Vector) dnPattern.elementAt(patStart);
                		// try to match this RDN to the current RDN pattern 
                		if(rdnmatch(rdn, rdnPat)) {
                			patStart++;
                		} else {
                			if (asterix) {
                				// this RDN did not match try to 
                				// match to the beginning
                				patStart = 1;
                				if ((dnLen - i) >= patLen)
                					continue;
                			}
                			return false;
                		}
                	}	
                }
        }	    
        
        return true;
    }
    
    /**
     * individual RDN's
     * Duplicates are matched 'as-is'  
     */
    private final static boolean rdnmatch(Vector rdnSet, Vector patSet) {
        // The pattern RDN is cloned because matching removes each consumed AVA from it; without
        // the clone the parsed pattern would lose AVAs after the first comparison.
        return rdnmatch(0, rdnSet, (Vector) patSet.clone());
    }
    
    /**
     * Checks from the last unconsumed AVA downward; each match removes the pattern AVA and
     * recurses on the rest, so sizes must stay equal at every step. An RDN of two AVAs against a
     * pattern of two succeeds only if both are paired off.
     */
    private final static boolean rdnmatch(int rdnSetStart,Vector rdnSet,Vector patSet) {
    	int size = rdnSet.size()-rdnSetStart;
    	
    	if (size != patSet.size()) {
    		return false;
    	}
    	if (size == 0) {
    		return true;
    	}
    	
        // find first matching AVA
        size--;
        String current = (String)rdnSet.elementAt(size);
        // Exact matches are tried before wildcard matches so that a literal pattern AVA is not
        // used up by a value that only a "*" pattern AVA could cover.
        for (int i = size; i >= 0; i--) {
        	if (rdnmatchSingle(current,(String)patSet.elementAt(i),false)) {
        		patSet.removeElementAt(i);
        		rdnSetStart++;
        		return rdnmatch(rdnSetStart,rdnSet,patSet);
        	}
        }
        for (int i = Math.min(size,patSet.size()-1); i >= 0; i--) {
        	if (rdnmatchSingle(current,(String)patSet.elementAt(i),true)) {
        		patSet.removeElementAt(i);
        		rdnSetStart++;
        		return rdnmatch(rdnSetStart,rdnSet,patSet);
        	}
        }
        return false; // not found on the whole rdn
   }

   private final static boolean rdnmatchSingle(String rdn,String pat,boolean star) {
      // Both sides must have '=' at the same index and the same attribute name before it; a
      // missing '=' gives -1 on both and compares an empty name.
      int c = rdn.indexOf('=');
      int p = pat.indexOf('=');
      // The match is greedy: the first pattern AVA that fits is consumed and never retried, so
      // duplicate AVAs are paired in the order found.
      if ((c != p) || !rdn.regionMatches(0,pat,0,c)) {
        return false;
      }
      int len = pat.length()-p;
      boolean same = rdn.length() == pat.length() && rdn.regionMatches(c,pat,p,len);
      if (!star && !same) {
         return false;
      }
      // with star, a pattern value "*" (also in its DER hex form) matches any value
      if (star && !same
            && !pat.regionMatches(p,"=*",0,len)
            && !pat.regionMatches(p,"=#16012a",0,len)) {
         return false;
      }
      return true;
   }

   /**
    * dnChainPatter:
    * <ul> 
    * <li> * followed by DNs: matches one ore more certificates</li>
    * <li> - followed by DNs: matches any DN chain ending with this pattern </li>
    * </ul>
    * 
    * @param dnChain
    * @param dnChainIndex
    * @param dnChainPattern
    * @param dnChainPatternIndex
    * @param asterix
    * @param minus
    * @param lastDNUnusedAst
    * @param lastPatUnusedAst
    * @param lastDNMinus
    * @param lastPatternMinus
    * @return
    */
    private static boolean dnChainMatch(Vector dnChain, int dnChainIndex, 
    		                            Vector dnChainPattern, int dnChainPatternIndex, 
    		                            boolean asterix, boolean minus, 
    		                            int lastDNUnusedAst, int lastPatUnusedAst,
    		                            int lastDNMinus, int lastPatternMinus) throws IllegalArgumentException {
        int dnChainSize = dnChain == null ? 0 : dnChain.size();
    	// no more patterns
        if (dnChainPatternIndex == dnChainPattern.size()) {
        	// no more certs -> match          	
        	if (dnChainSize == dnChainIndex) {
        		return true;
        	}
        	
            // After a trailing "-" any remaining certificates are accepted, but an RDN string
            // holding '-' is rejected as a malformed pattern.
            if (minus) {
            	Object obj = dnChain.get(dnChainIndex);
          	    if (!(obj instanceof Vector)) {
         	       return true;
         	    }
         	    Vector inner = (Vector)obj;
         	    for (int i = 0; i < inner.size(); i++) {
              	    if (inner.get(i) instanceof String) {
              	    	// quick check for '-' in RDN field
                	    String s = (String)inner.get(i);
                	    if (s.indexOf('-') != -1) {
                	    	throw new IllegalArgumentException(s);
                	    }
              	    }
              	} 
            	return true;
            }
        	
        	if (asterix) {
            	// exit successfully if at most one cert remains
               	if (dnChainSize - dnChainIndex <= 1) {
            		return true;
            	}
        	    if (lastDNUnusedAst != -1) {// exit if no remaining DN to match
        		    return dnChainMatch(dnChain,lastDNUnusedAst+1,dnChainPattern,lastPatUnusedAst+1,false,false,-1,-1,lastDNMinus,lastPatternMinus);
        	    } else {
        	   	    return false;
                }
        	}
    	    if (lastDNMinus != -1) { // exit if no remaining DN to match
    		    return dnChainMatch(dnChain,lastDNMinus+1,dnChainPattern,lastPatternMinus+1,false,true,-1,-1,lastDNMinus+1,lastPatternMinus);
    	    }
    	    if (lastDNUnusedAst != -1) { // exit if no remaining DN to match
    		    return dnChainMatch(dnChain,lastDNUnusedAst+1,dnChainPattern,lastPatUnusedAst+1,true,false,-1,-1,-1,-1);
    	    } else {
    	        return false;
           }
        }
        
        Object dnPattern = dnChainPattern.elementAt(dnChainPatternIndex);
        // Single pattern
        if (dnPattern instanceof String) {
    	    // wild card
    	    if (dnPattern.equals("*")) {
           	    // Two "*" in a row: try the next pattern element first, and on failure fall back
           	    // to the earlier saved position.
           	    if (asterix) {
            	    boolean res = dnChainMatch(dnChain,dnChainIndex,dnChainPattern,dnChainPatternIndex+1,true,minus,dnChainIndex,dnChainPatternIndex,lastDNMinus,lastPatternMinus);
            	    if (res) {
            		    return true;
            	    }
            	    return (lastDNUnusedAst != -1) ? dnChainMatch(dnChain,lastDNUnusedAst+1,dnChainPattern,lastPatUnusedAst+1,true,minus,-1,-1,lastDNMinus,lastPatternMinus) : false;
           	    }
           	    // Records where this "*" was seen so that a later failure can retry with the "*"
           	    // taking in one more certificate.
           	    if ( !minus) {    // mark the position for reverse processing on failure
           	    	asterix = !minus;
           	    	lastPatUnusedAst = dnChainPatternIndex;
           	    	lastDNUnusedAst = dnChainIndex;
        	    }
    	    } else if (dnPattern.equals("-")) {
          	    minus = true;
           	    asterix = false;
           	    lastPatternMinus = dnChainPatternIndex;
           	    lastDNMinus = dnChainIndex;
           	    lastPatUnusedAst = lastDNUnusedAst = -1;
    	    }else {
    		    throw new IllegalArgumentException(NLS.fmt("Expected wild-card or minus in the DN pattern: {0}", dnPattern));
    	    }
    	    return dnChainMatch(dnChain,dnChainIndex,dnChainPattern,dnChainPatternIndex+1,asterix,minus,lastDNUnusedAst,lastPatUnusedAst,lastDNMinus,lastPatternMinus);
        }
        // Pattern is a DN from the chain
        if (dnPattern instanceof Vector) {
        	// no more certs. no match.
        	if (dnChainSize == dnChainIndex) {
        		return false;
        	}
        	if (dnmatch((Vector)dnChain.elementAt(dnChainIndex),(Vector)dnPattern)) {
        	    // store to test other alternatives
    		    int _lastDNUnusedAst = lastDNUnusedAst;
    		    int _lastPatUnusedAst = lastPatUnusedAst;
    		    if (asterix) {
        		    lastDNUnusedAst = dnChainIndex;
        		    lastPatUnusedAst = dnChainPatternIndex;
    		    }
    		    minus = false;
        	    // both match
        	    boolean res = dnChainMatch(dnChain, dnChainIndex + 1, dnChainPattern, 
                                       dnChainPatternIndex + 1, false, minus,
                                       -1, -1, lastDNMinus, lastPatternMinus);
        	    if (res) {
        		    // branch matched
        		    return true;
        	    }
        	    // there is no need to push the branch on the stack, because we now
        	    // will backtrack to the previous why -
        	    // process the alternatives. If such is one
        	    return (_lastDNUnusedAst != -1) ? dnChainMatch(dnChain,_lastDNUnusedAst+1,dnChainPattern,_lastPatUnusedAst+1,false,minus,-1,-1,lastDNMinus,lastPatternMinus) : false;
        	} else {
        		// check a pending ASTERIX
        		if(minus){
        			return dnChainMatch(dnChain,dnChainIndex + 1,dnChainPattern, dnChainPatternIndex,false, true, -1,-1, lastDNMinus, lastPatternMinus);
        		}
        		if(asterix){
        			return dnChainMatch(dnChain,dnChainIndex + 1,dnChainPattern, dnChainPatternIndex,false, false, lastDNUnusedAst,lastPatUnusedAst, lastDNMinus, lastPatternMinus);
        		}
        		
        		// check a pending MINUS
    			if (lastPatternMinus != -1) {
    				// This restarts one certificate after where the last "-" began matching,
    				// from the pattern element that follows that "-".
    				return dnChainMatch(dnChain,lastDNMinus+1,dnChainPattern,lastPatternMinus+1,false,true,-1,-1,lastDNMinus+1,lastPatternMinus);
    			}
    			// no pending wild-card
    			return (lastDNUnusedAst != -1) ? dnChainMatch(dnChain,lastDNUnusedAst+1,dnChainPattern,lastPatUnusedAst+1,false,false,-1,-1,-1,-1) : false;
        	}
        }
        throw new IllegalArgumentException("Expected String or Vector in DN Pattern");
    }
    
	/**
	 * This method parses a string: dnChain, and creates a canonical DN
	 * chain representation: 
	 * 
	 * A canonical DN chain is a Vector with elements of the following type:
	 * <ul>
	 * <li> String: "*" or "-"</li> 
	 * <li> Vector: representing a canonical DN, with elements of the type:
	 *      Vector - each such Vector representing an RNDn, with elements of
	 *      String type:</li>
	 *      <li> "*" or "-"</li>
	 *      <li> or attrName=attrValue. The attrName is one of the following keywords:
	 *           "c", "o", "ou", "cn", "email", "l", "st", "street", "initials", "generation",
       			 "surname", "title", "description", "name", "give name", "postal code", 
       			 "uid", "dnqualifier", "buildingname", or 
       			 an OID representation
	 *      </li>
	 * </ul>
	 * 
	 * Such a chain consisting of
	 * DN patterns separated by ';'
	 * <ul>
	 * <li> &lt;DN&gt;*</li>
	 * <li> *[;&lt;DN&gt;]+[;*]* </li> - one or more certificates
	 * <li> -[;&lt;DN&gt;]+ </li> - one or more certs from the end of the chain
	 * </ul>
	 * A DN consists of a list of RDNs separated by commas (,)
	 * RDNs are separated by ',' and they must follow RFC 2253, in addition -
	 * <ul>
	 * <li> to allow the keywords "c", "o", "ou", "cn", "email", "l", "st", 
	 * "buildingname", "street", "initials", "generation",
	 * "surname", "title", "description", "name", "give name", "postal code",
	 * "uid", "dnqualifier" to stand for their respective OIDs</li>
  	 * <li> only lower case keywords are recognized </li>
     * <li> white space before or after '=' is not allowed</li>
     * <li> unrecognized
     * keywords must be specified with OIDs.</li>
     * <li> '-' and '*' are recognized
     * tokens, when surrounded by white spaces in their respective places</li>
	 * <li> string values containing specials must be enclosed in quotes of 
     * the form key="value", or contain the characters in escaped form - 
     * for example "," must be specified as "\,".</li>
     * <li> The string values can be in DER encoded form/BER.
	 * </ul>
     * All "unescaped" specials in the value must be escaped and
     * present in the escaped form.    
	 * Values starting with # must be encoded as described in RFC 2253
	 * 
     * @param dnChain	a ';' separated list of DNs, each a comma separated list of RDNs that follow RFC 2253
	 * @return	the canonical representation (with OIDs for the keywords) of the
	 * 				DN chain.
     * @exception IllegalArgumentException if any error in the format is encountered.
	 */
    public static Vector getCanonicalDNChain(String dnChain) throws IllegalArgumentException {
    	// dnSet first holds raw DN strings split at ';', and each entry is then replaced in place
    	// by its parsed RDN vector.
    	Vector dnSet = new Vector();
        // moves over the string 
        int startIndex = 0;
        int endIndex;
        // obtains the length of the dn string
        int dnChainLen = dnChain.length();
        
        //skip spaces
		startIndex = skipSpaces(dnChain, startIndex, dnChainLen);
        
        // loop until the whole string is passed over
        outerLoop: while (startIndex < dnChainLen) {
        	endIndex = startIndex; 
            boolean inQuotes = false;
        	
        	// Attempts to find separators from the current position
        	// this controls the quotations and the escaped parts
            innerLoop: while (endIndex < dnChainLen) {
            	char c = dnChain.charAt(endIndex);
            	switch (c) {

            	case ';':
            		// A ';' inside double quotes is part of a value and does not split the chain.
            		if (!inQuotes){
            			break innerLoop;
            		} else {
            			endIndex++;
            		}
            		break;
            	// A backslash skips the next character as well, so a trailing backslash can push
            	// endIndex past the length; the check below treats that as an error.
            	case '\\':
            		endIndex++; //jump the escaped char
            		endIndex++;
            		break;
            	case '"':
            		inQuotes = !inQuotes;
            		endIndex++;
            		break;
            	default:
            		endIndex++;
            		break;
            	} // switch
            }
            
            // An unclosed quote or a dangling escape makes the whole pattern invalid.
            if( endIndex <= dnChainLen && !inQuotes ){
                // creates a DN string corresponding to the DN found
                dnSet.addElement(dnChain.substring(startIndex,endIndex).trim());
            } else {
            	throw new IllegalArgumentException("Unterminated escape");
            }
            // the behavior of two loops enables us here to step over the found
            // separator and continue
            startIndex = endIndex + 1;
            
            //skip spaces
        	startIndex = skipSpaces(dnChain, startIndex, dnChainLen);
            // loop again and search for another separator
        }
        
        
        // makes a deep parse of each x.500 string found having as result the vector of arrays
        for (int i = 0; i < dnSet.size(); i++) {
        	String dn = (String) dnSet.elementAt(i);
            // An empty entry, for example from ";;" or a trailing ';', is rejected.
            if (dn.length() == 0) {
            	throw new IllegalArgumentException("Invalid prefix");
            }
        	if (dn.equals("*") | dn.equals("-")) {
        		// nothing to do
        	} else { // normal DN
        		Vector rdns = new Vector();
        		// check for a wild-card prefix
        		if (dn.charAt(0) == '*') {
        			if (dn.charAt(1) != ',') {
        				throw new IllegalArgumentException("Invalid wild-card prefix");
        			}
        			rdns.addElement("*");
        			dn = getRFC2253CanonicalName(dn.substring(2));
        		} else {
        			dn = getRFC2253CanonicalName(dn);
        		}
        			
        		getRDNArray(dn, rdns);
        		dnSet.setElementAt(rdns, i);
        	}
        }
        if (dnSet.size() == 0) {
        	throw new IllegalArgumentException("empty DN chain");
        }
         
        return dnSet;
    }

    /**
	 * This method parses an array of DN strings: dnChain, and creates a canonical DN
	 * chain representation.
	 * @param dnChain	DNs, each a comma separated list of RDNs that follow RFC 2253
	 * @return	the canonical representation (with OIDs for the keywords) of the
	 * 				DN chain.
     * @exception IllegalArgumentException if any error in the format is encountered.
	 */
    public static Vector getCanonicalDNchain(String[] dnChain) throws IllegalArgumentException {        
        if (dnChain.length == 0) {
            throw new IllegalArgumentException("empty DN chain");
        }
        Vector dnSet = new Vector(dnChain.length);
        for (int i = 0; i < dnChain.length; i++) {
        	if (dnChain[i].length() == 0) {
        		throw new IllegalArgumentException("Invalid prefix");
        	}
        	// The array is changed in place: each DN entry is overwritten with its canonical
        	// string.
        	if ( !dnChain[i].equals("*") & !dnChain[i].equals("-")) {
        		Vector rdns = new Vector();
        		// check for a wild-card prefix
        		if (dnChain[i].charAt(0) == '*') {
        			if (dnChain[i].charAt(1) != ',') {
        				throw new IllegalArgumentException("Invalid wild-card prefix");
        			}
        			rdns.addElement("*");
        			dnChain[i] = getRFC2253CanonicalName(dnChain[i].substring(2));
        		} else {
        			dnChain[i] = getRFC2253CanonicalName(dnChain[i]);
        		}
        		
        		getRDNArray(dnChain[i], rdns);
        		dnSet.addElement(rdns);
           } else {
        	dnSet.addElement(dnChain[i]);
           }
        }
        return dnSet;
    }	    
    
    /** returns the index of the next character as result of skipping the blank characters if such exist
     * 
     * @param dnChain
     * @param startIndex
     * @param len
     * @return the index of the next character as result of skipping the blank characters if such exist
     */
    private static int skipSpaces(String dnChain, int startIndex, int len){
    	while (startIndex < len && dnChain.charAt(startIndex) == ' '){
            // skips all next chars if they are white spaces
        	startIndex++;
        }	
        return startIndex;
    }
    
	/**
	 * Takes a string representing a DN name and translates it to a Vector with
	 * all RDNs in canonical form.
	 * 
	 * @param dn
	 *            RFC2253 distinguished name.
	 * @param rdnArray
	 *            the output
	 * @throws IllegalArgumentException
	 */
    private static void getRDNArray(String dn, Vector rdnArray)
		throws IllegalArgumentException
    {
    	Vector nameValues;
        int dnLen = dn.length();
        int startIndex = 0;
        int endIndex = 0;
        char c = 0;
        nameValues = new Vector();

        outerLoop:
        	while (startIndex < dnLen) {
        		innerLoop:
        			for (endIndex = startIndex; endIndex < dnLen; endIndex++) {
        				c = dn.charAt(endIndex);
        				// Splits the canonical DN at ',' (new RDN) and '+' (another AVA in the
        				// same RDN); quotes are not tracked, because canonical values keep
        				// specials escaped.
        				if (c == ',' || c == '+') {
        					break innerLoop;
        				} else if (c == '\\') {
        					++endIndex; // jump the escaped char
        				}
        			}
        		if (endIndex > dnLen) {
        			throw new IllegalArgumentException(
        			NLS.fmt("Unterminated escape {0}", dn));
        		}
        		String ava = dn.substring(startIndex, endIndex);
        		nameValues.addElement(ava);
        		switch (c) {
        		case '+':
        			startIndex = endIndex + 1;
        			break;
        		default:
        			rdnArray.addElement(nameValues);
        			startIndex = endIndex + 1;
        			// nameValues is left non-null only when the DN ends in '+' or ','; the check
        			// after the loop rejects that as an unterminated DN.
        			if(endIndex != dnLen){
                        nameValues = new Vector();
        			}else{
        				nameValues = null;
        			}
        			break;
        		}
        	}
        if(nameValues != null) {
                    throw new IllegalArgumentException(NLS.fmt("Improperly terminated DN: {0}", dn));
        }
    }

    /**
     * switch to establish the proper name.
     * It returns the RFC 2253 form of an input DN name.
     * The keywords are translated into OIDs. Throws IllegalArgumentException if
     * no such keyword.
     */    
    private static String getRFC2253CanonicalName(String dnString) {
        StringBuffer canonicalName = new StringBuffer();
        // An empty DN gives null; the caller then fails when reading its length.
        if (dnString.length() == 0) return null;
        
        int searchOffset = 0;
        // findChar returns the string length when no ',' is left, which ends the loop; the last
        // RDN is then added after the loop.
        for (int rdnEnd = findChar(dnString, searchOffset,','); 
        		rdnEnd < dnString.length(); 
        		rdnEnd = findChar(dnString, searchOffset,',')) {
            String rdnString = dnString.substring(searchOffset, rdnEnd);
            String str = getRDNRFC2253String(rdnString);
            canonicalName.append(str);
            canonicalName.append(',');
            searchOffset = rdnEnd + 1;
        }
        // Add last RDN
        String rdnString = dnString.substring(searchOffset);
        String str = getRDNRFC2253String(rdnString);
        canonicalName.append(str);
        return canonicalName.toString();
    }

    private static String getRDNRFC2253String(String rdnString) throws IllegalArgumentException {
        StringBuffer relname = new StringBuffer();
        Object[][] assertion = getAssertion(rdnString);
        
        // sort AVAs in the RDN
        sort(assertion, 0, assertion.length - 1);
        
        for (int i = 0; i < assertion.length; i++) {
            if (i > 0) {
                relname.append('+');
            }
            
            relname.append(getAVARFC2253CanonicalString(assertion[i]));
        }
        return relname.toString();
    }
    
    private static String getAVARFC2253CanonicalString(Object[] ava) {
        String oid = (String)ava[0];
        DerValue value = (DerValue)ava[1];

        StringBuffer typeAndValue = new StringBuffer(100);

        typeAndValue.append(AVAKeywordMap.getKeyword(oid));
        typeAndValue.append('=');
        // Attribute types given as a numeric OID, or values that are not DER strings, are written
        // as '#' and hex DER. For example, bytes 0x16 0x01 0x2a become "#16012a".
        if ((typeAndValue.charAt(0) >= '0' &&
             typeAndValue.charAt(0) <= '9') || !value.isDerString()) {
            // encode as hex using DER encoding
            byte[] data = null;
            data = value.toByteArray();
            typeAndValue.append('#');
            for (int j = 0; j < data.length; j++) {
                byte b = data[j];
                typeAndValue.append(Character.forDigit(0xF & (b >>> 4), 16));
                typeAndValue.append(Character.forDigit(0xF & b, 16));
            }
        } else {
            String valStr = null;
            // Not raw DER -- get the followable string value
            try {
                byte[] retVal = value.getDataBytes();
                valStr = new String (retVal, "UTF8");
            } catch (IOException ie) {

                throw new IllegalArgumentException(NLS.fmt("DER Value conversion: {0}", value));
            }
            String escapees = null;
            escapees = ",=<>;\"\\";
            char[] chars = valStr.toCharArray();
            StringBuffer buf = new StringBuffer(2 * valStr.length());
            
            // escape a leading #
            if (chars.length > 0 && chars[0] == '#') {
                buf.append('\\');
            }
            
            // skip leading/trailing whitespace
            int lead;
            for (lead = 0; 
                 lead < chars.length && Character.isWhitespace(chars[lead]);
                 lead++) 
                ;
            int trail;
            for (trail = chars.length - 1; 
                 trail >= 0 && Character.isWhitespace(chars[trail]);
                 trail--)
                ;
            
            
            boolean previousWhite = false;
            for (int i = lead; i <= trail; i++) {
                char c = chars[i];

                // Runs of inner whitespace collapse to their first character, and leading and
                // trailing whitespace is dropped, so "a  b " becomes "a b".
                if (Character.isWhitespace(c)) {
                    if (!previousWhite) {
                        previousWhite = true;
                        buf.append(c);
                    }   // else, we've seen preceding white; skip this white
                } else {
                    previousWhite = false;
                    if ((escapees.indexOf(c) >= 0)) {
                        buf.append('\\');
                    }
                    buf.append(c);
                }
            }
            typeAndValue.append(buf.toString());
        }


        String canon = typeAndValue.toString();
        // Lowercasing the whole string makes comparison case-insensitive for types, values and hex
        // digits.
        canon = canon.toLowerCase();
        
        return canon;
    }
    
    /**
     * Parses an RDN and constructs an array with all (type, String value) pairs,
     * where each type is a the default type Object from Avakeywords
     * @return 
     */
    private static Object[][] getAssertion(String name) throws IllegalArgumentException {
        Object[][] assertion;
        
        int searchOffset = 0;
        Vector avaVec = new Vector(3);
        for (int nextPlus = findChar(name,searchOffset,'+'); 
             nextPlus < name.length(); 
             nextPlus = findChar(name,searchOffset,'+')) {
            String avaString = name.substring(searchOffset,nextPlus);
            if (avaString.length() == 0) {
                throw new IllegalArgumentException(NLS.fmt("empty AVA in RDN \"{0}\"", name));
                
            }
            
            try {
                Object[] ava = getAVA(new StringReader(avaString));
                avaVec.addElement(ava);
            } catch (IOException e) {
                if (FWLog.LVL >= 1) FWLog.instance.error(0L,
                		NLS.fmt("Not correct AVA value: {0}", new String(avaString))
                		,e
                	);
            	
                throw new IllegalArgumentException(NLS.fmt("Not correct AVA value: {0}", new String(avaString)));
            }
            searchOffset = nextPlus + 1;
        }
        String avaString = name.substring(searchOffset);
        if (avaString.length() == 0) {
            throw new IllegalArgumentException(NLS.fmt("empty AVA in RDN \"{0}\"", name));
        }

        try {
            Object[] ava = getAVA(new StringReader(avaString));
            avaVec.addElement(ava);
        } catch (IOException e) {
            if (FWLog.LVL >= 1) FWLog.instance.error(0L
            		, NLS.fmt("Not correct AVA value: {0}", new String(avaString))
            		, e
            	);
            
        	throw new IllegalArgumentException(NLS.fmt("Not correct AVA value: {0}", new String(avaString)));
        }
        assertion = new Object[avaVec.size()][];
        avaVec.copyInto(assertion);
        return assertion;
    }
    
	/**
	 * This method looks from the offset start for the character specified. It
	 * looks for quotations. If inside quotations, it does not consider the
	 * character until the quotations have ended.
	 * 
	 * @param name
	 *            the given string to search
	 * @param startPos
	 *            the offset from which to start.
	 * @param findChar
	 *            the character to find.
	 * @return the index of the character, or the length of the string if not found
	 */
    private static int findChar (String name, int startPos, char findChar) {
        int len = name.length();
        boolean inQuote = false;
        
        int i;
        // Quotes toggle a state in which the target character is ignored; a backslash skips the
        // next character, so a trailing backslash makes i exceed len.
        for (i = startPos; i < len; i++) {
            char c = name.charAt(i);
            if (c == '"') {
                inQuote = !inQuote;
            } else if (c == '\\') {
            	// skip the escaped character
                i++;
            } else if (c == findChar && !inQuote) {
                break;
            }
        }
        if(i > len){
        	throw new IllegalArgumentException("Unterminated escape");
        }
        return i;
    }
    
    /**
     * Parses an AVA to construct pairs of type 
     * (AVA ( OID, DER Value )).
     * The type OID can contain only lower case keywords.
     * 
     * Return an array with two elements: OID type string and DerValue.
     */
    private static Object[] getAVA(StringReader in)
		throws IllegalArgumentException, IOException {
        Object[] result = new Object[2];
        StringBuffer temp = new StringBuffer();

        // Read until the '='
        for (;;) {
            int c;
            c = in.read();
            if (c == -1)
				throw new IllegalArgumentException("Incorrect AVA format");
            if (c == '=')
                break;
            temp.append((char)c);
        }
        
        result[0] = AVAKeywordMap.getOID(temp.toString());
        temp.setLength(0);
        
        // skip leading white space; peek for "#" character
        int c;
        // Leading spaces after '=' are skipped; an empty value then throws.
        for (;;) {
        	c = in.read();
        	if (c != ' ') {
        		break;
        	}
        }
        if (c == -1)
        	throw new IllegalArgumentException("Incorrect AVA format");
        
        // For alternate string, treat it literally.
        if (c == '#') {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte b = 0;
            int cNdx = 0;
            for (;;) {
                c = in.read();
                
                if ((c == -1) || (c == '+') || c == ',' || c == ' ') {
                    break;
                }
                int cVal = hexDigits.indexOf(Character.toUpperCase((char)c));
                if (cVal == -1) {
                    throw new IllegalArgumentException(NLS.fmt("AVA parse, invalid hex digit: {0}", String.valueOf((char)c)));
                }
                // convert char to byte every 2 hex digits
                if (cNdx % 2 == 1) {
                    b = (byte)((b * 16) + (byte)cVal);
                    baos.write(b);
                } else {
                    b = (byte)cVal;
                }
                cNdx++;
            }
            if (cNdx == 0) {
                throw new IllegalArgumentException("AVA parse, zero hex digits");

            }
            if (cNdx % 2 == 1) {
                throw new IllegalArgumentException("AVA parse, odd number of hex digits");
            }
            result[1] = new DerValue(baos.toByteArray());
            return result;
        }
            
        // attempt to handle leading
        // "
        boolean isPrintableString = true;
        boolean inQuote = false;

        for (;;) {
            if (c == '"') {
            	inQuote = !inQuote;
            } else {
            	if (c == '\\') {
                    c = in.read();
                    // catch dangling backslash
                    if (c == -1) {
                    	throw new IllegalArgumentException("Invalid trailing backslash");
                    }
                    
                } else {
                	// Outside quotes, an unescaped RFC 2253 special character is an error; inside
                	// quotes it is taken literally.
                	if ( !inQuote) {
                		if (",+\"\\<>;".indexOf((char)c) != -1) {
                			throw new IllegalArgumentException(NLS.fmt("Character {0} appears without escape", String.valueOf((char)c)));
                		}
                	}
                }
            }
            if (c != '"') { // don't include a quote in string
                isPrintableString &= DerValue.isPrintableStringChar((char) c);
                temp.append((char)c);
            }
            c = in.read();
            // reached the end 
            if ((c == -1) || (c == '+') || (c == ',' && !inQuote)) {
			    break;
            }
        }
        // trim leading/trailing whitespace
        String str = temp.toString().trim();
        // Tag 22 is used when every character is printable-string safe, otherwise tag 12 with
        // UTF-8; this choice affects the hex form and canonical comparison.
        result[1] = isPrintableString ?
        	new DerValue((byte) 22, "ASCII", str, DerValue.hasASCII) :
        	new DerValue((byte) 12, "UTF8", str, DerValue.hasUTF);
        return result;
    }
    

    
    /**
     * Sorts an array of AVAs using quicksort.
     */
    private static void sort(Object[] array, int lo0, int hi0)
    {
    	int lo = lo0;
    	int hi = hi0;
    	
        // nothing to sort
        if (lo0 >= hi0) {
            return;
        }

        // Hoare-style quicksort on the middle element; equal AVAs may be reordered, but they give
        // the same canonical text, so the joined output does not change.
        Object mid = array[(lo + hi) / 2];

    	/***
    	* partition
    	*/
    	while (lo <= hi)
    	{
    		/***
    		* find the first element that is greater than or equal to
    		* the partition element starting from the left Index.
    		*/
    		while (lo < hi0 && compare(array[lo],mid) < 0 )
    			++lo;
    		/***
    		* find an element that is smaller than or equal to
    		* the partition element starting from the right Index.
    		*/
    		while (lo0 < hi && compare(array[hi],mid) > 0 )
    		--hi; 
    		if (lo <= hi)
    		{
    			Object temp = array[lo];
    			array[lo] = array[hi];
    			array[hi] = temp;
    			++lo;
    			--hi;
    		}
    	}
    	if (lo0 < hi)
    		sort(array, lo0, hi);
    	if (lo < hi0)
    		sort(array, lo, hi0);
    }

    /**
     * Compares two OID AVAs.
     * Returns neg/0/pos as o1 is before/same/after o2.
     */
    private static int compare(Object obj1, Object obj2) {
    	Object[] o1 = (Object[]) obj1;
    	Object[] o2 = (Object[]) obj2;

    	// comparing in canonical form
    	return DNChainMatching.getAVARFC2253CanonicalString(o1).compareTo(getAVARFC2253CanonicalString(o2));
    }
    
	/**
	 * Returns the OID for a keyword
	 */
	public static String getOID(String keyword) throws IllegalArgumentException {
		return AVAKeywordMap.getOID(keyword);
	}
}
