/*
 * Encrypts UTF-8 text to hex with one DES key and decrypts that hex back to text. The constructor
 * builds both ciphers once from the key, and encryptStr and decryptStr reuse them. Any failure is
 * logged and becomes an empty string, so callers must treat "" as failure.
 */
package cn.pelletia.nanive.crossplatform;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text, written as hex
 */
public class DESUtil {
	private static final String TAG = "DESUtil";

	private Cipher encryptCipher;
	private Cipher decryptCipher;

	public DESUtil(String key) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			// DESKeySpec takes the first eight bytes of the UTF-8 key, and a shorter key throws
			// here; after any exception the ciphers stay null and every later call returns "".
			SecretKey secretKey = factory.generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
			encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}

	/** @return the hex text, "" on failure */
	public String encryptStr(String text) {
		try {
			return StringUtil.toHexString(encryptCipher.doFinal(text.getBytes("UTF-8")), "");
		} catch (Exception e) {
			LogUtil.log(TAG, "encrypt failed: %s", e);
			return "";
		}
	}

	/** @return the text, "" when hex is not what encryptStr wrote */
	public String decryptStr(String hex) {
		try {
			hex = hex.trim();
			// Two hex digits make one byte: "0a1b" gives 2 bytes, and an odd trailing digit is
			// dropped.
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(decryptCipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			LogUtil.log(TAG, "decrypt failed: %s", e);
			return "";
		}
	}
}
