/*
 * A URLConnection over one of three sources: a ready-made stream with a preset modification time
 * and length (oldStyle), an entry opened through Framework.storage, or a plain file. connect opens
 * the stream lazily. It uses storage when zip is set and the file otherwise, and it throws if
 * neither gives a stream. The metadata getters choose their source the same way, but they test
 * entry instead of zip.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

import org.osgi.framework.Bundle;

public final class PURLConnection extends URLConnection {

	Object zip;
	Object entry;
	Bundle bundle;	

	File file;
	
	InputStream is;
	long mod;
	int len;

	boolean oldStyle = false;

	public PURLConnection(URL url, InputStream is, long mod, int len) {
		super(url);
		this.is = is;
		this.mod = mod;
		this.len = len;
		oldStyle = true;
	}

	public PURLConnection(URL url, Object zip, Object entry, Bundle bundle) {
		super(url);
		this.zip = zip;
		this.entry = entry;
		this.bundle = bundle;	    
	}
	
	public PURLConnection(URL url, File file) {
		super(url);
		this.file = file;		
	}

	public void connect() throws IOException {
		if (oldStyle)
			return;
	    is = (zip == null)?((file == null)?null:new FileInputStream(file)):Framework.storage.openStream(zip,	entry, bundle);
		if (is == null)
			throw new IOException(NLS.fmt("Can't open connection for {0}",url));
	}
	  
	public InputStream getInputStream() throws IOException {
		// oldStyle connections already hold their stream, so connect is only needed for the other
		// two sources.
		if ((!oldStyle) && (is == null))
			connect();
		return is;
	}
	  
	public Permission getPermission() {
	  	// A null permission means no permission is needed to open this connection.
	  	return null;
	}
	  
	public long getLastModified() {
	  	if (oldStyle)
	  		return mod;
	 	return (entry == null)?((file == null)?0:file.lastModified()):Framework.storage.getTime(entry);
	}
	  
	public int getContentLength() {
	  	if (oldStyle)
	  		return len;  		
	  	// The long size from the file or the storage is cast to int.
	  	return (int)((entry == null)?((file == null)?0:file.length()):Framework.storage.getSize(entry));
	}

}
