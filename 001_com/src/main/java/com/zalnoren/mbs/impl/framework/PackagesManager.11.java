package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PackagesManager implements PackageAdmin {

	static HashLongObjNS loaders;
	static HashIntObjNS stringCacheR;
	static int stringIndex;
	byte[] buff;
	int pos;
	int size;

    private void storeAttributes(Hashtable attributes, OutputStream os) throws IOException {
      int size;
      if (attributes != null && (size = attributes.size()) != 0) {
        // The count is written as a 16-bit short. Null and empty tables both write 0, which
        // readAttributes turns back into null.
        PDataStream.writeShort((short) size, os);
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
          String key;
          writeUTF(key = (String) keys.nextElement(), os);
          writeUTF((String) attributes.get(key), os);
        }
      } else {
        PDataStream.writeShort((short) 0, os);
      }
    }

    private Hashtable readAttributes(InputStream is) throws IOException {
      int size;
      // A count of 0 yields null, not an empty table.
      if ((size = readShort(true, is)) == 0) {
        return null;
      }
      // Twice the entry count keeps the table under the default load factor, so it never rehashes
      // while filling.
      Hashtable attributes = new Hashtable(size * 2);
      for (int i = 0; i < size; i++) {
        // Keys are interned, values are not.
        attributes.put(readUTF(is).intern(), readUTF(is));
      }
      return attributes;
    }

	static boolean clearResolveInfo(BundleImpl bundle, boolean removeBundle, boolean removePackages, boolean system) {	  
	  
	  BundleLoader loader;

	  loader = null;
	    
	  //Removes the bundle from the installed bundles
	  if (removeBundle) {
	    // Taken out of the installed bundles before the loader is unwired.
	    Framework.bundles.bundles.remove(bundle.bid);
	  }	  
	  
	  //Searches whether the bundle has imports info
	  loader = (BundleLoader) (removePackages ? loaders.remove(bundle.bid) : loaders.get(bundle.bid));
	  
	  // A null loader means no resolve info, and a set checked flag means this loader is already
	  // being cleared higher up the recursion. Either way the accumulated flag is returned
	  // unchanged, which is what stops cycles between hosts, importers and fragments.
	  if (loader == null || loader.checked) {	    
	    return system;	    
	  }	  
	  
	  //Sets the checked flag(re-entrant call signal do not go on )
	  loader.checked = true;
	  
	  try {  
	    UnresolvedImportInfo imp = null;
	    boolean extBundle = false;
	    
	    //Cancels wiring(from the host bundles to the current)	    
	    if (loader.hostBundles != null && !(extBundle = loader.hostBundles.contains(BundleLoader.SYS_BUNDLE_LOADER))) {
	      //If hosts still wired, then delete loader wire to hosts 
	      Vector hosts = loader.hostBundles;

	      // The field is cleared before recursing into the hosts, so a re-entrant call on this
	      // loader no longer sees them.
	      loader.hostBundles = null;

	      for (int i = 0; i < hosts.size(); i++) {
	        system = clearResolveInfo(((BundleLoader)hosts.elementAt(i)).bundle, false, false, system);
	      }
	    }
	    
	    // Looking for resolved import packages 
	    if (loader.importPackages != null) {
	      for (int i = 0; i < loader.importPackages.size(); ) {	        	        
	        imp = (UnresolvedImportInfo) loader.importPackages.elementAt(i);

	        if (imp.wired != null) {
	          if (imp.wired != ExportedPackageInfo.NULL_EXP) {		          
		          imp.wired.importers.removeElement(imp.importer);
		          // syswire is only decremented when a system bundle stops importing from a
		          // non-system exporter.
		          if (imp.wired.exporter != null && !imp.wired.exporter.bundle.system && bundle.system) {
		            imp.wired.exporter.syswire--;
		          }	          
	          }
	          imp.wired = null;
	        }

	        boolean removed = false;
	        
	        // A removal shifts the next element into slot i, so removed keeps i from advancing
	        // (see line 119).
	        if (removed = !removePackages && (imp.dyn || imp.required)) {
	          // Reset bundle to match the last resolve state
	          loader.importPackages.removeElementAt(i);
	        }
	        if (imp.fragmentImporter != null) {
	          if (removed = !removePackages) {
	            //Reset fragment to match the last resolve state	            
	            loader.importPackages.removeElementAt(i);	            
	          }
	          imp.importer = imp.fragmentImporter;
	          imp.fragmentImporter = null;
	        }
	        
	        if (!removed) {
	          i++;
	        }
	      }
	      
	      if (removePackages && !removeBundle) {
	        loader.importPackages = null;
	      }
	    }
	    
	    // Looking for resolved dynamic imports for packages
	    if (loader.dynImportPackages != null && loader.attachedFragments != null) {
	      boolean removed;	      
	      for (int i = 0; i < loader.dynImportPackages.size(); ) {	        
	        // process dynamic imported packages
	        imp = (UnresolvedImportInfo) loader.dynImportPackages.elementAt(i);		        
		      removed = false;
          if (imp.fragmentImporter != null) {
            if (removed = !removePackages) {
              //Reset fragment to match the last resolve state       
              loader.dynImportPackages.removeElementAt(i);              
            }
            imp.importer = imp.fragmentImporter;
            imp.fragmentImporter = null;
          }
          
          if (!removed) {
            i++;
          }	        
	      }
	      
	      if (removePackages && !removeBundle) {
	        loader.dynImportPackages = null;
	      }
	    }
	    
	    // Looking for resolved exports
	    if (loader.exportPackages != null) {
	      ExportedPackageInfo exp = null;

	      for (int i = 0; i < loader.exportPackages.size(); ) {
	        exp = (ExportedPackageInfo) loader.exportPackages.elementAt(i);

	        if (exp.importers != null) {	          
	          // the recursive call removes the importer from exp.importers
	          for (int j = 0; j < exp.importers.size(); ) {
	            system = clearResolveInfo(((BundleLoader)exp.importers.elementAt(j)).bundle, false, false, system);
	          }
	        }
	      
	        exp.importers = null;

	        if (extBundle) {
	          // The list becomes null rather than empty when its last element goes, the same
	          // convention as requiredBy at line 222.
	          if (BundleLoader.SYS_BUNDLE_LOADER.exportPackages.size() == 1) {
	            BundleLoader.SYS_BUNDLE_LOADER.exportPackages = null;
	          }	    
	          else {	            
	            BundleLoader.SYS_BUNDLE_LOADER.exportPackages.removeElement(exp);
	          }

	          // return fragment exports to the host bundle
	          exp.exporter = exp.fragmentExporter;
	          exp.fragmentExporter = null;		            		            
	        }
	        else if (exp.fragmentExporter != null) {
	          // return fragment exports to the host bundle
	          exp.exporter = exp.fragmentExporter;
	          exp.fragmentExporter = null;
	          if (!removePackages) {
	            //Reset fragment to match the last resolve state
	            loader.exportPackages.removeElementAt(i);
	            continue;
	          }
	        } else if (removePackages) {
	          Framework.packages.removeExport(exp, true);
	        }
	        else {
	          // reexport
	          if (exp.reexported) {
	            Framework.packages.removeExport(exp, true);
	            loader.exportPackages.removeElementAt(i);
	            continue;
	          }
	        }
	        
	        i++;
	      }

	      if (removePackages && !removeBundle) {
	        loader.exportPackages = null;
	      }
	    }

	    // Unwires required bundles
	    RequireBundleInfo req = null;
	    RequireBundleInfo tmp = null;

	    if (loader.requireBundles != null) {	      
	      for (int i = 0; i < loader.requireBundles.size(); ) {
	        req = (RequireBundleInfo) loader.requireBundles.elementAt(i);

	        if (req.wired != null) {
	          if (req.wired.requiredBy != null) {
	            if (req.wired.requiredBy.size() == 1) {
	              req.wired.requiredBy = null;
	            }
	            else {
	              req.wired.requiredBy.removeElement(req);
	            }	            
	          }
	          req.wired = null;
	        }

	        if (req.fragmentRequiringBundle != null) {	          
	          req.requiringBundle = req.fragmentRequiringBundle;
	          req.fragmentRequiringBundle = null;
	          if (!removePackages) {
	            // cancel process fragment requires bundle
	            loader.requireBundles.removeElementAt(i);
	            continue;
	          }
	        }

	        i++;
	      }

	      if (removePackages && !removeBundle) {
	        loader.requireBundles = null;
	      }
	    }
	    
	    // The loop only ends once requiredBy becomes null. It is shrunk either by the recursive
	    // call or by the block below.
	    while (loader.requiredBy != null) {
	        req = (RequireBundleInfo)loader.requiredBy.elementAt(0);

	        system = clearResolveInfo(req.requiringBundle.bundle, false, false, system);	        	        

	        // there is a possibility not to be able to cancel the wire to this
	        // bundle
	        if (loader.requiredBy != null) {
	          tmp = (RequireBundleInfo) loader.requiredBy.elementAt(0);

	          // The head is popped only if the recursion did not already remove this same entry.
	          if (tmp == req) {
	            if (loader.requiredBy.size() == 1) {
	              loader.requiredBy = null;
	            }else {	            
	              loader.requiredBy.removeElementAt(0);
	            }	      	    
	          }
	        }
	      }	  

	    if (loader.attachedFragments != null) {
	      for (int i = 0; i < loader.attachedFragments.size(); i++) {
	        system = clearResolveInfo(((BundleLoader)loader.attachedFragments.elementAt(i)).bundle, false, false, system);
	      }
	      loader.attachedFragments = null;	      
	    }
	    if (extBundle) {
	      if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.size() == 1) {
	        BundleLoader.SYS_BUNDLE_LOADER.attachedFragments = null;
	      }
	      else {
	        BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.removeElement(loader);
	      }
	    }

	    if (removePackages) {
	      // mask 3 when system wiring is affected, 1 otherwise
	      resolveInfoChanged(!system && !bundle.system && bundle.loader.syswire <= 0 ? 1 : 3, true);
	      
	      // A bundle being uninstalled needs no reset of its own state.
	      if (removeBundle) {
	        return false;
	      }
	      
	      // for refresh
	      bundle.importExportDone = 0;
	      bundle.extractManifest = true;	      
	    }

	    loader.resolved = 0;
	    loader.syswire = 0;
	    // INSTALLED
	    bundle.rstate = 2;
	    bundle.state = 2;	    
	    
	    return (system || bundle.system);
	  }
	  finally {	    
	    // Cleared in finally, so an exception cannot leave the loader permanently marked as
	    // visited.
	    loader.checked = false;	    
	  }
	}

    /**
     * Unread bytes are moved to the front, then the buffer is filled until it is full or the
     * stream ends. Returns true only when EOF leaves fewer than len bytes and failOnEof is false.
     * Example: pos=10, size=12, len=4 gives all=2, so 2 bytes are copied to index 0 and reading
     * continues.
     */
    private boolean ensureCapacity(int len, boolean failOnEof, InputStream b) throws IOException {
      // Any request above 4096 bytes is rejected before anything is read.
      if(len > 4096) {
        throw new IOException(NLS.fmt("Bad Size: {0}", String.valueOf(len)));
      }
      int all = size - pos;
      if (all < len) {
        System.arraycopy(buff, pos, buff, 0, all);
        pos = 0;
        size = all;
        do {
          int read = b.read(buff, size, buff.length - size);
          if (read == -1) {
            if(size >= len) {
              return false;
            }          
            if (failOnEof){
              throw new IOException("Unexpected EOF");
            }            
            return true;
          }
          size += read;
        } while (size < buff.length);
      }      
      return false;
    }    
    
    /**
     * Marker byte 0 means one unsigned byte follows, so bytes 00 FF give 255. Any other marker
     * means two big-endian ints follow, high word first.
     */
    long readLong(InputStream b) throws IOException {        
      ensureCapacity(2, true, b);
      if(buff[pos++] == 0) {
        return (buff[pos++] & 0xff);        
      }
      ensureCapacity(7, true, b);
      return (((long)readInt(false, b)) << 32) | (((long)readInt(false, b)) & 0xFFFFFFFFL);
    }    
    
    int readInt(boolean checkCapacity, InputStream b) throws IOException {
      if(checkCapacity) {
        ensureCapacity(4, true, b);
      }
      // Big-endian order: bytes 00 00 01 02 give 258.
      int res = (((buff[pos] & 0xff) << 24) +
                 ((buff[pos+1] & 0xff) << 16) +
                 ((buff[pos+2] & 0xff) << 8) +
                 ((buff[pos+3] & 0xff) << 0));                     
      pos += 4;
      return res;
    }
    
    short readShort(boolean checkCapacity, InputStream b) throws IOException {      
      if(checkCapacity) {
        ensureCapacity(2, true, b);
      }
      // The result is signed, so bytes FF FF give -1.
      short res = (short) (((buff[pos] & 0xff) << 8) + ((buff[pos+1] & 0xff) << 0));
      pos += 2;
      return res;
    }
        
    String readUTF(InputStream b) throws IOException {      
      // Three bytes cover the marker plus the two-byte index or length.
      ensureCapacity(3, true, b);
      // 1 marks a reference to an already read string
      if(buff[pos++] == 1) {
        // A back-reference into stringCacheR. The index only matches if the writer numbers strings
        // in the same order that each readUTF call appends them.
        int ind = readShort(false, b);                
        return (String)stringCacheR.get(ind);
      }
      int utflen = readShort(false, b);      
      if(utflen == 0) {
        // Empty strings still take an index, so later back-references stay aligned.
        stringCacheR.put(stringIndex++, "");
        return "";
      }
      // A char count never exceeds the byte count, so utflen chars are enough.
      char[] chars = new char[utflen];
      int c, char2, char3;
      int count = 0;
      int strlen = 0;

      ensureCapacity(utflen, true, b);
      while (count < utflen) {
          c = (int) buff[pos++] & 0xff;
          switch (c >> 4) {
              case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                  // 0xxxxxxx
                  count++;
                  chars[strlen++] = (char) c;
                  break;
              case 12: case 13:
                  // 110x xxxx   10xx xxxx
                  count += 2;
                  if (count > utflen)
                      throw new UTFDataFormatException();
                  char2 = (int) buff[pos++] & 0xff;
                  if ((char2 & 0xC0) != 0x80)
                      throw new UTFDataFormatException();
                  // Example: C3 A9 gives (0x03<<6)|0x29 = 0xE9.
                  chars[strlen++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
                  break;
              case 14:
                  // 1110 xxxx  10xx xxxx  10xx xxxx
                  count += 3;
                  if (count > utflen) {
                      throw new UTFDataFormatException();
                  }
                  char2 = (int) buff[pos++] & 0xff;
                  char3 = (int) buff[pos++] & 0xff;
                  if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
                      throw new UTFDataFormatException();
                  }
                  
                  // Example: E2 82 AC gives (0x2<<12)|(0x02<<6)|0x2C = 0x20AC.
                  chars[strlen++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
                  break;
              default:
                  // 10xx xxxx,  1111 xxxx
                  throw new UTFDataFormatException();
          }
      }
      // The number of chars produced may be less than utflen
      String res = new String(chars, 0, strlen);
      stringCacheR.put(stringIndex++, res);      
      return res;
    }

}
