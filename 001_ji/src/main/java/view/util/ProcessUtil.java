package view.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ji.logging.jiLogger;

/** Starting external programs and draining their output. */
public class ProcessUtil {

	/** The command as one line; arguments holding spaces are put in double quotes. */
	public static String toCommandLine(String[] cmd) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cmd.length; i++) {
			String a = cmd[i] == null ? "" : cmd[i];
			sb.append(i == 0 ? "" : " ").append(a.indexOf(' ') != -1 ? "\"" + a + "\"" : a);
		}
		return sb.toString();
	}

	/** Starts the command in the directory (the current one when null); arguments marked as paths get native separators. */
	public static Process exec(String[] cmd, boolean[] isPath, String directory, String context, jiLogger logger)
			throws IOException {
		String[] args = cmd.clone();
		for (int i = 0; isPath != null && i < isPath.length && i < args.length; i++)
			if (isPath[i] && args[i] != null)
				args[i] = args[i].replace('/', File.separatorChar).replace('\\', File.separatorChar);
		ProcessBuilder pb = new ProcessBuilder(args);
		if (directory != null)
			pb.directory(new File(directory));
		return pb.start();
	}

	/** Runs a setup script to its end (through cmd on Windows, sh elsewhere) and logs its output. */
	public static void runScript(File script, String context, jiLogger logger) throws IOException, InterruptedException {
		String[] cmd = File.separatorChar == '\\' ? new String[] { "cmd", "/c", script.getAbsolutePath() }
				: new String[] { "sh", script.getAbsolutePath() };
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).directory(script.getAbsoluteFile().getParentFile()).start();
		StreamGobbler out = new StreamGobbler(p.getInputStream(), context, logger);
		out.start();
		int rc = p.waitFor();
		out.join();
		if (logger != null)
			logger.log("Script " + script + " ended with " + rc);
	}

	/** Reads a process stream to its end on its own thread, keeping the text and logging each line. */
	public static class StreamGobbler extends Thread {

		private final InputStream in;
		private final jiLogger logger;
		private final StringBuffer text = new StringBuffer();

		public StreamGobbler(InputStream in, String context, jiLogger logger) {
			super("StreamGobbler " + context);
			this.in = in;
			this.logger = logger;
			setDaemon(true);
		}

		public void run() {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				for (String l; (l = r.readLine()) != null;) {
					synchronized (text) {
						text.append(text.length() == 0 ? "" : "\n").append(l);
					}
					if (logger != null)
						logger.log(l);
				}
			} catch (IOException e) {
				if (logger != null)
					logger.log("Reading process output failed", e);
			}
		}

		public String getText() {
			synchronized (text) {
				return text.toString();
			}
		}

		/** The text read, or null when there was none. */
		public String getFailureText() {
			String t = getText();
			return t.length() == 0 ? null : t;
		}
	}

	public static class ErrorReader extends StreamGobbler {

		public ErrorReader(InputStream in, String context, jiLogger logger) {
			super(in, context, logger);
		}
	}

	public static class OutputReader extends StreamGobbler {

		public OutputReader(InputStream in, String context) {
			super(in, context, null);
		}

		public String getOutput() {
			return getText();
		}
	}
}
