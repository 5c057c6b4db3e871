/*
 * Reads a blocked stream back into plain bytes. fill pulls a 20-byte header and its body from the
 * wrapped stream, and CrcCodec decodes them into block. The read, skip and available methods then
 * serve bytes from block, starting at pos. When pos equals block.length, the next block is needed.
 */
package ji.secure;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import jibs.CrcCodec;

/**
 * Reads what {@link EncryptionFilterOutputStream} writes: block by block, each checked and decoded
 * by {@link CrcCodec}. A damaged block (bad header or CRC) or a block cut short throws IOException.
 */
public class EncryptionFilterInputStream extends FilterInputStream {

	/**
	 * Bytes 8 to 11 of the header hold the body length, big-endian.
	 */
	private static final int HEADER_SIZE = 20;

	private final CrcCodec codec = new CrcCodec();
	private byte[] block = new byte[0];
	private int pos;

	public EncryptionFilterInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		return block[pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		// A read stops at the end of the current block, so it may return fewer bytes than asked. A
		// 10000-byte request with 3000 left gives 3000.
		int n = Math.min(len, block.length - pos);
		System.arraycopy(block, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && fill()) {
			int k = (int) Math.min(n - skipped, block.length - pos);
			pos += k;
			skipped += k;
		}
		return skipped;
	}

	@Override
	public int available() {
		return block.length - pos;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/** Decodes the next block when the current one is used up; false at the end of the input. */
	private boolean fill() throws IOException {
		// This loops because a block may decode to zero bytes, which leaves pos at block.length.
		while (pos == block.length) {
			byte[] header = new byte[HEADER_SIZE];
			// The input may only end cleanly before a header starts. Once its first byte is read,
			// a short remainder is an EOFException.
			int first = in.read();
			if (first == -1) {
				return false;
			}
			header[0] = (byte) first;
			DataInputStream data = new DataInputStream(in);
			try {
				data.readFully(header, 1, HEADER_SIZE - 1);
				int length = ((header[8] & 0xff) << 24) | ((header[9] & 0xff) << 16) | ((header[10] & 0xff) << 8)
						| (header[11] & 0xff);
				// The length is checked against the writer's 8192-byte block size before the
				// buffer is allocated.
				if (length < 0 || length > EncryptionFilterOutputStream.BLOCK_SIZE) {
					throw new IOException("Incorrect block length " + length);
				}
				byte[] encoded = new byte[HEADER_SIZE + length];
				System.arraycopy(header, 0, encoded, 0, HEADER_SIZE);
				data.readFully(encoded, HEADER_SIZE, length);
				block = codec.decode(encoded, false);
			} catch (EOFException e) {
				throw new IOException("Encoded block cut short");
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Encoded block not readable: " + e.getMessage());
			}
			if (block == null) {
				throw new IOException("Unknown block encoding");
			}
			pos = 0;
		}
		return true;
	}
}
