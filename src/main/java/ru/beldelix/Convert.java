package ru.beldelix;

import android.os.Build;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class Convert {

	final static char[] hexArray = "0123456789abcdef".toCharArray();
	final static char[] hexArrayUpper = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Converts the whole array to hex string
	 * @param bytes array to convert
	 * @return hex string
	 */
	public static String toHexString(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    int c = 0;
	    for ( int j = 0; j < bytes.length; j++) {
	        // Masking with 0xFF stops sign extension, so negative bytes map to 0..255 and index
	        // the table correctly. For example, (byte) 0xAB gives 171 and becomes "ab".
	        int v = bytes[j] & 0xFF;
	        hexChars[c++] = hexArray[v >>> 4];
	        hexChars[c++] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	 
	/**
	 * converts a bunch of bytes to Hex String
	 * @param bytes
	 * @param upperCase
	 * @return a new HexString object
	 */
	public static String toHexString(byte[] bytes, boolean upperCase) {
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    int c = 0;
	    char[] hexArrayVar = upperCase ? hexArrayUpper : hexArray;
	    for(byte b : bytes) {
	        v = b & 0xFF;
	        hexChars[c++] = hexArrayVar[v >>> 4];
	        hexChars[c++] = hexArrayVar[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	 
	public static byte[] hexStringToBytes(String s) {
	    int len = s.length();
	    // Expects an even-length string of hex digits. An odd length throws at charAt(i + 1). For
	    // example, "0aff" gives {0x0a, (byte) 0xff}.
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * @param s
	 * @return md5(s) or null if something went wrong
	 */
	public static String getMD5(String s) {
		try {
			// Encoding as UTF-8 gives the same digest whatever the platform charset. A null s
			// throws inside the try, so the method returns null.
			byte[] bytes = s.getBytes("UTF-8");
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(bytes);
			return toHexString(digest.digest());
		} catch (Throwable e) {}
		return null;
	}
	
	/**
	 * @param s
	 * @return md5(s) or null if something went wrong
	 */
	public static byte[] getMD5Bytes(String s) {
		try {
			byte[] bytes = s.getBytes("UTF-8");
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(bytes);
			return digest.digest();
		} catch (Throwable e) {}
		return null;
	}
	
	
	/**
	 * @param s
	 * @return sha256(s) or null if something went wrong
	 */
	public static String getSha256(String s) {
		try {
			byte[] bytes = s.getBytes("UTF-8");
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(bytes);
			// The SHA-256 hex is upper case and 64 characters long, while getMD5 returns lower
			// case.
			return toHexString(digest.digest(), true);
		} catch (Throwable e) {}
		return null;
	}

	/**
	 * @param s
	 * @return sha256(s) or null if something went wrong
	 */
	public static byte[] getSha256Bytes(String s) {
		try {
			byte[] bytes = s.getBytes("UTF-8");
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(bytes);
			return digest.digest();
		} catch (Throwable e) {}
		return null;
	}

	/**
	 * @param length
	 * @return generates a  vector of some size
	 */
	public static byte[] generateIv(int length) {
	    // A negative length throws here, outside the try, so the caller sees it.
	    byte[] iv = new byte[length];
	    try {
	    	SecureRandom sr;
	    	if (Build.VERSION.SDK_INT >= 17)
	    		sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
	    	else
	    		sr = SecureRandom.getInstance("SHA1PRNG");
	    	// If the named algorithm or provider cannot be obtained, the catch fills the array
	    	// from a default SecureRandom instead.
	    	sr.nextBytes(iv);
	    } catch (Throwable e) {
	    	// fall back to the default provider
	    	new SecureRandom().nextBytes(iv);
	    }
	    return iv;
	}
	
}
