/*
 * Holds a fixed-length byte buffer for a C-style char array. The buffer is filled with a pad byte,
 * then the source bytes are copied in, cut to the length. toString trims the text, so zero padding
 * vanishes, and equals and hashCode both use that trimmed text, keeping them consistent. asCString
 * instead stops at the first zero byte.
 */
package com.vs98.Structs;

import java.io.Serializable;

@StructClass
public class CString implements Serializable {
	private static final long serialVersionUID = -3393948411351663341L;

	public CString(int len) {
		buffer = new byte[len];
	}
	/**
	 * Equal when the trimmed texts match, so padding and trailing zeros are ignored. Anything that
	 * is not a CString is unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CString)) {
			return false;
		}
		CString temp = (CString) obj;
		String str = temp.toString();

		if (str.equals(this.toString())) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * A null string yields a buffer of pad bytes only. The pad char is cast to byte, which keeps
	 * its low 8 bits.
	 */
	public CString(String str, char flags, int len) {
		if (str == null) {
			str = "";
		}
		buffer = new byte[len];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) flags;
		}

		// getBytes uses the platform default charset and the copy counts bytes, so multi-byte text
		// may be cut mid-character at len.
		byte[] datas = str.getBytes();
		copyData(datas, len);
	}

	public CString(String str, int len) {
		buffer = new byte[len];

		byte[] datas = str.getBytes();
		copyData(datas, len);
	}

	public CString(byte[] datas, char flags, int len) {
		buffer = new byte[len];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) flags;
		}

		copyData(datas, len);
	}

	public CString(byte[] datas, int len) {
		buffer = new byte[len];

		copyData(datas, len);
	}

	/**
	 * Copies min(datas.length, len) bytes. For example, 5 bytes into len 3 keeps the first 3, and
	 * into len 8 leaves the last 3 bytes as pad or zero.
	 */
	private void copyData(byte[] datas, int len) {
		if (datas.length < len)
			System.arraycopy(datas, 0, buffer, 0, datas.length);
		else
			System.arraycopy(datas, 0, buffer, 0, len);
	}

	public void setString(String str) {
		byte[] datas = str.getBytes();
		// Writes over the start of the existing buffer without resizing it or clearing its tail.
		System.arraycopy(datas, 0, buffer, 0, str.getBytes().length);
	}

	@Override
	public String toString() {
		// trim removes leading and trailing characters up to space, which includes zero bytes, so
		// "ab\0\0" becomes "ab".
		return new String(buffer).trim();
	}

	public String asCString() {
		// Without a terminating zero the whole buffer is used
		int length = buffer.length;
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == 0) {
				length = i;
				break;
			}
		}

		return new String(buffer, 0, length);
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Replaces the array itself, so the length is no longer the one given at construction.
	 */
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	@StructField(order = 0)
	private byte[] buffer = null;

}
