/*
 * Encrypts and decrypts strings with AES, using a 16-byte key built from the caller's string or,
 * in the one-argument overloads, from a fixed built-in string. Encryption turns the plaintext's
 * default-charset bytes into ciphertext and returns it as URL-safe Base64; decryption decodes that
 * Base64, runs the cipher and rebuilds a String. A null key or content, and every cryptographic
 * exception, gives null.
 */
package com.welbefen.bleopendoor_module;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
	
	/**
	 *  aes加密
	 */
	public static String aesEncrypt(String key, String content) {
		if (key == null || content == null) {
			return null;
		}
		
		// The key bytes fill this array from the start and the rest stays zero, so "abc" gives
		// 'a','b','c' plus 13 zero bytes, and a 20-byte key keeps only its first 16.
		byte[] raw = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(key.getBytes(), 0, raw, 0, Math.min(key.getBytes().length,raw.length));
		byte[] result;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			result = cipher.doFinal(content.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			result = null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			result = null;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			result = null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			result = null;
		}
		
		if (result == null) {
			return null;
		}
		
		// 密文长度超过明文长度时截断为明文长度
		String str = null;
		if (result != null && content.length() < result.length) {
			byte[] truncated = new byte[content.length()];
			for (int i = 0; i < content.length(); i++) {
				truncated[i] = result[i];
			}
			// URL_SAFE uses '-' and '_' in place of '+' and '/'; without NO_WRAP the text keeps
			// '=' padding and ends with a newline.
			str = Base64.encodeToString(truncated, Base64.URL_SAFE);
		} else if (result != null) {
			str = Base64.encodeToString(result, Base64.URL_SAFE);
		}
		
		return str;  
	}
	
	
	/**
	 *  aes加密
	 */
	public static String  aesEncrypt(String content) {
		return  aesEncrypt("placeholderkey16", content);
	}
		
    public static String aesDecrypt(String key, String content) {
    	if (key == null || content == null) {
    		return null;
    	}

		
		byte[] raw = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Only up to 8 key bytes are copied here, so "abcdefghijklmnop" gives "abcdefgh" followed
		// by 8 zero bytes.
		System.arraycopy(key.getBytes(), 0, raw, 0, Math.min(key.getBytes().length, 8));
		
		byte[] result;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// The text must use the same URL_SAFE alphabet that aesEncrypt writes.
			result = cipher.doFinal(Base64.decode(content, Base64.URL_SAFE));
		} catch (NoSuchAlgorithmException e) {
			result = null;
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			result = null;
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			result = null;
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			result = null;
			e.printStackTrace();
		} catch (BadPaddingException e) {
			result = null;
			e.printStackTrace();
		}
		
		String str = null;
		if (result != null) {
			str = new String(result);
		}
		
		return str;
	}
    
		
	/**
	 *  aes解密
	 */
	public static String  aesDecrypt(String content) {
		return aesDecrypt("placeholderkey16", content);
	}
	
}
