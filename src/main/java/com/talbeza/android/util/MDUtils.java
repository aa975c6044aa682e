/*
 * Computes an MD5 digest over part of a file plus an extra byte array, writes that digest to a
 * file, and later checks data against a stored digest. computeDigest hashes at most readSize
 * bytes, taken from the end of the file (TAIL) or from its start (HEAD), and then hashes sum.
 * writeDigest stores the TAIL digest. verifyFile accepts a match against either the TAIL digest or
 * the HEAD digest.
 */
package com.talbeza.android.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MDutilities
 *
 */
public class MDUtils {
	
	public enum ReadPos {
		HEAD,
		TAIL
	}
	
	/**
	 * Thrown by writeDigest when readPath's volume has too little free space.
	 */
	public static class NoSpaceLeftOnDeviceException extends IOException {}
	
	/**
	 * TAIL is used by writeDigest and is tried first by verifyFile.
	 */
	public static final ReadPos defaultReadPos = ReadPos.TAIL;

	/**
	 * checkTargetPath holds the stored digest bytes and filePath holds the data being checked. The
	 * stored file is read up to the digest length (16 bytes for MD5) and compared as hex strings.
	 */
	public static boolean verifyFile(String checkTargetPath, String filePath, int readSize, byte[] sum) throws IOException, NoSuchAlgorithmException {
		byte[] ret = computeDigest(filePath, readSize, sum, "MD5", defaultReadPos);
		byte[] retOriginal = new byte[ret.length];
		InputStream in = new FileInputStream(checkTargetPath);
		int readPtr = 0;
		int readData = 0;
		try {
			// read may return fewer bytes than requested, so reading repeats until the buffer is
			// full or the stream ends.
			do{
				readData = in.read(retOriginal, readPtr, retOriginal.length - readPtr);
				readPtr += readData;
			}while(readData != -1 && readPtr != retOriginal.length);
		} finally {
			in.close();
		}
		String hexOriginal = toHex(retOriginal);
		String hexRet = toHex(ret);
		if(hexOriginal.equals(hexRet)) {
			return true;
		}
		// 末尾からのダイジェストで一致しなければ、先頭からのダイジェストでも照合する
		ret = computeDigest(filePath, readSize, sum, "MD5", ReadPos.HEAD);
		hexRet = toHex(ret);
		if(hexOriginal.equals(hexRet)) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Each byte is masked to 0..255 and written as two lowercase hex digits, so 0x0A becomes "0a".
	 */
	public static String toHex(final byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for(byte b : buf) {
			int entry = 0xff & b;
			String str = Integer.toHexString(entry);
			if (str.length() == 1){
				sb.append('0');
			}
			sb.append(str);
		}
		String ret = sb.toString();
		if(ret.length() != buf.length * 2) {
			new IllegalStateException("ret length is wrang");
		}
		return ret; 
	}
	
	/**
	 * The MD5 parameter is the algorithm name passed to MessageDigest.getInstance.
	 */
	public static byte[] computeDigest(String readPath, int readSize, byte[] sum, final String MD5, ReadPos pos) throws IOException, NoSuchAlgorithmException {
		final int BUFFER_SIZE = 8192;
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(readPath), BUFFER_SIZE);
		try {
		byte[] data = new byte[BUFFER_SIZE];
		MessageDigest digest = MessageDigest.getInstance(MD5);
		int length = 0;
		if(pos == ReadPos.TAIL){
			//TAILの場合Streamの末尾から読み込む
			long skipSize = in.available() - readSize;
			// available is taken as the bytes remaining in the file, so skipping that minus
			// readSize leaves the last readSize bytes. For a 10000-byte file and readSize 4096,
			// 5904 bytes are skipped. A file no longer than readSize is read from its start.
			if(skipSize > 0){
				in.skip(skipSize);
			}
		}
		int readed;
		do {
			// Each read asks for the smaller of the bytes still wanted and the 8192-byte buffer.
			int readSizeForonce = readSize - length;
			if(readSizeForonce > data.length) {
				readSizeForonce = data.length;
			}
			readed = in.read(data, 0, readSizeForonce);
			if(readed > 0){
				digest.update(data, 0, readed);
			}
			length += readed;
		}while(readed != -1 && length < readSize);
		// sum is hashed after the file bytes, so the same file with a different sum gives a
		// different digest.
		digest.update(sum);
		return digest.digest();
		} finally {
			in.close();
		}
	}

	public static byte[] writeDigest(String readPath, String writePath, int readSize, byte[] sum) throws IOException, NoSuchAlgorithmException {
		byte[] ret = computeDigest(readPath, readSize, sum, "MD5", defaultReadPos);
		// Free space is measured on readPath's volume, not writePath's. At most ret.length free
		// bytes throws before writePath is opened.
		if(FileUtils.availableBytes(readPath) <= ret.length) {
			throw new NoSpaceLeftOnDeviceException();
		}
		OutputStream out = new FileOutputStream(writePath);
		try {
			out.write(ret);
		} finally {
			out.close();
		}
		return ret;
	}
}
