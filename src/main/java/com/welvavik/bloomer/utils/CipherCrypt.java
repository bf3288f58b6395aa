/*
 * Encrypts and decrypts short texts with triple DES, turning cipher bytes into hex text and back.
 * Each call builds a fresh Cipher from the stored key and IV bytes, so an instance holds no cipher
 * state between calls.
 */
package com.welvavik.bloomer.utils;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The credential cipher shared with the server: DESede/CBC/PKCS5Padding over UTF-8 text, written
 * as lowercase hex. The default instance uses a built-in key and IV; the other takes the
 * application key (24 characters) and an 8-character session key as the IV.
 */
public class CipherCrypt {
	private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";
	private static final String DEFAULT_KEY = "bLm3rDefau1tK3yF0rSecr3t";
	private static final String DEFAULT_IV = "iVbl00m8";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final byte[] key;
	private final byte[] iv;

	public CipherCrypt() {
		this(DEFAULT_KEY, DEFAULT_IV);
	}

	public CipherCrypt(String appKey, String sessionKey) {
		key = appKey.getBytes(UTF8);
		// Triple DES takes these as 24 and 8 bytes; ASCII text gives one byte per character, other
		// characters give more.
		iv = sessionKey.getBytes(UTF8);
	}

	public String encryptText(String plain) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8));
		StringBuilder hex = new StringBuilder(out.length * 2);
		for (byte b : out) {
			// The high nibble comes first, then the low one, in lowercase, so byte 0xA3 (-93)
			// gives "a3". PKCS5 padding makes the output a multiple of 8 bytes, so 5 plain bytes
			// give 16 hex characters.
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}

	public String decryptText(String cipher) throws Exception {
		// Two hex digits make one byte, and the halved length drops an odd trailing digit; "a3"
		// parses to 163 and casts to byte -93.
		byte[] in = new byte[cipher.length() / 2];
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) Integer.parseInt(cipher.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), UTF8);
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		return cipher;
	}
}
