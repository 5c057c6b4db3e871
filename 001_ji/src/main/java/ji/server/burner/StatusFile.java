package ji.server.burner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;
import view.util.StringUtil;

/**
 * This class manages a status file, optionally backed by a file.
 */
public class StatusFile {
	/**
	 * Entries are kept in file order, and the last one is the current status. Each entry's parsed
	 * flag marks it as already written to the file.
	 */
	private ArrayList entries;

	private File file;

	private jiLogger logger;

	private String lastKey;

	/**
	 * Constructor with the last burn policy or policy id. If not know and null,
	 * call updataLastKey below
	 * 
	 * @param lastKey
	 * @param logger
	 */
	public StatusFile(String lastKey, jiLogger logger) {
		this.entries = new ArrayList();
		this.lastKey = lastKey;
		this.logger = logger;
	}

	/**
	 * Constructor with the last burn policy or policy id. If not know and null,
	 * call updataLastKey below
	 * 
	 * @param lastKey
	 * @param logger
	 */
	protected StatusFile(File f, String lastKey, jiLogger logger) {
		this(lastKey, logger);
		this.file = f;
	}

	/**
	 * Create a StatusFile that logically holds all the log entries. or just the
	 * last add update the lastKey field.
	 */
	public StatusFile(File f, boolean all, String lastKey, jiLogger logger)
			throws IOException {
		this(f, lastKey, logger);

		// load either all or just the last entry
		if (all) {
			loadEntries(f);
		} else {
			loadLastEntry(f);
		}

		// if still no key, force an update
		if (this.lastKey == null) {
			updateLastKey();
		}
	}

	/**
	 * Loads all entries from the given file.
	 * 
	 * @param f
	 * @return true if any entries were parsed
	 * @throws IOException
	 */
	private boolean loadEntries(File f) throws IOException {
		BufferedReader in = null;
		int bad = 0;
		// count holds only good lines, so a logged line number is the number of good entries so
		// far. parsed needs more good than bad lines: 2 good and 3 bad give false while the 2 stay
		// loaded.
		int count = 0;
		String line = null;
		boolean parsed = false;

		try {
			// open a reader
			in = new BufferedReader(new FileReader(f));
			while ((line = in.readLine()) != null) {
				line = line.trim();
				try {
					// ignore empty lines
					if (!StringUtil.isEmptyString(line)) {
						entries.add(new BurnResponse(line));

						// update the last key with each entry
						updateLastKey();

						// increase the number of lines checked
						count++;
					}

				} catch (Exception ex) {

					// report that we got an exception
					if (logger != null) {
						logger.log("Corrupt data at line " + count, ex);
					}

					// increase the number of invalid lines
					bad++;
				}
			}

			// report that corrupt data was found
			if (bad > 0 && logger != null) {
				logger.log("Corrupt data at line " + count);
			}

			// we report ok is there were no errors or the number of good
			// entries is greater than 0
			parsed = ((bad == 0) && (count > 0)) || ((count - bad) > 0);

		} finally {

			// close the reader
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex2) {
					if (logger != null) {
						logger.log("", ex2);
					}
				}
			}
		}

		// are we empty
		if (this.entries.isEmpty()) {

			// record the error
			recordError("No entries loaded from file - may be empty or corrupt.");

		} else if (bad > 3 && !hasStatus(200)) {
			// As with an empty file, more than 3 bad lines add an error entry with status 200,
			// here unless the last entry already has it. Since the file is set, recordError()
			// appends it to disk at once.
			recordError("File contains multiple lines with invalid format.");
		}

		// return if we parsed or not
		return parsed;
	}

	/**
	 * Records an error indicating we could not load a file and adds this entry.
	 * 
	 * @param message
	 *            the error message
	 */
	private void recordError(String message) {
		try {

			// we need a last key
			updateLastKey();

			// log the error
			append(200, new jiMessageNode(1545, new String[] { file
					.getName() }, message), false, false);
		} catch (IOException e2) {
			if (logger != null) {
				logger.log("", e2);
			}
		}
	}

	/**
	 * Loads the last entry from the given file, falling back to loading all
	 * entries.
	 * 
	 * @param f
	 * @return true if any entries were parsed
	 * @throws IOException
	 */
	private boolean loadLastEntry(File f) throws IOException {
		// Reads every line but parses only the last non-empty one. If that fails, or the read
		// threw, the finally block reloads the whole file through loadEntries().
		BufferedReader in = null;
		String line = null;
		String lastEntry = null;
		boolean parsed = false;

		try {
			// open a reader
			in = new BufferedReader(new FileReader(f));
			while ((line = in.readLine()) != null) {
				line = line.trim();

				// ignore empty lines
				if (!StringUtil.isEmptyString(line)) {
					lastEntry = line;
				}
			}

			try {

				// did we parse it
				if (StringUtil.isEmptyString(lastEntry)) {
					parsed = false;
				} else {
					entries.add(new BurnResponse(lastEntry));
					parsed = true;
				}

			} catch (Exception ex) {

				// report that we got an exception at the last line
				if (logger != null) {
					logger.log("", ex);
				}
			}

		} finally {

			// close the reader
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex2) {
					if (logger != null) {
						logger.log("", ex2);
					}
				}
			}

			// if we have not prepared it then try prepare reading the whole
			// thing
			if (!parsed) {
				parsed = loadEntries(f);
			}
		}

		return parsed;
	}

	/**
	 * Gets the base name of this status file without the .status extension.
	 * 
	 * @return the name as a string
	 */
	public String getBaseName() {
		// Requires a name ending in ".status": "1234.status" gives "1234", and a shorter name
		// throws.
		String name = file.getName();

		// check how much to remove
		return name.substring(0, name.length() - ".status".length());
	}

	/**
	 * Returns true if the current status is the same as the specified value or
	 * there are no entries, and the status is empty.
	 */
	public boolean hasStatus(int status) {

		// do we have an entry
		BurnResponse e = getLastEntry();

		// no items
		if (e == null) {

			// see if we are one of the pre-defined codes
			return (status == -1);
		}

		// return if we are equal
		return (status == e.status);
	}

	/**
	 * Sets the file for this status file.
	 */
	protected void setFile(File file) {
		this.file = file;
	}

	/**
	 * Returns true if this status file has a file handle.
	 */
	protected boolean hasFile() {
		return (file != null);
	}

	/**
	 * Adds a new entry to the status entries.
	 * 
	 * @param status
	 *            the state
	 * @param message
	 *            the message
	 */
	public void append(int status, jiMessageNode message, boolean incr,
			boolean reset) throws IOException {

		// incr adds one to the previous attempt count, and reset forces 0 whatever incr says: a
		// previous 2 gives 3, or 0 with reset. The first entry keeps the count BurnResponse starts
		// with.
		BurnResponse lastEntry;

		// get the last entry
		lastEntry = getLastEntry();

		// create a new entry
		BurnResponse burnResponse = new BurnResponse(lastKey, message, status);

		// carry over the attempt count from the last entry
		if (lastEntry != null) {
			if (incr) {
				burnResponse.burnAttempts = lastEntry.burnAttempts + 1;
			} else {
				burnResponse.burnAttempts = lastEntry.burnAttempts;
			}
		}

		// do we need to reset
		if (reset) {
			burnResponse.burnAttempts = 0;
		}

		// add the new entry
		entries.add(burnResponse);

		// if we have a file then write it out
		if (hasFile()) {
			// With a file set, each append writes to disk immediately.
			writeEntries();
		}
	}

	/**
	 * Adds a new entry.
	 * 
	 * @param message
	 *            the message to add
	 * @param status
	 *            the status to add
	 */
	public void addEntry(jiMessageNode message, int status) {
		// Unlike append(), this neither writes to disk at once nor copies the attempt count; the
		// next writeEntries() stores it.
		entries.add(new BurnResponse(lastKey, message, status));
	}

	/**
	 * This method should be called to sync the in-memory list of status entries
	 * with the actual status file on disk.
	 * 
	 * @throws IOException
	 *             if there are problems writing to the status file
	 */
	public void writeEntries() throws IOException {
		Writer statusFile = null;
		Iterator i;
		BurnResponse burnResponse;

		try {
			// open the status file for writing; the 'true' means it should
			// be opened for appending.
			statusFile = new PrintWriter(new FileWriter(file, true));

			// The file is opened for appending, and only unwritten entries are written and
			// flagged, so repeated calls add no duplicate lines. A later change to an already
			// written entry never reaches the file.
			for (i = entries.iterator(); i.hasNext();) {

				// get the entry
				burnResponse = (BurnResponse) i.next();

				// dont rewrite any entries which have already been stored
				if (!burnResponse.parsed) {

					// write out a line for this entry
					burnResponse.writeTo(statusFile);

					// stop before flagging an entry the writer could not store
					if (((PrintWriter) statusFile).checkError()) {
						throw new IOException("Error writing status file " + file);
					}

					// mark that we have written it to disk
					burnResponse.parsed = true;
				}
			}

			// flush changes to status file
			statusFile.flush();

		} finally {
			// close the status file
			if (statusFile != null) {
				// If writeTo fails part-way, entries written before it stay flagged and are not
				// written again.
				statusFile.close();
			}
		}

	}

	/**
	 * Delete the actual status file.
	 */
	public void delete() throws IOException {
		if (file != null) {
			// The result of delete() is not checked, and the in-memory entries are kept.
			file.delete();
		}
	}

	/**
	 * Gets the last entry from the status file.
	 */
	public BurnResponse getLastEntry() {

		// are we empty
		if (entries.isEmpty()) {
			return null;
		}

		// return the last entry
		return (BurnResponse) entries.get(entries.size() - 1);
	}

	/**
	 * Updates the current key from the last entry, defaulting to "-1".
	 */
	private void updateLastKey() {

		// get the last entry
		BurnResponse policy = getLastEntry();

		// The key becomes the last entry's policy id, or "-1" when the id is empty or there are no
		// entries and no known key.
		if ((policy == null) && (lastKey == null)) {
			lastKey = "-1";
		} else if (policy != null) {
			if (StringUtil.isEmptyString(policy.policyId)) {
				lastKey = "-1";
			} else {
				lastKey = policy.policyId;
			}
		} else if (StringUtil.isEmptyString(lastKey)) {
			lastKey = "-1";
		}
	}
}
