// multipart/form-data parsing for the cloud stand-in (CloudStandIn).
package com.ge.dspmicro.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart/form-data body (RFC 7578) the way a server does: splits it at the boundary of the
 * Content-Type header and reads each part's Content-Disposition name, filename and Content-Type.
 */
public final class Multipart {

	public static final class Part {
		public final String name;
		public final String filename;
		public final String contentType;
		public final byte[] data;

		public Part(String name, String filename, String contentType, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern PARAM = Pattern.compile("(name|filename)=\"([^\"]*)\"");

	private Multipart() {
	}

	public static List<Part> parse(String contentType, byte[] body) throws IOException {
		Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
		if (m == null || !contentType.startsWith("multipart/form-data") || !m.find()) {
			throw new IOException("not multipart/form-data: " + contentType);
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int at = indexOf(body, delimiter, 0);
		if (at < 0) {
			throw new IOException("no boundary in body");
		}
		while (true) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return parts; // close delimiter
			}
			// Exactly two bytes are skipped as the delimiter's CRLF. Whitespace that multipart
			// permits between a delimiter and its CRLF is not skipped, unlike in a conforming
			// parser, so it would end up at the start of the part's headers.
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				throw new IOException("unterminated part");
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > next) {
				throw new IOException("part without headers");
			}
			String name = null;
			String filename = null;
			String type = null;
			for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					Matcher p = PARAM.matcher(line);
					while (p.find()) {
						if (p.group(1).equals("name")) {
							name = p.group(2);
						} else {
							filename = p.group(2);
						}
					}
				} else if (lower.startsWith("content-type:")) {
					type = line.substring("content-type:".length()).trim();
				}
			}
			// the part's data ends with the CRLF that precedes the next delimiter
			parts.add(new Part(name, filename, type, Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
			at = next;
		}
	}

	/** A multipart body stored without its Content-Type: the boundary is the body's first line. */
	public static List<Part> parse(byte[] body) throws IOException {
		String first = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
		if (!first.startsWith("--")) {
			throw new IOException("no multipart body");
		}
		return parse("multipart/form-data; boundary=" + first.substring(2), body);
	}

	public static Part part(List<Part> parts, String name) {
		for (Part part : parts) {
			if (name.equals(part.name)) {
				return part;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
