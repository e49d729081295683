/*
 * Wraps JDK MD5 hashing and DES encryption and rethrows checked security exceptions as
 * IllegalStateException, so callers need no try blocks.
 */
package cn.elririo.dsf.ws.client.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 
 * <p>
 * 摘要与加密工具<br>
 * </p>
 *
 */
public class SecurityHelper {
	
	/**
	 * 
	 *<p>
	 * MD5摘要，返回32位十六进制字符串
	 *</p>
	 * @param data
	 * @return
	 */
	public static String getMd5Hex(byte[] data) {
		try {
			// The 16-byte digest becomes 32 uppercase hex characters through HexStr.
			return HexStr.bufferToHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 
	 *<p>
	 * DES加密(ECB模式，PKCS5填充)
	 *</p>
	 * @param data 明文
	 * @param key 8字节密钥
	 * @return 密文
	 */
	public static byte[] encryptDES(byte[] data, byte[] key) {
		try {
			// With the default JDK provider, the bare "DES" name means ECB mode with PKCS5
			// padding, so an 8-byte input gives 16 bytes of ciphertext.
			Cipher cipher = Cipher.getInstance("DES");
			// DESKeySpec reads the first 8 bytes of the key. A shorter key throws
			// InvalidKeyException, which ends up as IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
