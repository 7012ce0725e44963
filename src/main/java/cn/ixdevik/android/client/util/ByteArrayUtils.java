/*
 * Converts byte arrays to lower-case hex text, two digits per byte, and parses such text back into
 * bytes.
 */
package cn.ixdevik.android.client.util;

/**
 * Lower-case hex strings of byte arrays and back.
 */
public class ByteArrayUtils {

	public static String byteToString(byte[] bytes) {
		return byteToString(bytes, bytes.length);
	}

	public static String byteToString(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = 0; i < length; i++) {
			// The mask removes the sign bits the shift carries in: byte -1 gives 15 here, so it
			// prints as ff.
			sb.append(Character.forDigit((bytes[i] >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
		}
		return sb.toString();
	}

	public static byte[] stringToByte(String str) {
		if (str == null) {
			return null;
		}
		// Two characters make one byte, and an odd last character is ignored; for example, "0aff"
		// gives {10, -1}.
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
