package com.zalnoren.mbs.impl.framework.module.certmanager;

import com.zalnoren.mbs.impl.framework.Debug;
import com.zalnoren.mbs.impl.framework.Framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 * Checks if distinguished name chain matches distinguished name chain pattern.
 *
 * Distinguished name chain has the following form:
 * 
 * &lt;DN_CHAIN&gt;  ::= &lt;DN_CHAIN&gt;;&lt;DN&gt | &lt;DN&gt;
 *
 * Distinguish name is string representation of object name as it is defined in LDAP V2 standard.
 *
    * PKIX	OID		Keyword Attribute Type	Ref
    * EmailAddress 1.2.840.113549.1.9.1 E 1642
    * UserID 0.9.2342.19200300.100.1.1 UID 1274
    * Country 2.5.4.6 C 2256
    * Organization 2.5.4.10 O 2256
    * OrganizationalUnit 2.5.4.11 OU 2256
    * DistinguishedName 2.5.4.12 T 2519
    * Title 2.5.4.12 T 4519
    * CommonName 2.5.4.3 CN 2256
    * Surname 2.5.4.4 SURNAME 2256
    * SerialNumber 2.5.4.5 SERIALNUMBER 2256
    * Street 2.5.4.9 STREET 2256
    * LocalityName 2.5.4.7 L 2256
    * StateName 2.5.4.8 ST 2256
    * Name 2.5.4.41	NAME	4519
    * Surname 2.5.4.4 SURNAME 4519
    * GivenName 2.5.4.42	G	4519
    * Initials 2.5.4.43	I	4519
    * GenerationQualifier 2.5.4.44 GENERATION 4519
    * DNQualifier 2.5.4.46 DN 4519
 *     
 *
    * DN           ::= RDNSeq
    * RDNSeq       ::= RDN | RDN, RDNSeq
    * RDN          ::= NameValuePair| NameValuePair + RDN
    * NameValuePair::= Keyword=Value | Keyword=*
    * Keyword      ::= OID | Keyword_Str
    * Value        ::= BER_encoding | String_Value
    * String_Value ::= String_Value_Char | "String_Value_Char" | SP
    * String_Value_Char ::= \ EscapeSeq_Char | AlpaNum_Str | Special_Str
 *
    * The String_Value may be string without special characters: ',', '+', '"', '\',
    * '<', '>', ';'. All this characters should be escaped with '\'. For convenience,
    * string may be enclosed in quotes, in which all adjacent spaces should be quoted
    * or escaped.
    * 
    * The '*'wild-card may be specified instead of the Value part of NameValuePair. 
    * It means that the String may contains any value on the place marked with '*'
    * for example:
    * <BR> O=*,CN=*,OU=*,C=*,ST=*
    * <BR> O=*,OU=*,C=*,ST=*
    * <BR> O=*,CN=*,OU=*,C=*
    * <BR> CN=*,OU=*
    * <BR> CN=*,OU=*,C=*
    * 
    * The '*'wild-card may be specified instead of the first RDN of a DN. It means that the DN may
    * contains any number of any RDN on the place marked with wild-card. 
    * for example:
    * <BR> *,C=*,ST=*
    * <BR> *,CN=*
    * <BR> *,O=*,OU=*
    * 
    * The '*' and '-' wild-cards may also be specified instead of a whole DN of the chain.
    * They mean that the DN chain may contain any number of DNs on the place marked
    * with the wild-card. For example the pattern:
    * <BR> C=*;-<BR>
    * would match all DN chains whose first DN consists of a C= attribute.
 */

public final class DNChainMatching {

    /**
     * These characters must be escaped or quoted inside an AVA value in getAVA.
     */
    private static final String specialChars2253 = ",+\"\\<>;";

    private static final String hexDigits = "0123456789ABCDEF";
    
    /**
     * Compares a distinguished name chain with a distinguished name chain
     * pattern.
     * 
     * @param dnChain 
     *            the distinguished name chain array.
     * @param dnChainPattern 
     *            the distinguished name chain pattern.
     * @return Boolean
     *            true - if matching is successful, otherwise false.
     */
    public static boolean match(Vector dnChain, String dnChainPattern) {
        Vector vDNChainPattern = null;
        try {
            // The pattern is parsed again on every call. Any Throwable, including a null pattern,
            // is turned into a false result and is not thrown to the caller.
            vDNChainPattern = getCanonicalDNChain(dnChainPattern);
        } catch(Throwable t) {
            if (Debug.certManager | Debug.errorlevel) {
                if (!(t instanceof IllegalArgumentException)) {
                    Debug.printDebug(2560, 701, null);
                }
                Debug.dumpln(t.getMessage() + ": " + dnChainPattern);
                Debug.printDebugTrace(t);
            }
            return false;
        }
        try {
            // Failures during matching are caught here as well, so a pattern that parses but has
            // an unexpected element shape gives false instead of an exception.
            return dnChainMatch(dnChain, 0, vDNChainPattern, 0, false, false, -1, -1, -1, -1);
        } catch (Throwable e) {
            if (Debug.certManager | Debug.errorlevel) {
                if (!(e instanceof IllegalArgumentException)) {
                    Debug.printDebug(2560, 701, null);
                }
                Debug.dumpln( "Not correct dn pattern [" + dnChainPattern + "] " + e.getMessage());
                Debug.printDebugTrace(e);
            }
        }
        return false;
    }
    
    /**
     * Matches distinguished name chains to distinguished name chain pattern.
     * 
     * @param dnChains 
     *            the distinguished name chains array.
     * @param dnChainPattern 
     *            the distinguished name chain pattern.
     * @return Boolean
     *            true - indicates that some of the distinguished name chains match,
     *            otherwise false.
     */
    public static boolean matchDNChainToString(Vector[] dnChains, String dnChainPattern) {
    	if (dnChains != null) {
    		for (int i = 0; i < dnChains.length; i++) {
    			Vector dnChain = dnChains[i];
    			if (match(dnChain, dnChainPattern)) {
    				return true;
    			}
    		}	
    	}
        // After every real chain has failed, an empty chain is tried too. A pattern made only of
        // "*" and "-" entries matches an empty chain, so it succeeds even when dnChains is null or
        // empty. A pattern holding any real DN fails against an empty chain.
        return match(null, dnChainPattern);   
    }
    
    /**
     * Compares an array of DN chains with a DN chain pattern.
     * 
     * @param dnChains 
     *            the distinguished name chains array.
     * @param pattern 
     *            the canonical distinguished name chain pattern.
     * @return boolean 
     *            true - if some of the chains match the pattern, otherwise false.
     */
    public static boolean matchDNChain(Vector[] dnChains, Vector pattern) {
    	if (dnChains != null) {
        	for (int i = 0; i < dnChains.length; i++) {
        		try {
        			// The pattern must already be in the shape getCanonicalDNChain returns. An
        			// exception on one chain is logged and the loop goes on to the next chain.
        			// Unlike matchDNChainToString, no empty chain is tried, so a null or empty
        			// array always gives false.
        			if (dnChainMatch(dnChains[i], 0, pattern, 0, false, false, -1, -1, -1, -1)) {
        				return true;
        			}
        		} catch (Throwable e) {
        			if (Debug.certManager | Debug.errorlevel) {
        				if (!(e instanceof IllegalArgumentException)) {
        					Debug.printDebug(2560, 701, null);
        				}
        				Debug.dumpln( "Not correct dn pattern [" + pattern + "] " + e.getMessage());
        				Debug.printDebugTrace(e);
        			}
        		}
        	}
    	}
        return false;  
    }
    
    
    
    /**
     * Creates string array containing DN chains' representation from 2-dimentional 
     * array.
     * 
     * @param certsArray 
     *            2-dimentional array containing DN chains.
     * @return String[] 
     *            formatted array of a DN chains. 
     *            
     * @see #match(Vector, String)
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
            // Add all but the last DN in the current DN chain.
            int limit = dnChain.length - 1;
            // DNs are joined with ';'. Example: {"cn=a", "o=b"} gives "cn=a;o=b", and an empty
            // inner array gives "".
            for (int j = 0; j < limit; j++) {
                nextChain.append(dnChain[j]);
                nextChain.append(';');
            }
            // add last DN to the chain.
            if (dnChain.length > 0) {
                nextChain.append(dnChain[dnChain.length - 1]);
            }
            result[i] = nextChain.toString();
        }
        return result;
    }

	/**
	 * Should distinguished names be matched regardless of
	 * the order of their RDNs.
	 */
	static boolean ignoreDNOrder =  Framework.getBoolean("mbs.certificates.ignoreDNOrder"); 
    
    /**
     * Compares whether two distinguished names are equal.
     * 
     * @param dn
     *            the distinguished name form candidate chain.
     * @param dnPattern
     *            the distinguished name from dn pattern chain.
     * @return boolean
     *           true - if dn is equal to the dn pattern, otherwise -false.
     */
    private static boolean dnmatch(Vector dn, Vector dnPattern) {
        //Start comparator index = 0
        int patStart = 0;
        // Number of elements in pattern. 
        int patLen = dnPattern.size();
        
        int dnLen = dn.size(); // Number of elements in candidate DN.
        if (patLen == 0) {
            // for safety.
            return false;
        }
        // The pattern has asterix.
        boolean asterix = false;
        // A leading "*" lets any number of extra RDNs come before the rest of the pattern. So the
        // DN needs at least patLen - 1 RDNs. Without it, the RDN counts must be equal.
        if (dnPattern.elementAt(0).equals("*")) {
            patStart = 1;
            asterix = true;
            if (dnLen < patLen - 1) {
                return false;
            }
        } else {
            if (dnLen != patLen) {
                return false;
            }
        }
        int[] matchedPats = null;
        int matchedCount = 0;
        // ignoreDNOrder is read once, when the class is initialised. In that mode each pattern RDN
        // may be used at most once, and matchedPats records the indexes already used.
        if(ignoreDNOrder) {
        	matchedPats = new int[patLen];
        }
        rdnLoop:for (int i = 0; i < dnLen; i++) {
            // Trying to match next identifier in DN.
            Vector rdn = (Vector)dn.elementAt(i);
            if(ignoreDNOrder) {
            	patLoop:for (int j = patStart; j < patLen; j++) {
            		
            		// Skip pattern RDNs that already matched an earlier RDN of the DN.
            		for (int k = 0; k < matchedCount; k++) {
            			if(matchedPats[k] == j){
            				//the pattern is already matched once
            				//try another one
            				continue patLoop;//this continues j++ !
            			}
            		}
	            		
	            	Vector rdnPat = (Vector)dnPattern.elementAt(j);
	            	if (rdnmatch(rdn, rdnPat)) {
	            		//remember the matched pattern
	            		matchedPats[matchedCount] = j;
	            		matchedCount++;
	            		continue rdnLoop;
	            	} 
            	}
            	// An RDN that matches nothing is absorbed by the leading "*" only while enough
            	// RDNs remain for the unmatched pattern entries. Example: pattern [*, a, b] and DN
            	// [x, a, b]. At i=0, 3 - 0 >= 3 - 0, so x is skipped, and a and b then match.
            	if(asterix && (dnLen - i >= patLen - matchedCount)) {
            		continue;
            	} else {
            		return false;
            	}
            	
            } else {
            	Vector rdnPat = (Vector)dnPattern.elementAt(patStart);
            	if (rdnmatch(rdn, rdnPat)) {
            		patStart++; // Compares next.
            	} else {
            		/*
            		 * If not matched and not asterix or not enough elements in DN 
            		 * to match pattern return false.
            		 */
	            	if (! asterix) {
	            		return false;
	            	}
	            	/*
					* The pattern contains asterix. Matched part of pattern starts
					* with 1.
					*/
	            	patStart = 1;
	            	// In ordered mode a mismatch restarts the pattern at its first real RDN. At
	            	// least patLen RDNs must then remain in the DN.
	            	if (dnLen - i < patLen) {
	            		// If there is not enough elements in DN to match a pattern.
	            		return false;
	            	}
            	}
            }
        }
        return true;
    }

    /**
     * Compares a <code>Vector</code> of rdns with another <CODE>Vector</code>
     * of patterns. The order of the patterns may be any.
     * If this returns true all elements in the <code>Vector</code> paremeters are equals.
     * The rdnSet is processed from the end, the patterns are searched from the end.
     * The pattern matching may be <em>preprocessed</em> with <code>getRFC2253CanonicalName</code>
     * and may use the wild-card value <code>*</code>.
     * @param rdnSet a <code>Vector</code> with <code>String</code> elements being the rfc2253 string representation of the rdn 
     * @param patSet a <code>Vector</code> with <code>String</code> elements being the pattern for an
     * 		  rfc2253 string representation of the rdn
     * @return <code>true</code> if te number and the elements in the vectors matches as <code>String</code> instances.
     * @see #getRFC2253CanonicalName
     */
  private static final boolean rdnmatch(Vector rdnSet, Vector patSet)
  {
     // The pattern set is cloned because the recursive overload removes each matched entry from
     // it.
     return rdnmatch(0, rdnSet, (Vector)patSet.clone());
  }
    
    /**
     * Compares the not yet matched rdns with the remaining patterns, removing
     * each matched pattern from <code>patSet</code>.
     * 
     * @param rdnSetStart an integer containing the number of already matched elements
     * @param rdnSet a <CODE>Vector</code> with <CODE>String</code> elements being the rfc2253 string representation of the rdn 
     * @param patSet a <CODE>Vector</code> with <CODE>String</code> elements being the pattern for an
     * 		  rfc2253 string representation of the rdn
     * @return <CODE>true</code> if te number and the elements in the vectors matches as <CODE>String</code> instances.
     * @see #getRFC2253CanonicalName
     */
   private static final boolean rdnmatch(int rdnSetStart, Vector rdnSet, Vector patSet) {
     int size = rdnSet.size()-rdnSetStart;
     if (size != patSet.size())
        return false;
     // Both sets are used up at the same time, so every AVA found its own pattern.
     if (size==0)  // All elements are matched.
        return true;
     size--;
     String current = (String)rdnSet.elementAt(size);
     // Each RDN is taken from the end and exact matches are tried first. This keeps a wildcard
     // pattern from being used up by a value that an exact pattern entry would match. A match is
     // never undone.
     for (int i = size ; i >= 0; i--)
        if (rdnmatchSingle(current, (String)patSet.elementAt(i), false)) {
            patSet.removeElementAt(i);
            rdnSetStart++;
            return rdnmatch(rdnSetStart, rdnSet, patSet);
        }
     
     // Searches and matches wild-card pattern.
     for (int i = Math.min(size, patSet.size()-1) ; i >= 0; i--) {
         if (rdnmatchSingle(current, (String)patSet.elementAt(i), true)) {
             patSet.removeElementAt(i);
             rdnSetStart++;
             return rdnmatch(rdnSetStart, rdnSet, patSet);
         }
     }
     return false; 
   }
   
   
   /**
     * This private method compares two <CODE>string</code> rdn elements
     * @param rdn, a <CODE>String</code> containing the rfc2253 string representation of the rdn
     * @param pat, a <CODE>String</code> containing the pattern for an
     * 		  rfc2253 string representation of the rdn. The pattern may contain the 
     * 		  wild-card value <code>*</code>, also in its hex encoded form.<br>
     *        The <code>'*'</code> value matches everything.
     * @param star whether a wild-card value of the pattern is allowed to match
     * @return <CODE>true</code> if the rdn element and the pattern element matches as <CODE>String</code> instances.
     * @see #getRFC2253CanonicalName
     */
   private static final boolean rdnmatchSingle(String rdn, String pat, boolean star)
   {
       int rdnEnd = rdn.indexOf('=');
       int patEnd = pat.indexOf('=');
       // The attribute types must be textually identical. Canonicalisation has already lowercased
       // both sides, so this comparison is case-sensitive only in form.
       if (rdnEnd != patEnd || !rdn.regionMatches(0, pat, 0, rdnEnd))
         return false;
       int len = pat.length()-patEnd;
       // The values must be equal as a whole, not only share a prefix.
       boolean equal = rdn.length() - rdnEnd == len && rdn.regionMatches(rdnEnd, pat, patEnd, len);
       if (!star && !equal) 
           return false;
       // When star is set, the value part of the pattern may also be one of these two literals,
       // and then any value of the same type matches.
       if (star && !equal &&
    		   star && !pat.regionMatches(patEnd, "=*", 0, len) &&
    		   star && !pat.regionMatches(patEnd, "=#16012a", 0, len)) {
    	   return false; 
       }
       
       return true;
    }

    /**
     * Performs deep compare of the distinguished name chain with
     * distinguished name chain pattern.
     * 
     * @param dnChain 
     *            the distinguished name chain array.
     * @param dnChainIndex 
     *            the starting index for comparison.
     * @param dnChainPattern 
     *             the distinguished name chain pattern array.
     * @param dnChainPatternIndex 
     *             the starting index for comparison in distinguished name pattern.
     * @param asterix 
     *             indicates whether current pattern may match any number of DNs 
     *             on current place.
     * @param minus 
     *             indicates whether current pattern may match any number of 
     *             elements in chain to a suffix.
     * @param lastDNUnusedAst 
     *             points to new index in DNChain if current asterix doesn't match.
     * @param lastPatUnusedAst 
     *             points to new index in pattern if current asterix doesn't match.
     * @param lastDNMinus 
     *             index in DNChain where the last minus started matching.
     * @param lastPatternMinus 
     *             index of the last minus in pattern.
     * 
     * @return boolean 
     *             true - if matching is successful, otherwise - false.
     */
    private static boolean dnChainMatch(Vector dnChain, int dnChainIndex, 
            Vector dnChainPattern, int dnChainPatternIndex, boolean asterix, 
            boolean minus, int lastDNUnusedAst, int lastPatUnusedAst,
            int lastDNMinus, int lastPatternMinus) throws IllegalArgumentException {

        // It is possible to get null vector.
        int dnChainSize = dnChain == null ? 0 : dnChain.size();  
                     
        // Rightmost box in pattern is reached.
        if (dnChainPatternIndex == dnChainPattern.size()) {  
            if (dnChainSize == dnChainIndex) {
                return true;
            }
            if (minus) {
            	return true;
            }
            // A pending "*" at the end of the pattern may leave at most one DN of the chain
            // unmatched.
            if (asterix) {
                // Compares whether difference between 2 indexes
                // is equal to 1. Actually for certificate chain
                // without issuer.
                if (dnChainSize - dnChainIndex <= 1) {
                	return true;
                } else {
                    // Backtrack: let the earlier "*" absorb one more DN, then resume with the
                    // pattern entry that follows it.
                    if (lastDNUnusedAst != -1) {
                        // Shift index in DN chain.
                        lastDNUnusedAst++;
                        // Call myself recursively.
                        return dnChainMatch(dnChain, lastDNUnusedAst, dnChainPattern, 
                        		lastPatUnusedAst + 1, false, false, -1, -1, lastDNMinus, lastPatternMinus);
                    } else {
                    	return false;
                    }
                }
            } else {
            	// The pattern ran out with DNs left over and no wildcard active. Retry from the
            	// last "-", letting it absorb one more DN than before.
            	if(lastDNMinus != -1) {//and !minus
            		lastDNMinus++;
            		return dnChainMatch(dnChain, lastDNMinus, dnChainPattern, 
            				lastPatternMinus + 1, false, true, -1, -1, lastDNMinus, lastPatternMinus);
            	} else if (lastDNUnusedAst != -1) {
                    // Shift index in DN chain.
                    lastDNUnusedAst++;
                    // Call asterix method - we've asterix.
                    return dnChainMatch(dnChain, lastDNUnusedAst, dnChainPattern, 
                            lastPatUnusedAst + 1, true, false, -1, -1, -1, -1);
                } else {
                    return false;
                }
            }
        }
        // Each pattern entry is either the String "*" or "-", or a Vector of RDNs as built by
        // getCanonicalDNChain.
        Object dnPattern = dnChainPattern.elementAt(dnChainPatternIndex);
        // Checks whether current pattern index is leaf.
        if (dnPattern instanceof String) {
            // Get current pattern as string.
            if (dnPattern.equals("*")) {
                if (asterix) { // * => *
                    // Two stars in a row. First try with the newer "*" as the backtrack point. If
                    // that fails, fall back to the older recorded point.
                    boolean res = dnChainMatch(dnChain, dnChainIndex, dnChainPattern, 
                            dnChainPatternIndex + 1, true, minus, dnChainIndex, dnChainPatternIndex, lastDNMinus, lastPatternMinus);
                    if (res) {
                        return true;
                    } else {
                        if (lastDNUnusedAst != -1) {
                            res = dnChainMatch(dnChain, lastDNUnusedAst + 1, dnChainPattern, 
                                    lastPatUnusedAst + 1, true, minus, -1, -1, lastDNMinus, lastPatternMinus);
                            return res;
                        } else {
                            return false;  // * => * (***)x, x != *
                        }
                    }
                } else {
	                // A "*" directly after an active "-" records nothing, because the "-" already
	                // absorbs any number of DNs.
	                if(!minus) {
		                asterix = !minus; 
		                lastPatUnusedAst = dnChainPatternIndex; 
		                lastDNUnusedAst = dnChainIndex;
	                }
                }
            } else if(dnPattern.equals("-")) {//pattern contain "-"
            	// A "-" drops any pending "*" backtrack point. Later failures restart from this
            	// "-" and not from an earlier "*".
            	minus = true;
            	asterix = false;
            	lastPatternMinus = dnChainPatternIndex;
            	lastDNMinus = dnChainIndex;
            	lastPatUnusedAst = -1; 
            	lastDNUnusedAst = -1;
            } else {
            	throw new IllegalArgumentException(
            			"Expected wild-card or minus in the DN pattern: " + dnPattern);
            }
            // Wildcard entries consume no DN. They only change the state passed to the next
            // pattern entry.
            return dnChainMatch(dnChain, dnChainIndex, dnChainPattern, 
                    dnChainPatternIndex + 1, asterix, minus, 
                    lastDNUnusedAst, lastPatUnusedAst, lastDNMinus, lastPatternMinus);
        } else if (dnPattern instanceof Vector) {
            // Get current pattern as vector.
            if (dnChainSize == dnChainIndex) {  
                return false;
            }
            
            if(dnmatch((Vector)dnChain.elementAt(dnChainIndex), (Vector)dnPattern)) {  // equal
                // These are the outer "*" backtrack points. If the rest of the match fails,
                // matching resumes one DN after the point where that "*" started.
                int savedDNUnusedAst = lastDNUnusedAst;
                int savedPatUnusedAst = lastPatUnusedAst;
                if (asterix) {  // (*,x) = x  
                    // Indicates that asterix matched the element in chain.
                    lastDNUnusedAst = dnChainIndex;
                    lastPatUnusedAst = dnChainPatternIndex; 
                }
                minus = false;
                // On a match both indexes advance and the "*" state is cleared. Only the "-"
                // fallback is passed down.
                boolean res = dnChainMatch(dnChain, dnChainIndex + 1, dnChainPattern, 
                        dnChainPatternIndex + 1, false, minus, -1, -1, lastDNMinus, lastPatternMinus);
                if (res) {
                    return true;
                } else {
                    if (savedDNUnusedAst != -1) {
                        res = dnChainMatch(dnChain, savedDNUnusedAst + 1, dnChainPattern, 
                                savedPatUnusedAst + 1, false, minus, -1, -1, lastDNMinus, lastPatternMinus);
                        return res;
                    } else {
                        return false; 
                    }
                }
            } else {
                // On a mismatch, an active "-" or "*" absorbs this DN, and the same pattern entry
                // is then tried against the next DN.
                if (minus)
                	return 
                			dnChainMatch(dnChain, dnChainIndex+1, dnChainPattern, 
                					dnChainPatternIndex, false, true, -1, -1, lastDNMinus, lastPatternMinus);
                 else if (asterix)
                	return 
                			dnChainMatch(dnChain, dnChainIndex+1, dnChainPattern, 
                					dnChainPatternIndex, false, false, lastDNUnusedAst, lastPatUnusedAst, lastDNMinus, lastPatternMinus);
                else if (lastPatternMinus != -1)
                	return 
                			dnChainMatch(dnChain, lastDNMinus + 1, dnChainPattern, 
                					lastPatternMinus + 1, false, true, -1, -1, lastDNMinus + 1, lastPatternMinus);
                else if (lastDNUnusedAst != -1)
                	return 
                			dnChainMatch(dnChain, lastDNUnusedAst + 1, dnChainPattern, 
                					lastPatUnusedAst, false, false, -1, -1, -1, -1);
                // No wildcard is left that could absorb the unmatched DN.
                return false;
                
            }
        } else {
            throw new IllegalArgumentException("Expected String or Vector in DN Pattern");
        }
    }
    
    /**
     * Create an RFC2253 <code>Vector</code> certificate chain or pattern representation from RFC1779/RFC2253 string.
     * Parsing of the string is performed according to RFC2253
     * The returned vector will contain elements either a <code>String</code>
     * or a <code>Vector</code>. A <code>String</code> will be one of the following characters:<br>
     *  &nbsp;&nbsp; <code>*,-</code><br>
     * and the <code>Vector</code> will contain the RDNs of the DN in canonical form.<br>
     * <br>
     * An example of a valid wildcard certificate chain pattern is: <br>
     * &nbsp;&nbsp; <code>C=US+OU=Java Software,cn=*;*;-</code>.
     * <br>Here the attribute types (cn) needs not being an OID code in the list.
     * <br> They could also be on the form 2.5.4.6 for the <code>Country</code>tag.
     * @param dnChain the RFC2253/1779 string representation of the certificate chain or pattern
     * @return a <code>Vector</code> containing the RFC2253 representation of the certificate chain or pattern
     * @exception IllegalArgumentException if the <code>EscapeSeq_Char</code> is unterminated 
     *            or the chain is empty or malformed
     */
    public static Vector getCanonicalDNChain(String dnChain) throws IllegalArgumentException {
        // Search for distinquished names.
        Vector dnSet = new Vector();
        int startIndex = 0;
        int endIndex ; 
        int dnChainLen = dnChain.length();
        // Skip leading spaces.
        startIndex = skipSpaces(dnChain, startIndex, dnChainLen);
        while (startIndex < dnChainLen) {
            endIndex = startIndex;
            boolean inQuotes = false;
            scan: while (endIndex < dnChainLen) { // Scans the String
                char c = dnChain.charAt(endIndex);
                switch (c) {
                // Separators inside double quotes do not end a DN.
                case'\"':   
                    // A quote may be quoted inside a quoted section.
                    inQuotes = !inQuotes;
                    break;
                // A backslash protects the next character. A trailing backslash pushes endIndex
                // past the end, which the check below reports.
                case '\\':   
                    // Skips next character - note that getAVA checks next char too.
                    endIndex++;
                    break;
                case ';': 
                    /*
                     * ';' occurs without escaping '\' and not inside quoted string:
                     * the current DN ends here.
                     */
                    if (!inQuotes) {
                        break scan;
                    }
                    break;
                default:
                }
                endIndex++;
            }
            
            if (endIndex > dnChainLen) { // Compares limits.
                throw new IllegalArgumentException("Unterminated escape");
            }
            String entry = dnChain.substring(startIndex, 
                    endIndex).trim();   // Removes leading and trailing spaces.
            dnSet.addElement(entry);
            startIndex = ++endIndex; // Skips the ';' character.
            // Skips following spaces.
            startIndex = skipSpaces(dnChain, startIndex, dnChainLen);
        }
        for(int i = 0; i < dnSet.size(); i++) {
            String dn = (String)dnSet.elementAt(i);
             // An empty entry comes from two separators with only spaces between them, for example
             // "a;;b". A trailing ';' adds no entry.
             if(dn.length() == 0) {
                throw new IllegalArgumentException("Invalid prefix");
            }
            // "*" and "-" stay as plain Strings. Every other entry is replaced by a Vector of
            // RDNs.
            if(dn.equals("*") || dn.equals("-")) {
                continue;
            }
            Vector rdns = new Vector();
            // "*," as a DN prefix becomes a "*" element at the front of the RDN vector, for
            // dnmatch. Because of the length-1 check above, charAt(1) is in range here.
            if(dn.charAt(0) == '*') {
                if(dn.charAt(1) != ',') {
                    throw new IllegalArgumentException("Invalid wildcard prefix");
                }
                rdns.addElement("*");
                dn = getRFC2253CanonicalName(dn.substring(2));
            } else {
                dn = getRFC2253CanonicalName(dn);
            }
            getRDNArray(dn, rdns);
            dnSet.setElementAt(rdns, i);
        }
        // Input that is empty or all spaces produces no entries.
        if(dnSet.size() == 0) {
            throw new IllegalArgumentException("empty DN chain");
        }
        return dnSet;
    }
    
    /**
     * Create an RFC2253 <code>Vector</code> certificate chain or pattern representation from RFC1777 string array.
     * <br>The returned vector will contain elements either a <code>String</code>
     * or a <code>Vector</code>. A <code>String</code> will be either
     * 
     * &nbsp;&nbsp; <code>*,-</code><br>
     * and the <code>Vector</code> will contain the RDNs of the DN in canonical form, for example of<br>
     * &nbsp;&nbsp; <code>cn=foobar + uid=joe, c=US</code>.
     * <br>Here the attribute types (cn) needs not being an OID code in the lsit.
     * <br> They could also be on the form 2.5.4.6 for the <code>Country</code>tag.
     * The elements of the array are replaced by their canonical form.
     * @param dnChain the RFC1779 string array representation of the certificate chain or pattern
     * @return a <code>Vector</code> of <code>Vector</code> containing the 
     *         RFC2253 representation of the certificate chain or pattern
     * @exception IllegalArgumentException if the <code>EscapeSeq_Char</code> is unterminated 
     *            or the chain is empty or malformed
     */
    public static Vector getCanonicalDNchain(String[] dnChain) throws IllegalArgumentException {
        // This overload neither trims nor splits on ';'. Each array element must be one DN, "*" or
        // "-".
        if(dnChain.length == 0) {
            throw new IllegalArgumentException("empty DN chain");
        }
        Vector dnSet = new Vector(dnChain.length);
        for(int i = 0; i < dnChain.length; i++) {
            if(dnChain[i].length() == 0) {
                throw new IllegalArgumentException("Invalid prefix");
            }
            if(dnChain[i].equals("*") || dnChain[i].equals("-")) {
                dnSet.addElement(dnChain[i]);
                continue;
            }
            Vector rdns = new Vector();
            if(dnChain[i].charAt(0) == '*') {
                if(dnChain[i].charAt(1) != ',') {
                    throw new IllegalArgumentException("Invalid wildcard prefix");
                }
                rdns.addElement("*");
                // The caller's array is overwritten with the canonical form of each DN.
                dnChain[i] = getRFC2253CanonicalName(dnChain[i].substring(2));
            } else {
                dnChain[i] = getRFC2253CanonicalName(dnChain[i]);
            }
            getRDNArray(dnChain[i], rdns);
            dnSet.addElement(rdns);
        }
        return dnSet;
    }
    
    /**
     * Increases current index to skip space characters.
     * 
     * @param dnChain 
     *            the distinguished name chain.
     * @param startIndex
     *            the current index in chain.
     * @param len
     *            the length of the chain.
     * @return int 
     *              the new index in distinguished chain. 
     */
    private static int skipSpaces(String dnChain, int startIndex, int len) {
        // Only the space character is skipped; tabs are not.
        while (startIndex < len) {
            if (dnChain.charAt(startIndex) == ' ') {
                startIndex++;
            } else {
                break;
            }
        }
        return startIndex;
    }

    /**
     * Returns the vector of RDN elements contained in a distinguished name.
     * 
     * @param dn 
     *             the distinguished name in RFC1779 String format.
     * @param rdnArray 
     *             the vector to contain RDN elements.
     * @exception IllegalArgumentException 
     *             thrown when an escape is unterminated or the DN is improperly terminated.
     */
    private static void getRDNArray(String dn, Vector rdnArray) throws IllegalArgumentException {
        int startIndex = 0;
        int endIndex ; 
        int dnLen = dn.length();
        char c = 0;
        // Contains the nameValue pairs for a single RDN.
        Vector nameValues = new Vector();
        // Compares:  startIndex >= dnLen or scans dnLen string.
        while (startIndex < dnLen) { // Parse for names and values
            // This splits the canonical string on every unescaped ',' and '+'. Canonical values
            // have their special characters escaped, so no quote tracking is needed. Example:
            // "cn=a+uid=b,c=us" gives [[cn=a, uid=b], [c=us]].
            for (endIndex = startIndex; endIndex < dnLen; endIndex++) { 
                // Find separator, watching for escape.
                c = dn.charAt(endIndex);
                if (c == ',' || c == '+') {
                    break;
                }
                if (c == '\\') { // Escape check
                    endIndex++;
                }
            }
            if (endIndex > dnLen) {   // Compares limits.
                throw new IllegalArgumentException("Unterminated escape " + dn);
            }
            // Adds the tokens to a vector of RDNs.
            nameValues.addElement(dn.substring(startIndex, endIndex));
            // A '+' keeps adding AVAs to the current RDN. Any other end closes it.
            if (c != '+') { // Indicates last token of the RDN.
                rdnArray.addElement(nameValues);
                if (endIndex != dnLen) {
                    nameValues = new Vector();
                } else {
                    // null marks a DN that ended cleanly on its last token. A separator at the
                    // very end, or an empty dn, leaves a non-null vector and is rejected below.
                    nameValues = null;
                }
            }
            startIndex = endIndex + 1;
        }
        if (nameValues != null) {
            // The distinguished name ends with a separator.
            throw new IllegalArgumentException("Improperly terminated DN: " + dn);
        }
    }
    
    /**
     * @param dnString the original DN string to canonicalize
     * @return the rfc2253 string representation of the X.500 DN.
     * @see #getRDNRFC2253String
     */
	private static String getRFC2253CanonicalName(String dnString) 
	{
		String rdnString;
		StringBuffer canonicalName = new StringBuffer();
		// An empty DN gives null and not an empty string.
		if(dnString.length()==0)
			return null;
		
	    int searchOffset = 0;
	    // RDNs are split only on ',' that is neither escaped nor quoted. findChar returns the
	    // string length when none is left.
	    int rdnEnd = findChar(dnString, searchOffset, ',');
		
	    while(rdnEnd < dnString.length())
	    {
	        rdnString = dnString.substring(searchOffset, rdnEnd); 
	        String str = getRDNRFC2253String(rdnString);
	        canonicalName.append(str);
	        canonicalName.append(',');
	        searchOffset = rdnEnd+1;
	        rdnEnd = findChar(dnString, searchOffset, ',');
	    }
	    // Last RDN String.
	    rdnString = dnString.substring(searchOffset);
	    String str = getRDNRFC2253String(rdnString);
	    canonicalName.append(str);
	   return canonicalName.toString();
	}
	
	    /**
     * Get the RFC2253 <code>string</code> representation of the RDN
     */
    private static String getRDNRFC2253String(String rdnString) throws IllegalArgumentException {
        StringBuffer relname = new StringBuffer();
        // Parse an assertion.
        Object[][] assertion = getAssertion(rdnString);
        // Sort the assertion by the canonical strings of its AVAs.
        sort(assertion, 0, assertion.length-1); // Uses local sort method.
        for(int i = 0; i < assertion.length; i++) {
            if(i > 0) {
                relname.append('+');
            }
            relname.append(getAVARFC2253CanonicalString(
                    assertion[i]));
        }
        return relname.toString();
    }
    
        public static String getOID(String keyword) throws IllegalArgumentException {
            return AVAKeywordMap.getOID(keyword);
        }
    /**
     * Get the RFC2253 canonical <code>String</code> representation of an AVA:<br>
     * Some standard OID's are:
     <UL>
     <LI> Common Name,=2.5.4.3
     <LI> Country,=2.5.4.6
     <LI> Locality Name,=2.5.4.7
     <LI> State Name,=2.5.4.8
     <LI> Organization Name,=2.5.4.10
     <LI> Organizational Unit Name,=2.5.4.11
     </UL>
     * @param avar an array containing the OID <code>String</code> and the <code>DerValue</code> of the AVA
     * @return the rfc2253 canonical string representation of the AVA
     */
    private static String getAVARFC2253CanonicalString(Object[] avar) {
        String oid = (String)avar[0];
        DerValue value = (DerValue) avar[1];
        StringBuffer typeAndValue = new StringBuffer(100);
        
        /*
         * Use the keyword of the OID as type name.
         */
        typeAndValue.append(AVAKeywordMap.getKeyword(oid));        
        /*
         * Check that the OID maps to a keyword and
         * that the value is a string.
         */
        typeAndValue.append('=');
        // The value is written as a string only when the type text does not start with a digit and
        // the value is a DER string. Otherwise it is written as '#' followed by the hex of the
        // whole encoding.
        if (((typeAndValue.charAt(0) < '0' || typeAndValue.charAt(0) > '9') && value.isDerString()))
        {
            String valStr = null;
            try {
                byte[] retVal = value.getDataBytes();
                valStr = new String(retVal, "UTF8");
            } catch(java.io.IOException ie) {
                // This also covers an unsupported charset name, since that exception is an
                // IOException.
                throw new IllegalArgumentException("DER Value conversion: " + value);
            }
            String escapees = ",=<>;\"\\";
            char[] chars = valStr.toCharArray();
            StringBuffer buf = new StringBuffer(2*valStr.length());
            // A leading '#' is escaped so the value cannot be read back as the hex form.
            if(chars.length>0&&chars[0]=='#')
                buf.append('\\');
            int lead, trail;
            // Leading and trailing whitespace is dropped, and each inner run of whitespace keeps
            // only its first character. Example: "  A,  B " becomes "A\, B", and then "a\, b"
            // after the lowercasing below.
            for (lead = 0; 
            lead<chars.length&&Character.isWhitespace(chars[lead])
            ; lead++);
            for (trail = chars.length-1; 
            trail>=0&&Character.isWhitespace(chars[trail])
            ; trail--);
            boolean previousWhite = false;
            for(int i = lead; i <= trail; i++) {
                char c = chars[i];
                if( ! Character.isWhitespace(c)) {
                    previousWhite = false;
                    if(escapees.indexOf(c) >= 0)
                        buf.append('\\');
                    buf.append(c);
                } else {
                    if( ! previousWhite) {
                        previousWhite = true;
                        buf.append(c);
                    }
                }
            }
            typeAndValue.append(buf.toString());
            
        } else {
            byte[] data = null;
            data = value.toByteArray();
            typeAndValue.append('#');								  
            for (int j = 0; j < data.length; j++)
            {
                byte b = data[j];
                // The byte is sign-extended to int, and the mask keeps only the high nibble.
                // Example: (byte)0xA5 gives 'a' then '5'.
                typeAndValue.append(Character.forDigit(0xF & (b >>> 4), 16));
                typeAndValue.append(Character.forDigit(0xF & b, 16));   
            }
        }
        String canon = typeAndValue.toString();
        // The canonical form is all lower case.
        canon = canon.toLowerCase();
        return canon;
    }
    
    /**
     * Parses the AVAs of an RDN.
     *
     * @return an array of the AVA's found, each one being an array of
     *         the OID <code>String</code> and the <code>DerValue</code>
     */
	private static Object[][] getAssertion(String name) throws IllegalArgumentException
	{
		int searchOffset = 0;
		String avaString;
		int nextPlus;

        // Vector will contain              rdnSet ([object[OIDString, DerValue]])
        Vector /* <Object[]> */ avaVec = new Vector(3);
        
        nextPlus = findChar(name, searchOffset, '+');
        // Each AVA is split off at an unquoted, unescaped '+'. An empty piece, as in "cn=a++o=b"
        // or a trailing '+', is rejected.
        while(nextPlus < name.length()) {

            avaString = name.substring(searchOffset, nextPlus); 
            if(avaString.length()==0)
                throw new 
                IllegalArgumentException("empty AVA in RDN \"" + name + "\"");
            // IOException from the reader is turned into IllegalArgumentException, so callers only
            // have to deal with the one type.
            try {
                Object[] ava = getAVA(new StringReader(avaString));
                avaVec.addElement(ava);
            } catch(java.io.IOException e)  {
            	if ( Debug.certManager | Debug.errorlevel ) {
                	Debug.printDebugTrace(e);
                }
                throw new IllegalArgumentException("Not correct AVA value: " + new String(avaString));
            }
            searchOffset = nextPlus+1;
            nextPlus = findChar(name, searchOffset, '+');
        }                            

        // Last AVAString
        avaString = name.substring(searchOffset);

        if(avaString.length()==0)
            throw new 
            IllegalArgumentException("empty AVA in RDN \"" + name + "\"");
            
        try {
            Object[] ava = getAVA(new StringReader(avaString));
            avaVec.addElement(ava);
        } catch(java.io.IOException e)  {
        	if ( Debug.certManager | Debug.errorlevel ) {
            	Debug.printDebugTrace(e);
            }
            throw new IllegalArgumentException("Not correct AVA value: " + new String(avaString));
        }
        
        Object[][] assertion = new Object[avaVec.size()][];
        avaVec.copyInto(assertion);
        
        return assertion;
    }
  
    /**
     * helper method for <code>getRFC2253CanonicalName</code> and <code>getAssertion</code>.<br>
     * Finds the next unescaped <code>ch</code> outside of quotes.<br>
     *  
     * @param name the string to search
     * @param searchOffset an integer where the search starts.
     * @param ch either <code>,</code> (=0x2c=44) or <code>+</code> (=0x2b=43)
     * @return an <code>integer</code>, being the index of the next unescaped occurence of 
     *         <code>ch</code> (0 &lt; <code>ch</code> &lt; <code>name.length</code>) or
     *         <code>name.length</code> if a match was not found.  
     */
  	private static int findChar(String name, int searchOffset, char ch)
  	{
        int nameLen = name.length();

		boolean inQuotes = false;
		int nextPlus = searchOffset;
		// A quote toggles quoted mode, and a backslash skips the next character. Example:
		// findChar("a\\,b,c", 0, ',') returns 4.
		while(nextPlus < nameLen) {
			char c = name.charAt(nextPlus);
			if (c == '\"') {                 
				// A quote may be quoted inside a quoted section.
				inQuotes = !inQuotes;
			} else if (c == '\\') {              
				// Skips next character - note that getAVA checks next char too.
				nextPlus++;
			} else if (c == ch && !inQuotes) { 
				/*
				 * ch occurs without escaping '\' and not inside quoted string.
				 * Gets out of the current cycle.
				 */
				break;
			}
			nextPlus++;
		}
        // Only a trailing backslash can push the index past the end.
        if(nextPlus > nameLen)
            throw new IllegalArgumentException("Unterminated escape");
        
        return nextPlus;
	}
  
    /**
     * Parse the RFC2253 assertion value part 
     * of the RDN String.<br>
     * <em>This function does not attempt to lowercase the attribute type tag</em> <br>
     * Upper case attribute type tags are allowed, case of values are not altered.
     *
     * Attribute types may be given as keywords or as OID's.
     * <br>
     * A hex encoded value (<code>#...</code>) is returned as it is encoded, any other
     * value is returned as a string with the leading/trailing white spaces stripped.
     * @return an array containing <code>String</code> (type attribute), 
     * <code>Object</code> (value) 
     * @param in a reader of the <code>char</code> 
     * @exception IOException if it fails to parse the reader content.
     * @exception IllegalArgumentException if there is an error in the AVA format.
     */
    private static Object[] getAVA(StringReader in) throws 
    IllegalArgumentException, 
    IOException 
    {
        Object[] result = new Object[2];
        
        /* allow either a keyword attribute type or 
         * a string oid code on the form [0-9][0-9.\][0-9] 
         */
        int c;
        StringBuffer temp = new StringBuffer();

        // The attribute type is all text before the first '='. A missing '=' is an error.
        while(true) {
            c = in.read();
            if (c == -1)
                throw new IllegalArgumentException("Incorrect AVA format");
            if (c == '=')
                break;
            else 
                temp.append((char)c);
        }

        /* result is an array with two objects. Object[0] is 
           a String representation of an OID code.
         */
        result[0] = AVAKeywordMap.getOID(temp.toString());
        temp.setLength(0);
        // Spaces between '=' and the value are skipped.
        do {
            c = in.read();
        } while(c == ' ');
        if (c == -1)
            throw new IllegalArgumentException("Incorrect AVA format");
        if (c == '#') {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int cVal;
            byte b = 0;
            int cNdx = 0;
            while (true) {
                c = in.read();
                // Hex digits end at end of input, '+', ',' or a space.
                if ((c == -1) || (c == '+')  || (c == ',') || (c == ' '))
                    break;
                // The lookup table is upper case, so lower-case digits are upper-cased first.
                cVal = hexDigits.indexOf(Character.toUpperCase((char) c));
                if (cVal == -1)
                    throw new IllegalArgumentException("AVA parse, invalid hex digit: " + (char) c);
                // Digits are packed two per byte. The byte arithmetic wraps, but write keeps only
                // the low 8 bits. Example: "F0" gives 15 * 16 = 240, stored as -16, and it is
                // written as 0xF0.
                if ( cNdx % 2 == 1) {
                    b *= 16;
                    b += (byte) cVal;
                    baos.write(b);
                } else {
                    b = (byte) cVal;
                }
                cNdx++;
            }

            // The digit count must be even and non-zero. Example: "#0a1B" gives the bytes 0x0A,
            // 0x1B, while "#0a1" is rejected.
            if (cNdx == 0)
                throw new IllegalArgumentException("AVA parse, zero hex digits");
            if (cNdx % 2 == 1) 
                throw new IllegalArgumentException("AVA parse, odd number of hex digits");
            result[1] = new DerValue(baos.toByteArray());
            return result;
            
        } else { 

            boolean isPrintableString = true;
            boolean inQuotes = false;
            while(true) {
                // Quotes toggle quoted mode and are kept in the value.
                if(c == '\"') {
                    inQuotes = !inQuotes;
                } else if (c=='\\') {
                    c = in.read();
                    if(c==-1)
                        throw new IllegalArgumentException("Invalid trailing backslash");
                } else if(!inQuotes && specialChars2253.indexOf((char)c)!=-1)
                    throw new IllegalArgumentException("Character " + (char)c + " appears without escape");
                // Any character that is not printable switches the value from the IA5String tag to
                // the UTF8String tag.
                isPrintableString &= DerValue.isPrintableStringChar((char)c);
                temp.append((char)c);
                c = in.read();
                if (  c == -1 // end or 
                    ||   c == '+'  // AVA separator or 
                    ||   c == ',') // RDN separator encountered.
                    break;
            }

            String str = temp.toString().trim();// Strips leading and trailing spaces.

            // 22 is the IA5String tag, 12 the UTF8String tag.
            result[1] = 
                isPrintableString
                ? new DerValue(
                    (byte) 22, "ASCII", str, DerValue.hasASCII)
                : new DerValue(
                    (byte) 12, "UTF8", str, DerValue.hasUTF);
            
            return result;
        }
    }
    
    
    /* 
     * Quick sort of the parsed type=value pairs by their canonical
     * String representation before matching them.
     */
	private static void sort(Object a[], int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;

		// Zero or one element is already sorted.
		if (lo >= hi) {
			return;
		}

		Object mid = a[(lo + hi) / 2];

		// loop through the array until indices cross
		while (lo <= hi) {
			// find the first element that is greater than or equal to
			// the partition element starting from the left Index.
			while ((lo < hi0) && (compare(a[lo], mid) < 0)) {
				++lo;
			}

			// find an element that is smaller than or equal to
			// the partition element starting from the right Index.
			while ((hi > lo0) && (compare(a[hi], mid) > 0)) {
				--hi;
			}

			// if the indexes have not crossed, swap
			if (lo <= hi) {
				Object temp = a[lo];
				a[lo] = a[hi];
				a[hi] = temp;

				++lo;
				--hi;
			}
		}

		// If the right index has not reached the left side of array
		// must now sort the left partition.
		if (lo0 < hi) {
			sort(a, lo0, hi);
		}

		// If the left index has not reached the right side of array
		// must now sort the right partition.
		if (lo < hi0) {
			sort(a, lo, hi0);
		}
	}
  /**
   * Compares <code>o1</code> and <code>o2</code>
   * @param o1 an Object[] with the oid code (String) as first 
   * 		   element and the value (DerValue) as second element
   * @param o2 an Object[] of the same form as <code>o1</code>
   * @return <code>int</code> being the result of a compareTo on the canonical
   * 		   <code>String</code> representations of the AVAs.
   */
  private static int compare(Object o1, Object o2)
  {
      Object[] o11 = (Object[])o1;
      Object[] o22 = (Object[])o2;
      // Both canonical strings are built again on every comparison. This is acceptable only
      // because an RDN holds few AVAs.
      return
      getAVARFC2253CanonicalString(o11).
      compareTo(getAVARFC2253CanonicalString(o22));
  }
    

}
