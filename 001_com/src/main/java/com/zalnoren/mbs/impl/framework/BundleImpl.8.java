package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.certmanager.DNChainMatching;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;

public final class  BundleImpl implements Bundle {
	/**
	 * Manifest processing state: 0 not parsed yet, 1 headers parsed but exports not yet in
	 * PackagesManager.packageTable, 2 exports published.
	 */
	protected int importExportDone = 0;
	
	static boolean keepmf;
	
	protected long lastModified = 0L;
	
    Object storageInfo;
	
	protected Object[] signers;
	
	int cachedHeaders;
	
	static final boolean no_strctR4;
	
	boolean isR4;
	
	String symbolicName;
	
	String activator;
	
	String updateUrl;
	
	final static int mask = 0x3;
	
	BundleLocalization bundleLocalization;
	
    private static final AllPermission allPermission;
	
	// the signers of the bundle must be granted AllPermission
	private void checkSignersPermissions() throws BundleException {
		Object certs = null;
		String[] signers = null;
		try {
			certs = Framework.certManager.getCerts(Framework.storage.getArchiveFile(storageInfo), this, true);
			Framework.storage.ungetArchiveFile(storageInfo);
			if (certs != null) {
				signers = DNChainMatching.formatDNChains(Framework.certManager.getTrustedCertChainsInfo(this));
			}
		} catch (IOException e) {
			throw new BundleException("Error while getting certificates!", 0, e);
		}
		try {
			((ConditionalPermissionAdmin)Framework.security.condPermsAdmin).getAccessControlContext(signers).checkPermission(allPermission);
		} catch (AccessControlException ace) {
			throw new BundleException("Bundle doesn't have permissions to update.", BundleException.SECURITY_ERROR, ace);
		}
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * Parses the manifest to find unresolved imports and exports.
	 */
	private byte doImportExport(Dictionary manifest, BundleLoader loader, boolean addPakcages) throws BundleException {
		// Even when already published, a held PackagesManager lock is reported with 2 so the
		// caller treats the bundle as not ready.
		if (importExportDone == 2) {
			if (PackagesManager.lock > 0 && !PackagesManager.ignoreLock) {
				return 2;
			}
			return 1;
		}
		
		if (importExportDone == 0) {
			if (manifest != null) {
				if (Framework.cacheHeaders != null) {
					for(int i = 0; i < Framework.cacheHeaders.length; i++) {
						String val = (String)manifest.get(Framework.cacheHeaders[i]);
						if (val != null) {
							// Bit i is set when header Framework.cacheHeaders[i] is present, e.g.
							// headers 0 and 2 present gives 0b101 = 5. Java masks int shift counts
							// to 5 bits, so index 32 would set bit 0 again.
							cachedHeaders |= 1 << i;
						}
					}
				}
				activator = (String)manifest.get("Bundle-Activator");
				if(activator!=null) activator=activator.trim();
				updateUrl = (String)manifest.get("Bundle-UpdateLocation");
				String exports = (String)manifest.get("Export-Package");
				String imports = (String)manifest.get("Import-Package");
				String dynImports = (String)manifest.get("DynamicImport-Package"); //r4 only
				String requires = null;
				//Require-Bundle is read for R4 bundles, or for bundles with a symbolic name when no_strctR4 is set
				if (isR4 || (no_strctR4 && symbolicName != null)) {
					requires = (String)manifest.get("Require-Bundle");
				} 
				int begin = 0;
				if (exports != null) {
					do {
						//remove spaces and starting ;
						if ((begin = removeSpaces(exports, begin)) >= exports.length() || begin == -1) {
							break;
						}
						ExportedPackageInfo info = new ExportedPackageInfo(loader);
						begin = readExportedPackage(exports, begin, info, !isR4);
						if (loader.exportPackages == null) {
							loader.exportPackages = new Vector(3,2);
						}
						// readExportedPackage can return several names chained through next that
						// share one set of attributes. Each is checked, added and unlinked on its
						// own, so every vector entry has next == null.
						do { //here we check if the exported package is already in bundle
							for(int i = 0; i < loader.exportPackages.size(); i++) {
								if (((ExportedPackageInfo)loader.exportPackages.elementAt(i)).equalsInDefinition(info)) {
									throw new BundleException("Package exported twice! : " + info.name, BundleException.MANIFEST_ERROR);
								}
							}
							loader.exportPackages.addElement(info);
							ExportedPackageInfo tmp = info;
							info = info.next;
							tmp.next = null;
						} while(info != null);
					} while(begin != -1);
				}
				begin = 0;
				if (imports != null) {
					do {
						//remove spaces and starting ;
						if ((begin = removeSpaces(imports, begin)) >= imports.length() || begin == -1) {
							break;
						}
						UnresolvedImportInfo info = new UnresolvedImportInfo(loader);
						UnresolvedImportInfo tmp = null;
						begin = readImportedPackage(imports, begin, info, !isR4, true);
						if (loader.importPackages == null) {
							loader.importPackages = new Vector(3,2);
						}
						do {
							loader.importPackages.addElement(info);
							if (loader.exportPackages != null) {
								for(int i = 0; i < loader.exportPackages.size(); i++) { //mark exported packages that are also imported
									ExportedPackageInfo export = (ExportedPackageInfo)loader.exportPackages.elementAt(i); 
									// Compares by reference, so it matches only when both names
									// are the same String instance; import names are interned in
									// readImportedPackage.
									if (export.name == info.name) {
										// State 2 marks an export that the same bundle also
										// imports.
										export.state = 2;
									}
								}
							}
							tmp = info;
							info = info.next;
							tmp.next = null;
						} while(info != null);
					} while(begin != -1);
				}
				// R3 bundles implicitly import everything they export.
				if (!isR4 && loader.exportPackages != null) {
					//in R3 bundles all exported packages are also imported
					//parse the used elements of r3 exports here
					Vector uses = null;
					if (loader.importPackages != null) {
						// uses holds only the explicitly imported names, collected before the
						// implicit imports below are added, and one Vector is shared by every
						// export.
						uses = new Vector(loader.importPackages.size());
						for(int i = 0; i < loader.importPackages.size(); i++) {
							uses.addElement(((UnresolvedImportInfo)loader.importPackages.elementAt(i)).name);
						}
					} else {
						loader.importPackages = new Vector(loader.exportPackages.size());
					}
					// Taken before the loop so that implicit imports added below are not compared
					// against.
					int impSize = loader.importPackages.size();
					for(int i = 0; i < loader.exportPackages.size();) {
						ExportedPackageInfo export = (ExportedPackageInfo)loader.exportPackages.elementAt(i);
						export.used = uses;
						
						int j = 0;
						for(; j < impSize; j++) {
							UnresolvedImportInfo imported = (UnresolvedImportInfo)loader.importPackages.elementAt(j);
							if (imported.name == export.name) {
								break;
							}
						}
						if (j >= impSize) {
							// No explicit import of this name, so an import built from the export
							// is added.
							loader.importPackages.addElement(new UnresolvedImportInfo(export));
							export.state = 2;
						}
						i++;
					}
				}
				if (dynImports != null) {//r4
					begin = 0;
					do {
						//remove spaces and starting ;
						if ((begin = removeSpaces(dynImports, begin)) >= dynImports.length() || begin == -1) {
							break;
						}
						UnresolvedImportInfo info = new UnresolvedImportInfo(loader);
						UnresolvedImportInfo tmp = null;
						begin = readImportedPackage(dynImports, begin, info, !isR4, false);
						if (loader.dynImportPackages == null) {
							loader.dynImportPackages = new Vector(3,2);
						}
						do {
							loader.dynImportPackages.addElement(info); 
							tmp = info;
							info = info.next;
							tmp.next = null;
						} while(info != null);
					} while(begin != -1);
				}
				importExportDone = 1;
				if (requires != null) {//r4
					begin = 0;
					do {
						//remove spaces and starting ;
						if ((begin = removeSpaces(requires, begin)) >= requires.length() || begin == -1) {
							break;
						}
						RequireBundleInfo info = new RequireBundleInfo(loader);
						begin = readRequires(requires, begin, info);
						if (loader.requireBundles == null) {
							loader.requireBundles = new Vector(3,2);
						}
						loader.requireBundles.addElement(info);
					} while(begin != -1);
				}
				if (!keepmf) {
					manifest = null; //we already got what we need from the manifest....
					bundleLocalization = null;
				}
			}
		}
		if (importExportDone == 1) {//continue
			// Fresh vectors are always distinct, so both comparisons hold only when exports,
			// imports and Require-Bundle are all null. Dynamic imports do not stop this shortcut.
			if ((loader.importPackages == loader.exportPackages) && 
				(loader.importPackages == loader.requireBundles) && (loader.fragmentHost == null)) { //the bundle has no exports/imports
				loader.importExportDone = true; //no need to check this anymore!
				importExportDone = 2;
				return 1;
			}
			// State stays 1 while the package lock is held, so a later call resumes here without
			// parsing the manifest again.
			if (PackagesManager.lock > 0 && !PackagesManager.ignoreLock) {
				return 2;
			}
			
			// With addPakcages false this returns 1 but leaves the state at 1, so a later call
			// with true still publishes the exports.
			if (addPakcages) {
				if (loader.exportPackages != null) {
					for(int i = 0; i < loader.exportPackages.size(); i++) { //put in exported packages table
						ExportedPackageInfo info = (ExportedPackageInfo)loader.exportPackages.elementAt(i);
						putExportPackageInTable(info);
					}
				}
				loader.importExportDone = true; //no need to check this anymore!
				importExportDone = 2;
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * packageTable maps a package name to the head of a chain of exporters ordered by
	 * compareExports, the preferred one first.
	 */
	static void putExportPackageInTable(ExportedPackageInfo info) {
		Hashtable packages = PackagesManager.packageTable;
		ExportedPackageInfo first = (ExportedPackageInfo)packages.get(info.name);
		if (first == null) {
			packages.put(info.name, info);
		} else { //there is already export package over here 
			// single is cleared on both entries once a name has more than one exporter.
			info.single = false;
			first.single = false; //now both are not single
			if (compareExports(first, info)) {//this exported package has higher version than the previous
				packages.put(info.name, info);
				info.next = first;
			} else { //insert somewhere in the middle according to the decreasing versions
				// Stops before the first entry info beats. E.g. chain 1.0 -> 0.9 with info 0.95:
				// compareExports(0.9, 0.95) is true, so 0.95 is linked after 1.0. An exact tie
				// goes after the existing entries.
				while(first.next != null) {
					if (compareExports(first.next, info)) {
						break;
					}
					first = first.next;
				}
				info.next = first.next;
				first.next = info;
			}
		}
	}
	
	/**
	 * True when info should be placed before export: a higher version wins, and on equal versions
	 * the lower bundle id wins. An unversioned export loses to any versioned info.
	 */
	static boolean compareExports(ExportedPackageInfo export, ExportedPackageInfo info) {
		if (export.version == null || export.version.equals(Version.emptyVersion)) {
			// An info with no exporter counts as bundle id 0, so it wins a tie against any
			// exporter.
			long infoBid = info.exporter==null ? 0 : info.exporter.bundle.bid;
			return (info.version != null && !info.version.equals(Version.emptyVersion)) || 
					(export.exporter!=null && infoBid < export.exporter.bundle.bid);
		} else {
			if (info.version == null) {
				return false;
			}
			int ver = info.version.compareTo(export.version);
			return ver > 0 || 
					(ver == 0 && export.exporter!=null && info.exporter.bundle.bid < export.exporter.bundle.bid);
		}
	}
	
	
	/**
	 * Parses one clause starting at begin. Several package names separated by ';' share the
	 * attributes that follow and are chained from info through next. Returns the index just after
	 * the clause's ',' or -1 at the end of the header.
	 */
	static int readImportedPackage(String header, int begin, UnresolvedImportInfo info, boolean r3, boolean isNotDymanic) throws BundleException {
		UnresolvedImportInfo first = info;
		// The first name is stored in info itself; later names get new nodes. tmp is set back to
		// null after each name.
		UnresolvedImportInfo tmp = info;
		int end = 0;
		while (true) {
			end = readToken(header, begin, true, '.', false);
			int end1 = end;
			boolean clauseEnd = false;
			if (end == -1) { //the manifest header is correct so this must be the last import in the manifest header!
				if (tmp == null) {
					tmp = new UnresolvedImportInfo(first.importer);
					info.next = tmp;
					info = tmp;
				}
				tmp.name = header.substring(begin, header.length()).intern(); //faster lookup
				if (tmp.name.length() == 0) {
					throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
				}
			} else {
				char c;
				boolean wildcard = false;
				// Only DynamicImport-Package accepts a trailing '*'. For "com.foo.*" the name is
				// "com.foo." and for "*" it is empty, which is why an empty name is allowed with a
				// wildcard.
				if (!isNotDymanic && (header.charAt(end) == '*')) { //then wildcard is defined
					wildcard = true;
					end1 = end + 1;
				}
				end1 = removeSpaces(header, end1);
				if (end1 == -1) {//the manifest header is correct so this must be the last import in the manifest header!
					if (tmp == null) {
						tmp = new UnresolvedImportInfo(first.importer);
						info.next = tmp;
						info = tmp;
					}
					tmp.name = header.substring(begin, end).intern(); //faster lookup
					if (!wildcard && tmp.name.length() == 0) {
						throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
					}
				} else { //cannot be the last!
					c = header.charAt(end1);
					if ((c == '=') || (c == ':')) {//attributes and directives of the clause
						// tmp is still non-null only if no package name has been read yet, so an
						// attribute cannot come before the first name.
						if (tmp != null) {
							throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
						}
						// Bits mark attributes already seen: 0x1 resolution, 0x2 version, 0x4
						// specification-version, 0x8 bundle-symbolic-name, 0x10 bundle-version.
						int mask = 0;
						do {
							//a case whose keyword does not match falls through to the others and ends in readAttribute
							switch (header.charAt(begin)) {
								case 'v':
									if (header.regionMatches(false, begin, "version", 0, 7)) {
										if ((mask & 0x2) != 0) {
		  	        						throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        					}
		  	        					begin = checkAttrSyntax(header, begin + 7);
		  	        					VersionRange v = new VersionRange();
		  	        					begin = v.init(header, begin, true);
		  	        					if ((mask & 0x4) != 0) {
		  	        						// version and specification-version may both appear
		  	        						// only if they give the same value. version always
		  	        						// sets the range; specification-version sets it only
		  	        						// when version is absent.
		  	        						if (!v.sameSpecificationVersion(first.version)) {
		  	        							throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        						}
		  	        					}
		  	        					tmp = first;
		  	        					while (tmp != null) {
		      	       						tmp.version = v;
		  	       						  	tmp = tmp.next;
		  	       						}
		  	       						mask |= 0x2;
		  	        					break;
									}
								case 's':
									if (header.regionMatches(false, begin, "specification-version", 0, 21)) {
										if ((mask & 0x4) != 0) {
		  	        						throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        					}
		  	        					begin = checkAttrSyntax(header, begin + 21);
		  	        					VersionRange v = new VersionRange();
		  	        					begin = v.init(header, begin, true);
		  	        					if ((mask & 0x2) != 0) {
		  	        						if (!v.sameSpecificationVersion(first.version)) {
		  	        							throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        						}
		  	        					} else {
		  	        						tmp = first;
		  	        						while (tmp != null) {
		      	        						tmp.version = v;
		      	        						tmp = tmp.next;
		      	        					}
			  	        				}
		  	        					mask |= 0x4;
		  	        					break;
									}
								case 'r':
									if (isNotDymanic && header.regionMatches(false, begin, "resolution", 0, 10)) {
										if (r3) {
		  									throw new BundleException("R4 syntax used in R3 bundle! : "+ header, BundleException.MANIFEST_ERROR);
		  	        	        		}
		  	        	        		if ((mask & 0x1) != 0) {
		  	        	        			throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        	        		}
		  	        	        		begin = checkDirectiveSyntax(header, begin + 10);
		  		        				boolean qoutes = (header.charAt(begin) == '"');
		  		        				if (qoutes) {
		  		        					begin++;
		  		        	        	}
		 	        				
		  		        				if (header.regionMatches(false, begin, "optional", 0, 8)) {
		  		        					tmp = first;
		  		        	      			while (tmp != null) {
		  		        	           			tmp.optional = true;
		  		        					 	tmp = tmp.next;
		  		        	        		}
		  		        					begin = begin + 8;
		  		        				} else if (header.regionMatches(false, begin, "mandatory", 0, 9)) {
		  		        					begin = begin + 9;
		  		        				} else {
		  		        					throw new BundleException("Bad manifest header format: " + header + " : " + header.substring(begin), BundleException.MANIFEST_ERROR);
		  		        				}
		  		        				if (qoutes) {
		  		        					if (header.charAt(begin) != '"') {
		  		        						throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
		  		        					}
		  		        					begin++;
		  		        				}
		  		        				mask |= 0x1;
		  		        				break;
									}
								case 'b':
									if (header.regionMatches(false, begin, "bundle-symbolic-name", 0, 20)) {
										if (r3) {
		  									throw new BundleException("R4 syntax used in R3 bundle! : "+ header, BundleException.MANIFEST_ERROR);
		  	        	        		}
										if ((mask & 0x8) != 0) {
		  	        	        			throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        	        		}
		  	        	        		begin = checkAttrSyntax(header, begin + 20);
		  	        	        		boolean quotes = false;
		  	        	        		quotes = header.charAt(begin) == '"';
		  	        	        		if (quotes) {
		  	        	        			begin++;
		  	        	        		}
		  		        	        	end = readToken(header, begin, true, '.', quotes);
		  		        	        	String sname = null;
		  		        	        	if (end == -1) {  //the manifest header is correct so this must be the last import in the manifest header!
		  		        					// A quoted value drops its closing quote. begin
		  		        					// becomes -1 so the loop ends after this attribute is
		  		        					// stored.
		  		        					sname = header.substring(begin, quotes ? (header.length() - 1) : header.length()).intern(); //faster lookup
		  		        					begin = -1;
		  		        					//we want to have exit from the loop after the process of this attribute also
		  		        					//In this way we will not miss an error if there is one after the last symbolic name
		  		        					//we found, for example an attribute that is defined twice
		  		        	        	} else {
		  		        	        		sname = header.substring(begin, quotes ? (end - 1) : end).intern(); //faster lookup
		  		        	        		begin = end;
		  		        	        	}
		  		        	        	tmp = first;
		  		        	        	while (tmp != null) {
		  		        	        		tmp.bundle_symbolic_name = sname;
		  		        	        		tmp = tmp.next;
		  		        	        	}
		  		        	        	mask |= 0x8;
		  		        	        	break;
									}
									if (header.regionMatches(false, begin, "bundle-version", 0, 14)) {
										if (r3) {
		  									throw new BundleException("R4 syntax used in R3 bundle! : "+ header, BundleException.MANIFEST_ERROR);
		  	        	        		}
										if ((mask & 0x10) != 0) {
		  	        	        			throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        	        		}
		  	        	        		begin = checkAttrSyntax(header, begin + 14);
		  	        	        		VersionRange v = new VersionRange();
		  		        	        	begin = v.init(header, begin, true);
		  		        	        	tmp = first;
	        	        	        	while (tmp != null) {
		       	        	        		tmp.bundle_version = v;
		       	        	        		tmp = tmp.next;
		       	        	        	}
		  		        	        	mask |= 0x10;
		  		        	        	break;
									}
								default:
									begin = readAttribute(header, begin, first, null, null, 0);
									break;
							}
							// a trailing comma is not allowed
							if ((begin != -1) && header.substring(begin, header.length()).equals(",")){
								throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
							}
							if ((begin == -1) || ((begin = removeSpaces(header, begin)) == -1)) {
								return -1;
							}
	    	                switch (header.charAt(begin)) {
	    	                case ',':
	    	                	return begin + 1; //jump over this comma and get out!
	    	                case ';':
	    	                	begin++;
	    	                	if ((begin = removeSpaces(header, begin)) == -1) {
	    	                		throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
	    	                	}
	    	                	continue; //read the locals!	
	    	                default:
	    	                	throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
	    	                }
						} while (true);
					} 
					if ((c != ';') && !(clauseEnd = (c == ','))) {
						throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
					}
					if (tmp == null) {
						tmp = new UnresolvedImportInfo(first.importer);
						info.next = tmp;
						info = tmp;
					}
					tmp.name = header.substring(begin, end).intern(); //faster lookup
					if (!wildcard && tmp.name.length() == 0) {
						throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
					}
					// end1 now points past the separator. If that is the end of the header, there
					// is no next clause.
					end1++; //skip the ';' or ','
					if (end1 == header.length()) { //the manifest header is correct so this must be the last import in the manifest header!
						end1 = -1;
					}
				}
				tmp.wildcard = wildcard;
				end = end1;
			}
			// R4 bundles may not import java.* packages. R3 bundles are not checked.
			if (!r3 && tmp.name.startsWith("java.", 0)) {
				throw new BundleException("java.* package imported or exported! : " + tmp.name, BundleException.MANIFEST_ERROR);
			}
			// Checks only clauses already added to the loader by reference. Names chained in the
			// current clause are not in importPackages yet.
			if (isNotDymanic && !r3) {
				Vector imports = info.importer.importPackages; //we have no "import as" constructions so we must check with name only
				if (imports != null) {
					for(int i = 0; i < imports.size(); i++) {
						if (((UnresolvedImportInfo)imports.elementAt(i)).name == tmp.name) { // also interned names
							throw new BundleException("Package imported twice! : " + tmp.name, BundleException.MANIFEST_ERROR);
						}
					}
				}
			}
			tmp = null;
			// clauseEnd means the names ended with ',' and carried no attributes, so end already
			// points at the next clause.
			if ((end == -1) || clauseEnd) {
				return end;
			}
			begin = removeSpaces(header, end);
		}
	}
	
}
