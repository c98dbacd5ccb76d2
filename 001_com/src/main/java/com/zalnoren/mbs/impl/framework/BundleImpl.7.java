package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;

public final class BundleImpl implements Bundle {
	BundleLoader loader;

	protected BundleContextImpl bundleCtx;

	private BundleActivator bActivator;

	Vector nativepath;

	private static boolean  ignoreSpaces;

	static boolean  uselazy;
	private static boolean  enableLazyRestore;

	boolean  timedout = false;

	int actual = 0;

	String activator;

	static ResManAccess resman;

	
	boolean inUninstall = false;

	private boolean callLazyRestore = false;
	
    /**
     * Picks the best matching Bundle-NativeCode clause and returns its paths. Returns null when no
     * clause matches and the header has no '*'. Returns an empty Vector when only '*' saves it.
     * Returns null at once for a header with nothing but white space.
     */
    private static final Vector getBest(String nativePath) throws BundleException {
        int begin = BundleImpl.removeSpaces(nativePath, 0);
        if (begin == -1) {
            return null;
        }
        Vector result = null;
        Vector parsed = null;
        // os.version is parsed once and cached. An unparsable value falls back to
        // Version.emptyVersion, so osversion ranges are tested against that instead of failing.
        if (Framework.osVerR4 == null) {
            try {
                Framework.osVerR4 = Util.newVersion(Framework.osversion);
            } catch (IllegalArgumentException iae) {
                if (FWLog.LVL >= 3) {
					FWLog.instance.info(0, NLS.fmt("Cannot parse the os.version system property value {0}", Framework.osversion));
				}
                Framework.osVerR4 = Version.emptyVersion;
            }
        }
        int best = 0;
        // bits 1, 4 and 16 (selection-filter, language, osversion) count as matched until a parameter says otherwise;
        // osname (256) and processor (128) must be matched explicitly
        int flag = 21;
        int end = begin;
        int actionOR = 0;
        int actionXOR = 0;
        boolean quoted = false;
        boolean optional = false;
        String checkedValue = null;
        Vector aliases = null;
        int len;
        // ignore trailing white space
        for (len = nativePath.length(); Character.isSpaceChar(nativePath.charAt(len - 1)); len--) {}
        while (true) {
            int i = begin;
            while (true) {
                clauseDone: {
                    lastPath: {
                        if (i < len) {
                            nextToken: {
                                if (nativePath.charAt(i) == '=') {
                                    boolean honorIgnoreSpaces = false;
                                    // Keys are first told apart by length. Parameters with an
                                    // unknown name leave checkedValue null and are skipped as a
                                    // whole.
                                    switch (end - begin) {
                                        case 6:
                                            actionOR = 256;
                                            // Only a match sets 256, so further osname values in
                                            // the clause are checked only until one matches. A
                                            // mismatch leaves flag unchanged, which makes repeated
                                            // values OR together. The same holds for processor
                                            // (128).
                                            if ((flag & 0x100) == 0
                                                    && "osname".regionMatches(0, nativePath, begin, 6)) {
                                                checkedValue = Framework.osname;
                                                Vector knownAliases;
                                                if (Framework.osAliases == null) {
                                                    if (Framework.osaliases == null) {
                                                        knownAliases = null;
                                                    } else {
                                                        knownAliases = parseAliases(Framework.osaliases);
                                                        Framework.osAliases = knownAliases;
                                                    }
                                                } else {
                                                    knownAliases = Framework.osAliases;
                                                }
                                                aliases = knownAliases;
                                                actionXOR = 0;
                                                honorIgnoreSpaces = BundleImpl.ignoreSpaces;
                                            }
                                            break;
                                        case 8:
                                            if ((flag & 8) == 0
                                                    && "language".regionMatches(0, nativePath, begin, 8)) {
                                                checkedValue = Framework.language;
                                                aliases = null;
                                                actionOR = 12;
                                                // A mismatch clears bit 4 only while it is set, and
                                                // a later matching value sets 12 again. So repeated
                                                // language values act as OR. With the system
                                                // language en, "language=de; language=en" takes flag
                                                // 21 to 17, then 17 | 12 = 29.
                                                actionXOR = flag & 4;
                                            }
                                            break;
                                        case 9:
                                            actionOR = 128;
                                            if ((flag & 0x80) == 0
                                                    && "processor".regionMatches(0, nativePath, begin, 9)) {
                                                checkedValue = Framework.osprocessor;
                                                Vector knownAliases;
                                                if (Framework.processorAliases == null) {
                                                    if (Framework.cpualiases == null) {
                                                        knownAliases = null;
                                                    } else {
                                                        knownAliases = parseAliases(Framework.cpualiases);
                                                        Framework.processorAliases = knownAliases;
                                                    }
                                                } else {
                                                    knownAliases = Framework.processorAliases;
                                                }
                                                aliases = knownAliases;
                                                actionXOR = 0;
                                                break;
                                            }
                                            if ((flag & 0x40) == 0
                                                    && "osversion".regionMatches(0, nativePath, begin, 9)) {
                                                actionOR = 80;
                                                // An empty string is only a non-null marker here.
                                                // The real test is the version range, not a string
                                                // compare.
                                                checkedValue = "";
                                                actionXOR = flag & 0x10;
                                            }
                                            break;
                                        case 16:
                                            if ((flag & 2) == 0
                                                    && "selection-filter".regionMatches(0, nativePath, begin, 16)) {
                                                checkedValue = "";
                                                aliases = null;
                                                actionOR = 3;
                                                actionXOR = flag & 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (checkedValue != null) {
                                        i++;
                                        begin = end = BundleImpl.removeSpaces(nativePath, i);
                                        if (begin == -1) {
                                            if (FWLog.LVL >= 1) {
                                                FWLog.instance.error(0, NLS.fmt("Bad native clause (begin): {0}", nativePath), null);
                                            }
                                            break clauseDone;
                                        }
                                        // The opening quote is dropped from the value. A quoted
                                        // value may contain ';', ',' and spaces.
                                        if (quoted = nativePath.charAt(begin) == '"') {
                                            begin++;
                                            end = begin;
                                        }
                                        i = begin;
                                        while (i < len) {
                                            // White space inside an unquoted value is logged but
                                            // skipped. end does not move over it, so trailing
                                            // spaces are never part of the value.
                                            if (nativePath.charAt(i) <= ' ') {
                                                if (!quoted && FWLog.LVL >= 1) {
                                                    FWLog.instance.error(0, NLS.fmt("Bad native clause (extra space at index {0}): {1}",
                                                            Integer.toString(i), nativePath), null);
                                                }
                                                i++;
                                                continue;
                                            }
                                            if (quoted && nativePath.charAt(i) == '"') {
                                                flag = BundleImpl.checkValue(nativePath, begin, end, checkedValue, aliases,
                                                        honorIgnoreSpaces, actionOR, actionXOR, flag);
                                                i++;
                                                begin = BundleImpl.removeSpaces(nativePath, i);
                                                if (begin == -1) {
                                                    break clauseDone;
                                                }
                                                switch (nativePath.charAt(begin)) {
                                                    case ',':
                                                        break clauseDone;
                                                    case ';':
                                                        break nextToken;
                                                    default:
                                                        // After a closing quote only ',' or ';' may follow.
                                                        // Anything else rejects the header with
                                                        // NATIVECODE_ERROR (8).
                                                        throw new BundleException(NLS.fmt("Wrong native clause: {0}", nativePath), 8);
                                                }
                                            }
                                            if (nativePath.charAt(i) == ';') {
                                                if (quoted) {
                                                    i++;
                                                    end = i;
                                                    continue;
                                                }
                                                flag = BundleImpl.checkValue(nativePath, begin, end, checkedValue, aliases,
                                                        honorIgnoreSpaces, actionOR, actionXOR, flag);
                                                begin = i;
                                                break nextToken;
                                            }
                                            // An unquoted ',' ends both the value and the clause.
                                            // Inside quotes it stays, as in osversion="[1.0,2.0)".
                                            if (nativePath.charAt(i) != ',') {
                                                i++;
                                                end = i;
                                                continue;
                                            }
                                            if (!quoted) {
                                                break;
                                            }
                                            i++;
                                            end = i;
                                        }
                                        // The header ended inside an open quote. begin is moved
                                        // back onto the quote, and the value is still checked
                                        // after logging.
                                        if (quoted) {
                                            begin--;
                                            if (FWLog.LVL >= 1) {
                                                FWLog.instance.error(0, NLS.fmt("Bad native clause (end): {0}", nativePath), null);
                                            }
                                        }
                                        flag = BundleImpl.checkValue(nativePath, begin, end, checkedValue, aliases,
                                                honorIgnoreSpaces, actionOR, actionXOR, flag);
                                        begin = i;
                                        break clauseDone;
                                    }
                                    // unknown or repeated parameter: skip its value
                                    i++;
                                    begin = BundleImpl.skipRest(nativePath, i);
                                    // After an unknown or repeated parameter, the clause ends at
                                    // ',' or at the end of the header. Otherwise the next token is
                                    // parsed.
                                    if (begin == -1 || nativePath.charAt(begin) == ',') {
                                        break clauseDone;
                                    }
                                } else {
                                    if (nativePath.charAt(i) <= ' ') {
                                        end = i;
                                        i++;
                                        i = BundleImpl.removeSpaces(nativePath, i);
                                        if (i == -1) {
                                            break lastPath;
                                        }
                                        continue;
                                    }
                                    if (nativePath.charAt(i) != ';') {
                                        if (nativePath.charAt(i) == ',') {
                                            break lastPath;
                                        }
                                        // A '*' entry makes the header optional. If no clause
                                        // qualifies, an empty Vector is returned instead of null.
                                        if (nativePath.charAt(i) == '*') {
                                            optional = true;
                                            break clauseDone;
                                        }
                                        i++;
                                        end = i;
                                        continue;
                                    }
                                    // A path followed by ';' always belongs to the clause. Whether
                                    // the clause is used is decided only at its end.
                                    if (parsed == null) {
                                        parsed = new Vector(3);
                                    }
                                    parsed.addElement(nativePath.substring(begin, end));
                                    begin = i;
                                }
                            }
                            begin++;
                            begin = BundleImpl.removeSpaces(nativePath, begin);
                            if (begin == -1) {
                                break clauseDone;
                            }
                            quoted = false;
                            end = begin;
                            checkedValue = null;
                            break;
                        }
                    }
                    // A clause qualifies only when bits 1, 4 and 16 are still set and both osname
                    // (256) and processor (128) matched. 405 is 256 + 128 + 21; without bit 128
                    // the most reachable is 256 + 95 = 351.
                    if ((flag & 0x15) == 21 && flag >= 405) {
                        if (parsed == null) {
                            parsed = new Vector(3);
                        }
                        parsed.addElement(nativePath.substring(begin, end));
                    }
                    begin = i;
                }
                // A higher flag means more parameters explicitly matched, so "osname; processor;
                // language" (413) beats plain "osname; processor" (405). On equal scores the later
                // clause wins.
                if (parsed != null && (flag & 0x15) == 21 && flag >= 405
                        && ((flag > best) || (flag == best))) {
                    result = parsed;
                    best = flag;
                }
                if (begin != -1) {
                    begin++;
                    int next = BundleImpl.removeSpaces(nativePath, begin);
                    end = next;
                    begin = next;
                    if (next != -1) {
                        parsed = null;
                        // Each new clause starts over with no paths and the default flag 21.
                        flag = 21;
                        break;
                    }
                }
                if ((result == null) && optional) {
                    result = new Vector(0);
                }
                return result;
            }
        }
    }
    /**
     * Dispatch is by the bits a parameter sets: 3 for selection-filter, 80 for osversion, anything
     * else for a string compare. The result is the updated flag.
     */
    private static final int checkValue(String nativePath, int begin, int end, String value, Vector aliases, boolean honorIgnoreSpaceSelfcheck, int nint, int whenCheckIsOK, int flag) throws BundleException {
        switch(nint) {
            case 3 : {
                flag = BundleImpl.checkFilter(nativePath, begin, nint, whenCheckIsOK, flag);
                break;
            }

            case 80 : {
                // For a quoted value the range is handed over from the opening quote. This holds
                // both when the quote was closed and when begin was moved back onto an unclosed
                // one.
                if ('\"' == nativePath.charAt(begin - 1)) {
                    flag = BundleImpl.checkOsversion(nativePath, begin - 1, whenCheckIsOK, flag);
                } else {
                    flag = BundleImpl.checkOsversion(nativePath, begin, whenCheckIsOK, flag);
                }
                break;
            }

            default : 
            {
                flag = BundleImpl.checkString(nativePath, begin, end, value, aliases, nint, whenCheckIsOK, flag, honorIgnoreSpaceSelfcheck);
                break;
            }
        }
        return flag;
    }
    private static final int checkFilter(String filter, int begin, int orvalue, int xorvalue, int flag) throws BundleException {
        LDAPSearch f = LDAPSearch.getFilter();
        try {
            // The filter is parsed from begin onward; no end index is passed. f is freed on both
            // the error path and the normal path.
            LDAPSearch.parse(f, filter, begin, true);
        } catch (InvalidSyntaxException e) {
            if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Invalid syntax of selection-filter!", e);
			}
            f.free();
            throw new BundleException(NLS.fmt("Invalid syntax of selection-filter: {0}", e), 8);
        }
        // When launched through the factory, the filter is matched against Framework.sysprops
        // instead of the JVM system properties.
        Dictionary props = Framework.launchedThrouhtFactory ? Framework.sysprops : System.getProperties();
        props = ServiceRegistrationImpl.toLowerCase(props);
        boolean  match = f.match0(props, false);
        f.free();
        return match ? orvalue | flag : xorvalue ^ flag;
    }
    private static final int checkString(String string, int begin, int end, String value, Vector aliases, int orvalue, int xorvalue, int flag, boolean honorIgnoreSpaceSelfCheck) {
        int len = end - begin;
        // The value must have the same length and be equal ignoring case. A prefix such as "lin"
        // for "linux" does not match.
        if ((len == value.length()) && value.regionMatches(true, 0, string, begin, len)) {
            return orvalue | flag;
        }
        if ((aliases != null)) {
            for(int i = 0; i < aliases.size(); i++) {
                String alias = (String)aliases.elementAt(i);
                if ((len == alias.length()) && alias.regionMatches(true, 0, string, begin, len)) {
                    return orvalue | flag;
                }
            }
        }
        // Comparing with spaces ignored applies only to osname, and only when ignoreSpaces is set.
        // It is tried after exact and alias matches fail.
        if ((honorIgnoreSpaceSelfCheck)) {
            if (BundleImpl.equalsIgnoreSpace(string, begin, end, value, true)) {
                return orvalue | flag;
            }
            if ((aliases != null)) {
                for(int i = 0; i < aliases.size(); i++) {
                    String alias = (String)aliases.elementAt(i);
                    if (BundleImpl.equalsIgnoreSpace(string, begin, end, alias, true)) {
                        return orvalue | flag;
                    }
                }
            }
        }
        return xorvalue ^ flag;
    }
    static final boolean equalsIgnoreSpace(String s1, int begin1, int end1, String s2, boolean ignoreCase) {
        int begin2 = 0;
        int end2 = s2.length();
        // Trailing white space is trimmed on both sides. Interior spaces are skipped on each side
        // on its own, so "a b" equals "ab".
        while((s1.charAt(end1 - 1) <= ' ')) {
            end1--;
        }

        while((s2.charAt(end2 - 1) <= ' ')) {
            end2--;
        }

        while ((begin2 < end2) && (begin1 < end1)) {
            char c1 = s1.charAt(begin1);
            char c2 = s2.charAt(begin2);
            if (c1 <= ' ') {
                begin1++;
                if (c2 <= ' ') {
                    begin2++;
                }

                continue;
            }
            if (c2 <= ' ') {
                begin2++;
                continue;
            }

            if (c1 != c2) {
                if (!ignoreCase) {
                    return false;
                }
                // Comparing both upper and lower case forms, as String.equalsIgnoreCase does, also
                // catches letters whose upper-case forms differ.
                char u1 = Character.toUpperCase(c1);
                char u2 = Character.toUpperCase(c2);
                if (u1 != u2) {
                    if (Character.toLowerCase(u1) != Character.toLowerCase(u2)) {
                        return false;
                    }
                }
            }

            begin1++;
            begin2++;
        }
        return (begin1 == end1) && (begin2 == end2);
    }
    private static final int checkOsversion(String nativePath, int begin, int whenCheckIsOK, int flag) {
        VersionRange vr = new VersionRange(nativePath, begin);
        // A match sets 0x50, meaning seen and accepted. A mismatch clears bit 16 only if
        // whenCheckIsOK holds it.
        return vr.isIncluded(Framework.osVerR4) ? flag | 0x50 : flag ^ whenCheckIsOK;
    }
    /**
     * Splits a comma list, trims each entry and drops empty ones. For example, "a, b ,,c" gives
     * [a, b, c]. Returns null when no entry remains. The result is cached in Framework after the
     * first use.
     */
    private static final Vector parseAliases(String aliases) {
        int size = aliases.length();
        int begin = 0;
        int end = 0;
        Vector vec = null;
        int i = 0;
        while(i < size) {
            if (aliases.charAt(i) == ',') {
                if (end > begin) {
                    if (vec == null) {
                        vec = new Vector(3);
                    }
                    String tmp = aliases.substring(begin, end);
                    vec.addElement(tmp);
                }
                i++;
                begin = i;
                end = i;
            } else {
                if (aliases.charAt(i) <= ' ') {
                    i = BundleImpl.removeSpaces(aliases, i);
                    if (begin == end) {
                        begin = i;
                        end = i;
                    }
                } else {
                    i++;
                    end = i;
                }
            }
        }
        if (end > begin) {
            if (vec == null) {
                vec = new Vector(3);
            }
            String tmp2 = aliases.substring(begin, end);
            vec.addElement(tmp2);
        }
        return vec;
    }
    private void startIt(int previousActual) throws Throwable {
        if (activator == null) {
			return;
		}
        boolean started = false;
        // A context that already holds registered services counts as started. A failure then still
        // frees those services.
        started = (null != bundleCtx.regServices) && (bundleCtx.regServices.size() > 0);
        Object o1 = null;
        long startTimestamp = 0;
        long endTimestamp = 0;
        try {
            if ((Framework.resmanEnabled)) {
                o1 = resman.switchToBundleContext(this);
            }
            ClassLoader cl = loader.getClassLoader();
            if (FWLog.measurements || FWLog.bundles) {
				startTimestamp = Time.getTick();
			}
            Thread current = PrivThManagerImpl.threads == null ? null : 
                    PrivThManagerImpl.unmark0(Thread.currentThread());
            try {
                Class bact = cl.loadClass(activator);
                if ((FWLog.classProvider) || (FWLog.measurements)) {
					DefaultClassProvider.printLoaders(false);
				}
                if ((FWLog.measurements || FWLog.bundles)) {
					// The timer is reset after loading the class, so the measurement covers only
					// instantiation.
					startTimestamp = Time.getTick();
				}
                bActivator = (BundleActivator)bact.newInstance();
                // This is set before start() runs, so services registered by a failing start() are
                // freed.
                started = true;
                if ((FWLog.measurements) || (FWLog.bundles)) {
                    endTimestamp = Time.getTick();
                    FWLog.instance.measure(NLS.fmt("[Bundles] (+) Instantiating BundleActivator of {0} took {1}", 
                    getLocation0(), Long.toString(endTimestamp - startTimestamp)), false);
                    if ((FWLog.LVL >= 3)) {
						FWLog.instance.info(0, NLS.fmt("[Bundles] [BEGIN - BundleActivator.start()] Starting bundle: {0}", getLocation0()));
					}
                }
                // With security on, the activator call is delegated to Framework.security instead
                // of calling start directly.
                if ((Framework.useSecurity)) {
                    Framework.security.doPrivileged(2, bActivator, bundleCtx, null, null);
                } else {
                    bActivator.start(bundleCtx);
                }
                if ((FWLog.measurements) || (FWLog.bundles)) {
                    FWLog.instance.measure(NLS.fmt("[Bundles] (+) [END - BundleActivator.start()] Starting bundle: {0} took {1}", 
                    getLocation0(), Long.toString(Time.getTick() - endTimestamp)), false);
                }
            } finally {
                if (current != null) {
					PrivThManagerImpl.markCurrent0(current);
				}
            }
        } catch (Throwable t) {
            if (o1 != null) {
				resman.switchToContext(o1);
			}
            if (((FWLog.measurements) || (FWLog.bundles)) && started) {
                FWLog.instance.measure(NLS.fmt("[Bundles] (+) [END - BundleActivator.start()] Starting bundle: {0} took {1}", 
                    getLocation0(), Long.toString(Time.getTick() - endTimestamp)), false);
            }
            if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error occurred while trying to activate bundle!", t);
			}
            // Cleanup runs only if no timeout occurred and actual did not change during this call.
            // Otherwise the resources are left for whoever changed the state.
            if (started == true)
                if (!timedout)
                    if (previousActual == actual) {
						freeResources(false);
					}
            // The original Throwable is rethrown unchanged; wrapping it is left to the caller.
            throw t;
        }
        if (o1 != null) {
			resman.switchToContext(o1);
		}
    }
    private void stopIt(boolean resolveFailed, boolean wasStarted, int previousActual) throws BundleException {
        Throwable exc = null;
        Object context = null;
        if (wasStarted) try {
            if (bActivator != null) {
                context = Framework.resmanEnabled ? resman.switchToBundleContext(this) : null;
                if ((Framework.useSecurity)) {
                    Framework.security.doPrivileged(3, bActivator, bundleCtx, null, null);
                } else {
                    bActivator.stop(bundleCtx);
                }
            }
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error occurred while trying to stop bundle!", t);
			}
            // When resolving failed, an error from stop() is logged but not rethrown.
            if (!resolveFailed) {
				exc = t;
			}
        } finally {
            if (context != null) {
				resman.switchToContext(context);
			}
        }
        // Resources are freed only if actual did not change during this call, and not after a
        // timeout.
        if (previousActual == actual) {
            if (!timedout) {
				freeResources(false);
			}
            // A lazy restore is posted unless resolving failed or the system bundle is stopping.
            // During uninstall it is only noted in callLazyRestore.
            if (!resolveFailed && (Framework.systemBundle.state != Bundle.STOPPING))
                if (uselazy && enableLazyRestore)
                    if (!inUninstall) {
						lazyRestore();
					} else {
						callLazyRestore = true;
					}
        }
        // This is reset on every path, including the rethrow below.
        inUninstall = false;
        if (exc != null) {
            if (exc instanceof BundleException) {
                throw (BundleException)exc;
            }
            if (exc instanceof Error) {
                throw (Error)exc;
            }
            // BundleException and Error pass through as they are. Any other Throwable is wrapped
            // with itself as the cause.
            throw new BundleException(exc.toString(), 0, exc);
        }
    }
    private static void lazyRestore() {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                // Failures of the privileged restore are ignored, so stopping never fails because
                // of it.
                try {Framework.security.doPrivileged(113, null, null, null, null);} catch (Exception e) {}
            } else
				lazyRestore0();
        } finally {
            if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
        }
    }

    protected static void lazyRestore0() {
        EventEntry ee = (EventEntry)EventEntry.pool.getObject();
        ee.type = 11;
        Framework.events.addEvent(ee);
    }
    /**
     * Frees everything the bundle registered and, unless lazy, everything it used. Any failure is
     * logged and never thrown.
     */
    private void freeResources(boolean lazy) {
        bActivator = null;
        try {
            BundleContextImpl ctx = this.bundleCtx;
            if (ctx == null) {
				return;
			}
            ServiceRegistrationImpl tmpReg = null;
            if (!lazy) {
                ctx.bundle = null;
                // The old context is detached, and the bundle gets a fresh copy unless it is being
                // uninstalled. Afterwards bundleCtx is null only during uninstall.
                this.bundleCtx = inUninstall ? null : new BundleContextImpl(ctx);
                Framework.events.removeAllListeners(this);
            }
            // The list is walked from the end and the index is rechecked under the lock, because
            // unregister may shrink the list. If it shrank below i, i is clamped to the new last
            // entry.
            for(int i = ctx.regServices.size() - 1; i >= 0;) {
                tmpReg = null;
                synchronized(ctx.regServices) {
                    int last = ctx.regServices.size();
                    if (i >= last) {
                        if (last == 0) {
							break;
						}
                        i = last - 1;
                    }
                    tmpReg = (ServiceRegistrationImpl)ctx.regServices.elementAt(i);
                }
                try {
                    tmpReg.unregister(false, ctx);
                } catch (IllegalStateException ise) {
                    if (FWLog.LVL >= 4) {
						FWLog.instance.debug(0, NLS.fmt("IllegalStateException while unregistering service! {0}", ise), null);
					}

                    // If unregister refuses with IllegalStateException, the registration is still
                    // cleaned up against this context.
                    tmpReg.cleanup(false, false, 0, ctx);
                }
                i--;
            }
            // Outside uninstall the list is emptied, and the new context is tied back to this
            // bundle.
            if (!inUninstall) {
                ctx.regServices.removeAllElements();
                this.bundleCtx.bundle = this;
            }
            if (!lazy) {
                ServiceReferenceImpl lastUsed = null;
                // i advances when the same reference repeats or ungetService returns true.
                // Otherwise the same index is read again. If the entry is still there, it equals
                // lastUsed and is skipped, so each reference is released once and the loop ends.
                for(int i = 0, last; ; ) {
                    ServiceReferenceImpl tmpUsed = null;
                    synchronized(ctx.usedServices) {
                        last = ctx.usedServices.size();
                        if (last <= i) {
							break;
						}
                        tmpUsed = (ServiceReferenceImpl)ctx.usedServices.elementAt(i);
                    }
                    if (tmpUsed == lastUsed) {
                        if (++i == last) break;
                    } else
                        try {
                            lastUsed = tmpUsed;
                            if (tmpUsed.ungetService(this, ctx, false))
                                if (++i == last) break;

                        } catch (IllegalStateException ise) {
                            if (FWLog.LVL >= 4) {
								FWLog.instance.debug(0, NLS.fmt("IllegalStateException while unregistering service! {0}", ise), null);
							}
                        }
                }
            }
            if (!inUninstall) ctx.usedServices.removeAllElements();
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, NLS.fmt("Unexpected error, cleanup of {0} not performed correctly", this), t);
			}
        }
    }

    boolean  nativepathError = false;
    private static boolean  checkSigners;
    private static final AllPermission allPermission;
    private static String oldClasspath;
    private static StringBuffer newClaspath;
    private static boolean addSeparator;
    private static final String BOOTCP_SEP = ";";
    private static File scriptFile;

    private static ProtectionDomain allPD;
    private static Permissions allperms;
    private static Permission all;

    /**
     * A header that matches nothing sets nativepathError. An empty result, reachable only through
     * '*', leaves nativepath null without an error.
     */
    private void doNative(Dictionary m) throws BundleException {
        String natives = (String)m.get("Bundle-NativeCode");
        if (natives != null) {
            nativepath = getBest(natives);
            if (nativepath == null) {
				nativepathError = true;
			} else if (nativepath.size() == 0) {
				nativepath = null;
			}
        }
    }
}
