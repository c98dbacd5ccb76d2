/*
 * Zips files or directory trees under a base directory into a stream, and extracts zip entries
 * back into a directory. addFiles wraps the caller's stream in a ZipOutputStream, recurses into
 * directories through addDir and writes each regular file through addFile, which streams bytes
 * with copy. extractFiles reads entries in order and writes each accepted one to disk with the
 * same copy loop.
 */
package com.zalnoren.mbs.services.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupUtil {

	private BackupUtil() {
	}

                
	/**
	 * A null or empty files list means every entry of dir. The list is walked from last to first
	 * and null entries are skipped. The zip stream is finished but not closed, so out stays open
	 * for the caller.
	 */
	public static void addFiles(File dir, List files, OutputStream out) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out);
		if (files == null || files.size() == 0) {
			files = Arrays.asList(dir.listFiles());
		}
		for (int i = files.size() - 1; i >= 0; i--) {
			File file = (File) files.get(i);
			if (file == null) {
				continue;
			}
			if (file.isDirectory()) {
				addDir(file, null, zout);
			} else {
				String canonical = dir.getCanonicalPath();
				String base = getBase(canonical, file);
				if (base != null) {
					addFile(file, base, zout);
				}
			}
		}
		zout.flush();
		zout.finish();
	}

	/**
	 * Returns the path of f's parent relative to parentCanonical, or null when that path does not
	 * occur in f's canonical path. Example: parent /a with file /a/b/c.txt leaves /b/c.txt, whose
	 * length 8 is not name length 5 plus 1, so the result is /b; for /a/c.txt the remainder /c.txt
	 * has length 6, so the result is empty.
	 */
	private static String getBase(String parentCanonical, File f) throws IOException {
		String fCanonical = f.getCanonicalPath();
		if (fCanonical.indexOf(parentCanonical) == -1) {
			return null;
		}
		String base = fCanonical.substring(parentCanonical.length());
		return base.length() == f.getName().length() + 1 ? "" : base.substring(0, base.length() - f.getName().length() - 1);
	}

	private static void addDir(File d, String base, ZipOutputStream zout) throws IOException {
		// A null base marks a directory named directly in the list.
		base = base == null ? d.getName() + '/' : base + '/' + d.getName() + '/';
		File[] files = d.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				addDir(f, base, zout);
			} else {
				addFile(f, base, zout);
			}
		}
	}

	/**
	 * Opens one entry named from base and the file name, streams the file into it, and closes the
	 * file input even when copying fails, ignoring errors from that close.
	 */
	private static void addFile(File f, String base, ZipOutputStream zout) throws IOException {
		String name = (base.length() == 0 ? "" : base + '/') + f.getName();
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			ZipEntry e = new ZipEntry(name);
			zout.putNextEntry(e);
			copy(in, zout);
			zout.closeEntry();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Copies in 2048-byte chunks until end of stream and closes neither stream, which lets
	 * extractFiles keep reading the zip stream for the next entry.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[2048];
		int read = -1;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

                      
	/**
	 * A null names list extracts every entry; otherwise only entries whose names match exactly.
	 * Entries resolve relative to dir, and the zip stream is left open.
	 */
	public static void extractFiles(File dir, List names, InputStream in) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry entry = null;
		while ((entry = zin.getNextEntry()) != null) {
			String name = entry.getName();
			if (names != null && !names.contains(name)) {
				continue;
			}
			File f = new File(dir, name);
			// skip entries that would be written outside the target directory
			if (dir != null && !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				continue;
			}
			if (entry.isDirectory()) {
				f.mkdirs();
				continue;
			}
			// Missing parent directories are created before the file is written.
			f.getParentFile().mkdirs();
			OutputStream out = null;
			try {
				out = new FileOutputStream(f);
				copy(zin, out);
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (Exception ex) {
				}
			}
		}
	}

}
