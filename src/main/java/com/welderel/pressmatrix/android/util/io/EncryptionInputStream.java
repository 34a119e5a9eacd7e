package com.welderel.pressmatrix.android.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a scrambled file as plain bytes (see EncryptionHelper), keeping count of the position from byte 0.
 */
public class EncryptionInputStream extends FilterInputStream {

	private long mPosition;
	private long mMark;

	public EncryptionInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b == -1) {
			return -1;
		}
		byte[] one = { (byte) b };
		EncryptionHelper.transform(one, 0, 1, mPosition++);
		return one[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = super.read(buffer, offset, length);
		if (read > 0) {
			EncryptionHelper.transform(buffer, offset, read, mPosition);
			mPosition += read;
		}
		return read;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		mPosition += skipped;
		return skipped;
	}

	@Override
	public synchronized void mark(int readLimit) {
		super.mark(readLimit);
		mMark = mPosition;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		mPosition = mMark;
	}
}
