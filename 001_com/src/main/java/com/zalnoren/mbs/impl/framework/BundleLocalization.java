/*
 * Resolves a bundle's manifest headers for a locale by replacing each value that starts with '%'
 * with an entry from the bundle's localization resource bundle. getHeaders handles the special
 * locales and bundle states and otherwise calls loadLocalizedHeaders. It keeps the result in a
 * per-locale cache only when BundleImpl.keepmf is set.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.ResourceBundle;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public final class BundleLocalization implements Constants{

    private BundleImpl bundle;
  
    /**
     * Maps a locale string to its localized header dictionary; created lazily with capacity 5 on
     * the first store.
     */
    Hashtable cache;
    
  
    public BundleLocalization(BundleImpl bundle){
       this.bundle = bundle;  
    }
  
    /**
     * A null locale means the JVM default locale; an empty locale returns getHeaders0(false)
     * whatever system is.
     */
    protected Dictionary getHeaders(String locale, boolean system){
        if(locale == null)
          locale = Locale.getDefault().toString();
        
        if(locale.length() == 0)
          return bundle.getHeaders0(false);
      
        // A cached dictionary is returned before the bundle state is looked at.
        Dictionary l10nheaders = cache != null ? (Dictionary)cache.get(locale) : null;
        if(l10nheaders == null){
          // While the bundle is only INSTALLED, its headers come back unlocalized and nothing is
          // cached.
          if(bundle.rstate == Bundle.INSTALLED)
            return bundle.getHeaders0(system);
          
          l10nheaders = loadLocalizedHeaders(locale, system);
          
          if(l10nheaders != null && BundleImpl.keepmf){
            if(cache == null)
              cache = new Hashtable(5);
            cache.put(locale, l10nheaders);
          }
        }      
        return l10nheaders;    
    }
    
    private Dictionary loadLocalizedHeaders(String locale, boolean system){
          Dictionary original = bundle.getHeaders0(system);
          Dictionary headers = original;
                      
          String localization = (String)headers.get(Constants.BUNDLE_LOCALIZATION);
                    
          // Without a Bundle-Localization header the base name "OSGI-INF/l10n/bundle" is used; a
          // given value is trimmed.
          localization = localization == null ? "OSGI-INF/l10n/bundle" : localization.trim();
          ResourceBundle rb = ResourceBundle.getBundle(localization, locale, bundle, Framework.packages);    
          
          // If nothing is found for the requested locale, the default locale is tried; if rb is
          // still null, '%' values only lose their prefix.
          if(rb == null){
            locale = Locale.getDefault().toString();
            rb = ResourceBundle.getBundle(localization, locale, bundle, Framework.packages);      
          }
          //overriding headers
          headers = new Hashtable(original.size(), 1);         
          Enumeration keys = original.keys();    
          for(;keys.hasMoreElements();){
            String key = (String)keys.nextElement();      
    
            String value = (String)original.get(key);
        
            // Example: "%name" is looked up as "name" and keeps "name" if the key is missing; a
            // lone "%" is copied unchanged.
            if(value.startsWith("%") && value.length() > 1){
              value = value.substring(1);
               try{
                 value = rb == null ? value : (String) rb.getObject(value);
              }catch(MissingResourceException e){
                //keep the key without the leading '%'
              }
            }
            headers.put(key, value);        
          }
          return headers;
    }
}
