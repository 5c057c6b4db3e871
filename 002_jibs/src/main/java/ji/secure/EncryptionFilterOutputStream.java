package ji.secure;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jibs.CrcCodec;

/**
 * Writes the "v1enc" encoding: the bytes in blocks of at most 8 KB, each block encoded by
 * {@link CrcCodec} (a 20-byte header holding the block length, then the block). A block is
 * written when it is full, on flush and on close. {@link EncryptionFilterInputStream} reads it.
 */
public class EncryptionFilterOutputStream extends FilterOutputStream {

	static final int BLOCK_SIZE = 8192;

	private final CrcCodec codec = new CrcCodec();
	private final byte[] block = new byte[BLOCK_SIZE];
	private int count;

	public EncryptionFilterOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		if (count == BLOCK_SIZE) {
			writeBlock();
		}
		block[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count == BLOCK_SIZE) {
				writeBlock();
			}
			int n = Math.min(len, BLOCK_SIZE - count);
			System.arraycopy(b, off, block, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	@Override
	public void flush() throws IOException {
		writeBlock();
		out.flush();
	}

	private void writeBlock() throws IOException {
		if (count == 0) {
			return;
		}
		byte[] plain = new byte[count];
		System.arraycopy(block, 0, plain, 0, count);
		count = 0;
		try {
			out.write(codec.encode(plain, 0, false));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Block not encoded: " + e.getMessage());
		}
	}
}
