package com.ge.dspmicro.machinegateway.types;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Byte format of data value lists, used for databus payloads and river input streams.
 * <p>
 * Format (big endian, as written by {@link DataOutputStream}): the int {@link #MAGIC}, one format
 * version byte, the int number of values, then per value: a boolean for the node id, followed by
 * its two longs if true; a boolean for the category, followed by its name (modified UTF-8) if true.
 * An empty input stands for an empty list.
 */
public final class PDataUtil {

	/** "PDAT" */
	static final int MAGIC = 0x50444154;
	/**
	 * The reader accepts only this exact version byte.
	 */
	static final byte VERSION = 1;

	private PDataUtil() {
	}

	/**
	 * @param values the values; null stands for no values
	 * @return the values in the byte format
	 * @throws IOException if the values cannot be written
	 */
	public static byte[] serializeDataValue(List<PDataValue> values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(MAGIC);
			out.writeByte(VERSION);
			// Null is written as a count of 0, so it reads back as an empty list, not null.
			out.writeInt(values == null ? 0 : values.size());
			if (values != null) {
				for (PDataValue value : values) {
					UUID nodeId = value.getNodeId();
					// Each optional field is preceded by a presence flag, and the reader must
					// consume them in the same order.
					out.writeBoolean(nodeId != null);
					if (nodeId != null) {
						out.writeLong(nodeId.getMostSignificantBits());
						out.writeLong(nodeId.getLeastSignificantBits());
					}
					PDataCategory category = value.getCategory();
					out.writeBoolean(category != null);
					if (category != null) {
						// The enum name is stored, so renaming a PDataCategory constant makes
						// older bytes fail to read.
						out.writeUTF(category.name());
					}
				}
			}
		}
		// Taken after the try block has closed the stream, so every written byte is in the buffer.
		return bytes.toByteArray();
	}

	/**
	 * Reads one list of values from the stream; the stream is not closed.
	 *
	 * @param stream the bytes, as written by {@link #serializeDataValue(List)}
	 * @return the values; empty for an empty stream
	 * @throws IOException if the stream cannot be read or is not in the byte format
	 */
	public static List<PDataValue> deserializeDataValue(InputStream stream) throws IOException {
		List<PDataValue> values = new ArrayList<>();
		// Peeks one byte to tell an empty stream from one that starts a list. Unreading it lets
		// readInt see the whole magic.
		PushbackInputStream pushback = new PushbackInputStream(stream);
		int first = pushback.read();
		if (first == -1) {
			return values;
		}
		pushback.unread(first);
		DataInputStream in = new DataInputStream(pushback);
		// A stream that ends inside the header throws EOFException here rather than returning an
		// empty list.
		if (in.readInt() != MAGIC) {
			throw new IOException("Not a PData stream");
		}
		byte version = in.readByte();
		if (version != VERSION) {
			throw new IOException("Unsupported PData format version " + version);
		}
		int count = in.readInt();
		// A stream holding fewer values than the count ends with EOFException inside the loop.
		if (count < 0) {
			throw new IOException("Invalid PData value count " + count);
		}
		for (int i = 0; i < count; i++) {
			// The two readLong calls run left to right, most significant bits first, matching the
			// writer.
			PDataValue value = new PDataValue(in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null);
			if (in.readBoolean()) {
				String category = in.readUTF();
				try {
					value.setCategory(PDataCategory.valueOf(category));
				} catch (IllegalArgumentException e) {
					// An unknown category name is reported as IOException, like any other format
					// error.
					throw new IOException("Unknown PData category " + category, e);
				}
			}
			values.add(value);
		}
		return values;
	}
}
