/*
 * Converts between hexadecimal strings and byte arrays at two hex digits per byte, always writing
 * uppercase digits.
 */
package cn.elririo.dsf.ws.client.utils;

/**
 * 
 * <p>
 * 十六进制字符串与字节数组互转<br>
 * </p>
 *
 */
public class HexStr {
	
	/**
	 * Lookup table indexed by a nibble value from 0 to 15.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	
	/**
	 * 
	 *<p>
	 * 十六进制字符串转字节数组(每两位一个字节)
	 *</p>
	 * @param hex
	 * @return
	 */
	public static byte[] hexToBuffer(String hex) {
		// An odd length drops the last character ("ABC" gives one byte), and a non-hex pair makes
		// parseInt throw NumberFormatException.
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			// parseInt yields 0 to 255, and the cast wraps values above 127, so "FF" becomes -1.
			buf[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return buf;
	}
	
	/**
	 * 
	 *<p>
	 * 字节数组转十六进制字符串(每个字节两位)
	 *</p>
	 * @param buf
	 * @return
	 */
	public static String bufferToHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			// The mask removes sign extension: for b = -1 the shift gives -1, and masking leaves
			// 15, so the pair is "FF".
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
