/*
 * Hashes a file by streaming it through a MessageDigest in 8 KB blocks and hex-encoding the result
 * with GeneralUtil.ToHexString.
 */
package com.drarorel.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileInformation {

	/**
	 * MD5 of the file's bytes as 32 lower-case hex digits; null when the file cannot be read.
	 */
	public static String getFileMd5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return GeneralUtil.ToHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after the return; a failing close is ignored so it
			// cannot replace the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only after a caught exception.
		return null;
	}
}
