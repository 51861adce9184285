/*
 * String checks against regular expressions, and an MD5 checksum of a file's contents.
 */
package com.dalberix.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class ValidatorUtil {
	/**
	 * Must match the whole string: letters, digits and ._%+- before the @, then a domain with a
	 * dot and a last part of at least two letters.
	 */
	public static final String REGEX_EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

	public static boolean isMail(String email) {
		return email != null && Pattern.matches(REGEX_EMAIL, email);
	}

	public static boolean isMatch(String regex, String s) {
		// Pattern.matches compiles the regex on every call and needs the whole string to match. A
		// null string gives false.
		return s != null && Pattern.matches(regex, s);
	}

	/** The MD5 of the file as lower-case hex, or "" when it cannot be read. */
	public static String md5sum(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md5.update(buffer, 0, n);
			}
			// bytesToHexString gives upper case, so it is lowered here; the result is 32 hex
			// digits.
			return BytesUtils.bytesToHexString(md5.digest()).toLowerCase();
		} catch (IOException e) {
			return "";
		} catch (NoSuchAlgorithmException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
