// Stand-in for the JCAOS toolkit's HexDump: 16 bytes a line, offset, hex and printable characters.
package com.soltato.jcaos.util;

import java.io.IOException;
import java.io.OutputStream;

public final class HexDump {
	private HexDump() {
	}

	public static void dumpByteArray(byte[] data) {
		if (data == null)
			System.out.println("null");
		else
			dumpByteArray(data, 0, data.length);
	}

	public static void dumpByteArray(byte[] data, int offset, int len) {
		System.out.print(dump(data, offset, len));
	}

	public static void dumpByteArray(byte[] data, int offset, int len, OutputStream out) throws IOException {
		out.write(dump(data, offset, len).getBytes("US-ASCII"));
	}

	private static String dump(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < len; line += 16) {
			StringBuilder text = new StringBuilder();
			sb.append(String.format("%04X: ", line));
			for (int i = line; i < line + 16; i++) {
				if (i < len) {
					int b = data[offset + i] & 0xFF;
					sb.append(String.format("%02X ", b));
					text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else
					sb.append("   ");
			}
			sb.append(' ').append(text).append('\n');
		}
		return sb.toString();
	}
}
