/*
 * Reads a tar stream one fixed-size record at a time. getNextEntry parses a header record into a
 * TarEntry and notes in remaining and padding how much entry data and alignment follow; read hands
 * out only that data, and the next getNextEntry skips whatever the caller left unread. GNU long
 * name and long link records are folded into the entry after them, and pax header records are
 * passed over.
 */
package ji.server.tar;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a (ustar / GNU) tar stream record by record: entry headers and the data of the current entry. */
public class TarBuffer implements ArchiveReader
{
	private final InputStream in;
	private final int recordSize;
	private final byte[] record;
	private long remaining;   // data bytes of the current entry not yet read
	private long padding;     // bytes after the data up to the next record boundary

	public TarBuffer(InputStream in, int blockSize, int recordSize, Object context, String logName)
	{
		// blockSize only sizes the read buffer; records are counted in recordSize.
		this.in = new BufferedInputStream(in, blockSize);
		this.recordSize = recordSize;
		this.record = new byte[recordSize];
	}

	public int getRecordSize()
	{
		return recordSize;
	}

	public void close() throws IOException
	{
		in.close();
	}

	/** Returns the next entry, or null at the end-of-archive record or end of stream. */
	public TarEntry getNextEntry() throws IOException
	{
		String longName = null, longLink = null;
		while (true) {
			// The previous entry's unread data and padding are skipped first, so a caller may stop
			// reading an entry part way.
			skip(remaining + padding);
			remaining = padding = 0;
			if (!readRecord()) {
				return null;
			}
			boolean empty = true;
			for (int i = 0; i < recordSize && empty; i++) {
				empty = record[i] == 0;
			}
			if (empty) {
				return null;
			}
			// The ustar checksum is the byte sum of the 512-byte header with its own eight-byte
			// field counted as eight spaces.
			long sum = 0, stored = octal(148, 8);
			for (int i = 0; i < 512; i++) {
				sum += (i >= 148 && i < 156) ? ' ' : (record[i] & 0xff);
			}
			if (sum != stored) {
				throw new TarException("tar header checksum mismatch");
			}
			char type = record[156] == 0 ? '0' : (char) record[156];
			long size = octal(124, 12);
			String name = text(0, 100);
			// A non-empty ustar prefix field is joined in front of the name with a slash.
			if (text(257, 5).equals("ustar") && record[345] != 0) {
				name = text(345, 155) + "/" + name;
			}
			String link = text(157, 100);
			remaining = size;
			// Rounds the data up to whole records: with 512-byte records a 700-byte entry gets 324
			// bytes of padding, and a 1024-byte entry gets none.
			padding = (recordSize - size % recordSize) % recordSize;
			// The long name is read here, so remaining drops to 0 while the padding is still
			// skipped on the next pass; the name then applies to the next real entry.
			if (type == 'L' || type == 'K') {
				byte[] data = new byte[(int) size];
				readFully(data, data.length);
				remaining = 0;
				String s = new String(data, 0, nulEnd(data), "UTF-8");
				if (type == 'L') {
					longName = s;
				} else {
					longLink = s;
				}
				continue;
			}
			if (type == 'x' || type == 'g') {
				continue;
			}
			return new TarEntry(longName != null ? longName : name, longLink != null ? longLink : link, type, size);
		}
	}

	/** Reads data of the current entry; -1 once it is all read. */
	public int read(byte[] buf) throws IOException
	{
		if (remaining <= 0) {
			return -1;
		}
		int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
		if (n < 0) {
			throw new EOFException("tar entry truncated");
		}
		remaining -= n;
		return n;
	}

	private boolean readRecord() throws IOException
	{
		int n = 0;
		while (n < recordSize) {
			int r = in.read(record, n, recordSize - n);
			if (r < 0) {
				// A clean end of stream exactly at a record boundary ends the archive; a partial
				// record is an error.
				if (n == 0) {
					return false;
				}
				throw new EOFException("tar record truncated");
			}
			n += r;
		}
		return true;
	}

	private void readFully(byte[] buf, int len) throws IOException
	{
		for (int n = 0; n < len; ) {
			int r = in.read(buf, n, len - n);
			if (r < 0) {
				throw new EOFException("tar entry truncated");
			}
			n += r;
		}
	}

	private void skip(long n) throws IOException
	{
		while (n > 0) {
			// skip may return 0 without being at the end, so one byte is read to tell a stall from
			// end of stream; at the end it returns quietly and readRecord then finds no record.
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) {
					return;
				}
				s = 1;
			}
			n -= s;
		}
	}

	/**
	 * Leading spaces or NULs are passed over and the first non-octal character after a digit stops
	 * it; "0000644 " gives 420, and a field with no digits gives 0.
	 */
	private long octal(int off, int len)
	{
		long v = 0;
		boolean digits = false;
		for (int i = off; i < off + len; i++) {
			int c = record[i];
			if (c >= '0' && c <= '7') {
				v = v * 8 + (c - '0');
				digits = true;
			} else if (digits) {
				break;
			}
		}
		return v;
	}

	private String text(int off, int len) throws IOException
	{
		int end = off;
		while (end < off + len && record[end] != 0) {
			end++;
		}
		return new String(record, off, end - off, "UTF-8");
	}

	private static int nulEnd(byte[] b)
	{
		int i = 0;
		while (i < b.length && b[i] != 0) {
			i++;
		}
		return i;
	}
}
