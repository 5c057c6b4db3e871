/*
 * Burns colored redaction annotations permanently into a PDF by running an external redaction
 * executable, once per distinct annotation color. `burn` checks the license, installs the engine,
 * copies the input to a temp file and then chains runs, so each run reads the previous run's
 * output PDF. For each color, `burnAnnotations` writes a preferences XML carrying that fill color
 * and a template XML listing the annotation rectangles converted to PDF points. It then builds the
 * command line from the fixed arrays and launches it through `executeCmdOutputToLog`. The fields
 * `parent`, `parentId` and `errorMessage` are shared state, so `init` must run before `burn`.
 */
package ji.server.burner;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import ji.annotate.Annotation;
import ji.annotate.AnnotationConstants;
import ji.annotate.AnnotationItem;
import ji.annotate.filter.AnnotationFilter;
import ji.awt.Bounds;
import ji.conversation.definition.ConversationKeys;
import ji.decoder.pdf.jiPdfBoxDecoder;
import ji.document.DocumentFlags;
import ji.document.DocumentModel;
import ji.filter.pdf.PdfBurner;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.io.StreamUtils;
import ji.io.TempFileManager;
import ji.logging.jiLogger;
import ji.res.MessageLookup;
import ji.res.ResourceLocator;
import view.util.EnvironmentCheck;
import view.util.ProcessUtil;
import view.util.StringUtil;
import view.util.SystemPaths;
import ji.v1event.ProgressEvent;
import ji.v1event.ProgressListener;
import startji.logging.jiLogManager;
import startji.util.StringBufferUtil;

/**
 * Holds per-call state in instance fields, so one instance should not run two burns at the same
 * time.
 */
public class jiPdfRedactionWriter implements PdfBurner {
	/**
	 * Document model set by `init`; it supplies flags, properties and the password, and is passed
	 * to each annotation's `prepare`.
	 */
	private DocumentModel parent = null;

	/**
	 * Conversation id set by `init`; it keys every message lookup, temp-file manager and log call.
	 */
	private String parentId = null;

	/**
	 * Text put before every line written by `logBurnText`; `init` turns a null value into an empty
	 * string.
	 */
	private String logMessagePrepend = null;

	/**
	 * Last failure text, set by the license check, the engine install or a failed run, and read
	 * through `getErrorMessage` after `burn` returns false.
	 */
	private String errorMessage = null;

	/**
	 * Static, so one installer is shared by all writers; `burn` asks it to install the engine on
	 * every call, and `executeCmdOutputToLog` asks it for the executable path.
	 */
	private static PdfRedactionInstaller platform = new PdfRedactionInstaller();

	/**
	 * Only stores its arguments and always returns true.
	 */
	public boolean init(DocumentModel dm, String conversationId, String logMessagePrepend) throws Exception {
		parent = dm;
		parentId = conversationId;
		this.logMessagePrepend = "";

		if (logMessagePrepend != null) 
			this.logMessagePrepend = logMessagePrepend;
		

		return true;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Points per inch in PDF user space, used to convert annotation pixels to points and back.
	 */
	private static final double DPI = 72.0;

	public static final String REDAXSERVER_APP_MASK = "##redaxserverapp##";

	/**
	 * Command template without a password; the null slots are filled by `burnAnnotations` at the
	 * INDEX_CMD_* positions, and slot 0 holds a mask replaced later by the real executable path.
	 */
	private static final String[] REDACTION_CMD_ARRAY = new String[] {
		REDAXSERVER_APP_MASK, "-impfile", null, "-o", null, "-redact", "-pref", null, "-remall", null
	};

	/**
	 * Same layout as the plain template plus a password option whose value goes in slot 11; it is
	 * chosen when the document has a password.
	 */
	private static final String[] REDACTION_CMD_ARRAY_PWD = new String[] {
		REDAXSERVER_APP_MASK, "-impfile", null, "-o", null, "-redact", "-pref", null, "-remall", null, "-d", null
	};

	/**
	 * Indexes into both command templates; the input PDF is the last entry of the plain array, and
	 * the password is only present in the longer one.
	 */
	private static final int INDEX_CMD_EXECUTABLE = 0;

	private static final int INDEX_CMD_TEMPLATE_XML = 2;

	private static final int INDEX_CMD_OUTPUTFILE = 4;

	private static final int INDEX_CMD_PREFS_XML = 7;

	private static final int INDEX_CMD_INPUTFILE = 9;

	private static final int INDEX_CMD_PASSWORD = 11;

	/**
	 * Parallel to `REDACTION_CMD_ARRAY`, entry for entry, marking which arguments are file paths;
	 * it is handed unchanged to `ProcessUtil.exec`.
	 */
	private static final boolean[] REDACTION_CMD_ARRAY_ISPATH = new boolean[] {
		true, false, true, false, true, false, false, true, false, true
	};

	private static final boolean[] REDACTION_CMD_PWD_ARRAY_ISPATH = new boolean[] {
		true, false, true, false, true, false, false, true, false, true, false, false
	};

	private final static String PAGENUM_MASK = "##PAGENUM##";

	private final static String LEFT_MASK = "##LEFT##";

	private final static String RIGHT_MASK = "##RIGHT##";

	private final static String TOP_MASK = "##TOP##";

	private final static String BOTTOM_MASK = "##BOTTOM##";

	private final static String ANNOTATIONS_MASK = "##ANNOTATIONS##";

	private final static String RED_COLOR_MASK = "##COLOR_RED##";

	private final static String GREEN_COLOR_MASK = "##COLOR_GREEN##";

	private final static String BLUE_COLOR_MASK = "##COLOR_BLUE##";

	private final static String FILL_COLOR_MASK = "##FILLCOLOR_MASK##";

	/**
	 * The template XML root; `getTemplate` swaps the annotations mask for the concatenated
	 * `<Annot>` entries.
	 */
	private final static String BURN_XMLTEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
			"<!-- redaxserver output.  Appligent, Inc. -->" + "<XML><Annots>" + ANNOTATIONS_MASK + "</Annots></XML>";

	/**
	 * One redaction rectangle in PDF points, with the page given 1-based; top and bottom are y
	 * values measured upward from the page origin.
	 */
	private final static String BURN_XMLTEMPLATE_SINGLEANNOTATION = "    <Annot " + " page=\"" + PAGENUM_MASK + "\""
			+ "        left=\"" + LEFT_MASK + "\"" + "        top=\"" + TOP_MASK + "\"" + "        right=\"" + RIGHT_MASK
			+ "\"" + "        bottom=\"" + BOTTOM_MASK + "\"" + "        fillWithBlankSpace=\"true\"" + "        allowRedactionWithoutExemption=\"true\"" + "    />";

	/**
	 * Preferences document; the fill-color mask appears three times (frame, fill and text color),
	 * and `getPreferences` replaces all three with the same RGB block.
	 */
	private final static String BURN_XMLPREFERENCES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<redaxserver version=\"1.0\">" + "<preferenceversion>1</preferenceversion>" + "<redaxpreferences>   "
			+ "<boxpreferences>      " + "<author></author>      " + "<category></category>      "
			+ "<exemptioncode></exemptioncode>      " + "<note></note>      " + "<boxcolor>         "
			+ "<red>255</red>         " + "<green>255</green>         " + "<blue>255</blue>      " + "</boxcolor>      "
			+ "<useredactionchar>false</useredactionchar>      "
			+ "<redactchar type=\"integer\">45</redactchar>      "
			+ "<fillwithblankspace>true</fillwithblankspace>   " + "</boxpreferences>   " + "<redaction>      "
			+ "<framecolor>"
			+ FILL_COLOR_MASK
			+ "      </framecolor>      "
			+ "<frametransparency>0.0</frametransparency>      "
			+ "<fillcolor>"
			+ FILL_COLOR_MASK
			+ "      </fillcolor>      "
			+ "<filltransparency>0.0</filltransparency>      "
			+ "<exemptioncodestyle>         "
			+ "<textcolor>"
			+ FILL_COLOR_MASK
			+ "         </textcolor>         "
			+ "<fontsize>8</fontsize>         "
			+ "<position><topleft/></position>         "
			+ "<write><remove/></write>      "
			+ "</exemptioncodestyle>   "
			+ "</redaction>   "
			+ "<options>      "
			+ "<removebracketsafterfindingbracketext>false</removebracketsafterfindingbracketext>      "
			+ "<preservebookmarks>false</preservebookmarks>      "
			+ "<allowredactionwithoutexemption>true</allowredactionwithoutexemption>      "
			+ "<condensefullyredactedpages>true</condensefullyredactedpages>   "
			+ "</options></redaxpreferences></redaxserver>";

	/**
	 * RGB fragment substituted into the preferences; for example `Color(0,0,0)` yields red, green
	 * and blue elements each holding 0.
	 */
	private final static String BURN_XMLPREFERENCES_FILLCOLOR = "            <red>" + RED_COLOR_MASK
			+ "</red>            " + "<green>" + GREEN_COLOR_MASK + "</green>            " + "<blue>" + BLUE_COLOR_MASK
			+ "</blue>";

	/**
	 * Returns false without touching the output on a license, install or run failure; on success
	 * it copies the last chained temp PDF to `outputPdfFile`. `jiBurn` is not used here, because
	 * each annotation builds its own bitmap description.
	 */
	public boolean burn(String inputPdfFile, String outputPdfFile, Annotation annotations, PageBitmap jiBurn, ProgressListener progressListener, String progressText, int progressStart, int progressEnd) throws Exception {
		if (!isLicensed(parentId)) {
			errorMessage = "PDF: " + MessageLookup.getMessage(1281, parentId);
			return false;
		}

		String tempPath = SystemPaths.getTempPath();
		String pdfBoxJarFolder = DataSource.resolvePath(ResourceLocator.getBaseDirectory(parentId), parentId) + "/res";

		// `installEngine` reports failure as a non-empty string, so an empty or null result means
		// the engine is ready.
		errorMessage = platform.installEngine(new RedactionLogger(this), parent, parentId, tempPath, pdfBoxJarFolder);
		if (!StringUtil.isEmptyString(errorMessage)) {
			return false;
		}

		TempFileManager fileSystem = TempFileManager.getInstance(parentId);

		// Page boxes and rotations, read once from the original input and reused for every color
		// pass, since redaction runs keep the page geometry.
		jiPdfBoxDecoder.PageInfo[] pages = jiPdfBoxDecoder.readPageInfos(parent, parentId, inputPdfFile);
		Vector tempFileList = new Vector();

		try {
			String processedFile = null;
			boolean success = true;

			// Working on a temp copy keeps `inputPdfFile` untouched; every file created is
			// recorded in `tempFileList` for the cleanup in `finally`.
			String currentFile = fileSystem.createTempFileName("pdf");
			DataSource.copy(inputPdfFile, currentFile, parent, parentId);
			tempFileList.add(currentFile);

			ArrayList redactionColors = new ArrayList();
			ArrayList coloredAnnots = new ArrayList();
			Color color = null;

			int numAnnotations = annotations.getCount();
			int totalRedactions = 0;
			int i = 0;

			// Each pass burns one color. For colors red, blue, red, green: pass one burns
			// annotations 0 and 2; pass two starts at 1 and burns blue; pass three skips 2 (red is
			// done) and burns 3. That makes three executable runs.
			for (i = 0; i < numAnnotations; i++) {
				int startIndex = i;
				color = null;
				coloredAnnots.clear();

				AnnotationFilter annotFilter = new AnnotationFilter(true,
						parent.isSet(DocumentFlags.BURN_FILTER_OPTION));

				// Finds the first accepted annotation from `startIndex` whose color has not yet
				// been burned; rejected ones are logged and skipped.
				while (color == null && startIndex < numAnnotations) {
					AnnotationItem annot = annotations.getAnnotation(startIndex);

					if (!annotFilter.accepts(annot)) {
						logBurnText("Could not permanently redact annotation: " + annot.toString());
						startIndex++;
						continue;
					}

					Color annotColor = annot.getColor();

					// Colors are compared with `equals`, so two annotations with the same RGB and
					// alpha share one pass.
					if (isColorInArray(redactionColors, annotColor)) {
						startIndex++;
						continue;
					}

					color = annotColor;
				}

				// No unburned color remains, so the chain is finished.
				if (color == null) {
					break;
				}

				processedFile = currentFile;
				redactionColors.add(color);

				// Collects every accepted annotation of this color from `startIndex` to the end.
				// Earlier ones cannot match, because an earlier match would have been chosen as
				// the color.
				for (int j = startIndex; j < numAnnotations; j++) {
					AnnotationItem annot = annotations.getAnnotation(j);

					if (annotFilter.accepts(annot)) {
						if (annot.getColor().equals(color))
							coloredAnnots.add(annot);
					} else {
						logBurnText("Could not permanently redact annotation: " + annot.toString());
					}
				}

				if (isLogging()) {
					String colorText = color != null ? color.toString() : "none";
					int numAnnots = coloredAnnots != null ? coloredAnnots.size() : 0;
					logBurnText("burn Annotations for a single color: " + colorText + " for number of annotations: " + numAnnots);
				}

				// The returned file becomes the input of the next pass; null marks a failed run
				// and stops the loop below.
				currentFile = burnAnnotations(pdfBoxJarFolder, processedFile, coloredAnnots, color, pages, fileSystem, tempFileList);

				if (currentFile == null) {
					success = false;
				}

				// Resumes scanning just after the annotation that chose this color, because the
				// loop's `i++` runs next.
				i = startIndex;
				totalRedactions += coloredAnnots.size();

				if (progressListener != null) {
					String prefix = "";
					if (progressText != null && progressText.length() > 0) {
						prefix = progressText + ": ";
					}
					// Integer arithmetic: with start 0, end 100 and 4 annotations the step is 25,
					// so 2 annotations burned gives 50.
					int progress = ((progressEnd - progressStart) / numAnnotations) * totalRedactions + progressStart;
					if (progress <= 0) {
						progress = progressStart;
					}
					progressListener.progressChanged(new ProgressEvent(this, prefix + MessageLookup.getMessage(1078, parentId), progress));
				}

				if (!success) {
					break;
				}
			}

			// On failure no output file is written, and `errorMessage` already holds the reason.
			if (success) {
				DataSource.copy(currentFile, outputPdfFile, parent, parentId);
				logBurnText("Succeeded in burning pdf to " + outputPdfFile);
			} else {
				logBurnText("Failed to burn pdf");
			}

			return success;
		} finally {
			// When the deletion flag is set, every temp PDF and XML is deleted, and each delete
			// error is reported without stopping the rest.
			if (parent.isSet(DocumentFlags.DELETE_TEMP_FILES)) {
				for (int i = 0; i < tempFileList.size(); i++) {
					String file = (String) tempFileList.get(i);
					try {
						if (DataSource.exists(file, parentId)) {
							DataSource.delete(file, parentId);
						}
					} catch (Exception e) {
						jiLogManager.handleException(parentId, e);
					}
				}
			} else {
				// Otherwise the temp files are copied into a debug subfolder and their names are
				// logged; a copy error is only logged, so `burn` still returns its result.
				try {
					File dir = new File(fileSystem.getDebugDirectory(), "redaxGenerated");
					dir.mkdirs();

					StringBuffer buff = new StringBuffer("Redaction files saved: ");
					for (int j = 0; j < tempFileList.size(); j++) {
						File inputFile = new File((String) tempFileList.get(j));
						File outputFile = new File(dir, inputFile.getName());
						StreamUtils.copyFile(inputFile, outputFile, parentId);
						buff.append("\n\t").append(outputFile.getName());
					}

					logBurnText(buff.toString());

				} catch (Exception e) {
					logBurnText("ERROR saving temporary redaction file: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Linear search using `Color.equals`; returns false for an empty list.
	 */
	private static final boolean isColorInArray(ArrayList list, Color c) {
		boolean ret = false;
		int len = list.size();

		for (int i = 0; i < len; i++) {
			ret = list.get(i).equals(c);

			if (ret)
				break;
		}

		return ret;
	}

	/**
	 * Gives only the file name when the PDF already sits in the working directory, otherwise the
	 * full path. For example, a file in the temp directory becomes just its name.
	 */
	private String getInputFile(String inputPdfFile, String workingDir) {
		String requiresAbsPath;
		File inputFile = new File(inputPdfFile);
		File parentDir = inputFile.getParentFile();
		boolean different = !parentDir.equals(new File(workingDir));

		if (different) {
			requiresAbsPath = inputPdfFile;
		} else {
			requiresAbsPath = inputFile.getName();
		}

		return requiresAbsPath;
	}

	/**
	 * Returns the absolute path of the new redacted PDF, or null on failure. The output,
	 * preferences and template files are created as temp files and added to `tempFileList` before
	 * the run.
	 */
	private final String burnAnnotations(String installFolder, String inputPdfFile, ArrayList coloredAnnots, Color currentColor, jiPdfBoxDecoder.PageInfo[] pages, TempFileManager ff, Vector tempFileList) throws Exception {
		File outputFile = new File(ff.createTempFileName("pdf"));
		tempFileList.add(outputFile.getAbsolutePath());
		String xmlPrefs = getPreferences(currentColor);
		String xmlBurn = getTemplate(coloredAnnots, pages, parent.isSet(DocumentFlags.ADD_PAGE_CLUDGES));
		File preferencesFile = new File(ff.createTempFileName("xml"));
		File templateFile = new File(ff.createTempFileName("xml"));
		// Both XML strings are written with the platform default charset from `getBytes()`.
		FileOutputStream fos = new FileOutputStream(preferencesFile);

		fos.write(xmlPrefs.getBytes());
		fos.close();
		fos = null;
		tempFileList.add(preferencesFile.getAbsolutePath());

		fos = new FileOutputStream(templateFile);
		fos.write(xmlBurn.getBytes());
		fos.close();

		tempFileList.add(templateFile.getAbsolutePath());

		// A non-null password selects the longer command template.
		String password = parent.getString(ConversationKeys.DOCUMENT_PASSWORD);

		String[] cmdArray = null;
		boolean[] isPathArray = null;

		if (password == null) {
			cmdArray = REDACTION_CMD_ARRAY;
			isPathArray = REDACTION_CMD_ARRAY_ISPATH;
		} else {
			cmdArray = REDACTION_CMD_ARRAY_PWD;
			isPathArray = REDACTION_CMD_PWD_ARRAY_ISPATH;
		}

		// Copies the template, so the static arrays are never changed and each pass starts from
		// clean slots.
		String[] cmdLine = new String[cmdArray.length];
		System.arraycopy(cmdArray, 0, cmdLine, 0, cmdArray.length);

		cmdLine[INDEX_CMD_TEMPLATE_XML] = templateFile.getName();
		cmdLine[INDEX_CMD_OUTPUTFILE] = outputFile.getName();
		cmdLine[INDEX_CMD_PREFS_XML] = preferencesFile.getName();
		// Template, output and preference files are given by bare name; they sit in the temp
		// directory, which is also the directory handed to `ProcessUtil.exec`.
		cmdLine[INDEX_CMD_INPUTFILE] = getInputFile(inputPdfFile, ff.getTempDirectory());

		if (password != null) {
			cmdLine[INDEX_CMD_PASSWORD] = password;
		}

		logBurnText("XML Template:");
		logBurnText(xmlBurn);
		logBurnText("XML Preferences:");
		logBurnText(xmlPrefs);

		// `installFolder` is used only to find the executable; the process runs against the temp
		// directory.
		boolean suc = executeCmdOutputToLog(cmdLine, isPathArray, installFolder, ff.getTempDirectory(), outputFile);
		if (suc) {
			suc = outputFile.exists();

			if (suc == false) {
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < cmdLine.length; i++) {
					if (i > 0) {
						buf.append(" ");
					}
					// keep the document password out of the log
					if (password != null && i == INDEX_CMD_PASSWORD) {
						buf.append("****");
					} else {
						buf.append(cmdLine[i]);
					}
				}
				logBurnText("Error processing PDF with command " + buf.toString());

				if (errorMessage == null) {
					errorMessage = MessageLookup.getMessage(1410, parentId);
				}
			}
		}

		if (suc) {
			return outputFile.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Returns true only for exit code 0 with the expected output present. Every other outcome,
	 * thrown errors included, logs a reason and sets message 1410.
	 */
	private final boolean executeCmdOutputToLog(String[] cmdWithParams, boolean[] isPathArray, String workingDirectory, String tempDirectory, File expectedOutputFile) throws Exception {
		try {
			String cmdLine[] = new String[cmdWithParams.length];
			System.arraycopy(cmdWithParams, 0, cmdLine, 0, cmdWithParams.length);

			// Swaps the app mask in slot 0 for the installed executable's absolute path, on a
			// private copy.
			cmdLine[INDEX_CMD_EXECUTABLE] = platform.getInstallFile(workingDirectory, false).getAbsolutePath();

			logCmdLine(cmdLine);

			java.lang.Process pr = null;
			int exitValue = 0;
			String reason = null;
			jiLogger logger = new RedactionLogger(this);
			pr = ProcessUtil.exec(cmdLine, isPathArray, tempDirectory, parentId, logger);
			// Both output streams are drained on their own threads, so the child cannot block on a
			// full pipe while `waitFor` waits.
			ProcessUtil.StreamGobbler errorStream = new ProcessUtil.StreamGobbler(pr.getErrorStream(), parentId, logger);
			ProcessUtil.StreamGobbler outputStream = new ProcessUtil.StreamGobbler(pr.getInputStream(), parentId, logger);
			errorStream.start();
			outputStream.start();

			// Blocks until the process ends; the failure reason comes from stderr first and falls
			// back to stdout.
			exitValue = pr.waitFor();
			if (exitValue != 0) {
				logBurnText("Exit value failure: " + exitValue);

				reason = errorStream.getFailureText();

				if (reason == null) {
					reason = outputStream.getFailureText();
				}

				if (reason != null) {
					logBurnText("Reason for failure: " + reason);
				}

				errorMessage = MessageLookup.getMessage(1410, parentId);
				return false;
			} else {
				// A zero exit code is not trusted alone; the output file must also exist.
				boolean exists = expectedOutputFile.exists();

				if (exists == false) {
					logBurnText("Output file not found, failure detected.");

					reason = errorStream.getFailureText();

					if (reason == null) {
						reason = outputStream.getFailureText();
					}

					if (reason != null) {
						logBurnText("Reason for failure: " + reason);
					}

					errorMessage = MessageLookup.getMessage(1410, parentId);
					return false;
				} else {
					return true;
				}
			}
		} catch (Throwable e) {
			String reason = e.getMessage();
			if (reason == null) {
				reason = e.toString();
			}

			logBurnText("Reason for failure: " + reason);
			jiLogManager.logTraceStackTrace(parentId, e);
			errorMessage = MessageLookup.getMessage(1410, parentId);
			return false;
		}
	}

	/**
	 * Works on a clone, so the real command keeps the password while only the logged copy shows
	 * asterisks.
	 */
	private String logCmdLine(String[] cmdLine) {
		// keep the document password out of the log
		String[] maskedCmdLine = cmdLine.clone();
		if (maskedCmdLine.length > INDEX_CMD_PASSWORD && maskedCmdLine[INDEX_CMD_PASSWORD] != null) {
			maskedCmdLine[INDEX_CMD_PASSWORD] = "****";
		}

		String ret = ProcessUtil.toCommandLine(maskedCmdLine);

		logBurnText(ret.toString());

		return ret;
	}

	/**
	 * Fills the RGB fragment first and then substitutes it for every fill-color mask, so frame,
	 * fill and text share one color.
	 */
	private static final String getPreferences(Color fillColor) {
		String r = Integer.toString(fillColor.getRed());
		String g = Integer.toString(fillColor.getGreen());
		String b = Integer.toString(fillColor.getBlue());

		StringBuffer buf = new StringBuffer(BURN_XMLPREFERENCES_FILLCOLOR);
		replaceAllText(buf, RED_COLOR_MASK, r);
		replaceAllText(buf, GREEN_COLOR_MASK, g);
		replaceAllText(buf, BLUE_COLOR_MASK, b);

		String fillColorString = buf.toString();

		buf = new StringBuffer(BURN_XMLPREFERENCES);
		replaceAllText(buf, FILL_COLOR_MASK, fillColorString);

		return buf.toString();
	}

	/**
	 * Builds one `<Annot>` per annotation of the current color. When `addAllPageCludges` is true
	 * it also adds one small rectangle per page, numbered from 1.
	 */
	private final String getTemplate(ArrayList coloredAnnots, jiPdfBoxDecoder.PageInfo[] pages, boolean addAllPageCludges) {
		StringBuffer buf = null;
		StringBuffer tempBuf = new StringBuffer(BURN_XMLTEMPLATE);

		String annotationsString = "";
		int len = coloredAnnots.size();

		for (int i = 0; i < len; i++) {
			buf = getAnnotationTemplateText((AnnotationItem) coloredAnnots.get(i), pages);
			annotationsString += buf;
		}

		if (addAllPageCludges) {
			len = pages.length;

			for (int i = 0; i < len; i++) {
				buf = getPageCludgeAnnotation(i + 1);
				annotationsString += buf.toString();
			}
		}

		replaceAllText(tempBuf, ANNOTATIONS_MASK, annotationsString);

		return tempBuf.toString();
	}

	/**
	 * A 1 by 1 point rectangle at the page origin: left 0, bottom 0, right 1, top 1.
	 */
	private static final StringBuffer getPageCludgeAnnotation(int pageNum) {
		StringBuffer buf = new StringBuffer(BURN_XMLTEMPLATE_SINGLEANNOTATION);
		replaceAllText(buf, PAGENUM_MASK, Integer.toString(pageNum));
		replaceAllText(buf, LEFT_MASK, Double.toString(0D));
		replaceAllText(buf, RIGHT_MASK, Double.toString(1D));
		replaceAllText(buf, TOP_MASK, Double.toString(1D));
		replaceAllText(buf, BOTTOM_MASK, Double.toString(0D));

		return buf;
	}

	/**
	 * Converts an annotation's pixel bounds into PDF points on its page, taking rotation and the
	 * crop box offset into account. Returns null for a null annotation.
	 */
	private final StringBuffer getAnnotationTemplateText(AnnotationItem annot, jiPdfBoxDecoder.PageInfo[] pages) {
		boolean isLogging = isLogging();

		if (annot == null) {
			if (isLogging) {
				logBurnText("Annotation is null so cannot create template text");
			}

			return null;
		}

		StringBuffer buf = null;
		int pageNumber = annot.getPageNumber(-1);
		jiPdfBoxDecoder.PageInfo pageInfo = null;

		// Page numbers are 1-based, so page 1 reads `pages[0]`.
		if (pages != null && pages.length >= pageNumber) {
			pageInfo = pages[pageNumber - 1];
		}

		PageBitmap jiBurn = new PageBitmap();
		jiBurn.setDpiX(200.0);
		jiBurn.setDpiY(200.0);
		int pageRotation = 0;

		if (pageInfo != null)
			pageRotation = pageInfo.rotation;

		// Crop box size in points; a 612 by 792 point page gives width 612 and height 792.
		int width = (int) (pageInfo.upperRightX - pageInfo.lowerLeftX);
		int height = (int) (pageInfo.upperRightY - pageInfo.lowerLeftY);
		// Despite the names, these are sizes at 200 dpi: 612 / 72 * 200 = 1700 and 792 / 72 * 200
		// = 2200. They are swapped for 90 and 270 degree pages.
		int pixelWidthAt72DPI = (int) ((width / DPI) * jiBurn.getDpiX());
		int pixelHeightAt72DPI = (int) ((height / DPI) * jiBurn.getDpiY());

		if (pageRotation == 0 || pageRotation == 180) {
			jiBurn.setWidth(pixelWidthAt72DPI);
			jiBurn.setHeight(pixelHeightAt72DPI);
		} else {
			jiBurn.setWidth(pixelHeightAt72DPI);
			jiBurn.setHeight(pixelWidthAt72DPI);
		}

		jiBurn.displayWidth = jiBurn.getWidth();
		jiBurn.displayHeight = jiBurn.getHeight();
		jiBurn.pageNumber = pageNumber;

		// Lays the annotation out against this 200 dpi page description, which fills its bounds,
		// DPI and page size.
		annot.prepare(parent, parent.getProperties(), jiBurn, "", parent);

		Bounds r = annot.getBounds();

		if (isLogging) {
			if (r == null) {
				logBurnText("Annotation has no bounds: " + annot.toString());
			} else {
				logBurnText("Annotation coordinates: " + r.toString());
			}
		}

		double dpiX = annot.getDpiX();
		double dpiY = annot.getDpiY();

		if (isLogging) {
			logBurnText("Annotation DPI: " + dpiX + ", " + dpiY);
		}

		Dimension pageSize = annot.getPageSize();

		if (pageSize == null) {
			if (isLogging) {
				logBurnText("Annotation has no page size");
			}

			if (pageInfo != null && jiBurn != null) {
				int pdfWidth = jiBurn.getWidth();
				int pdfHeight = jiBurn.getHeight();

				pageSize = new Dimension(pdfWidth, pdfHeight);

				if (isLogging) {
					logBurnText("Using PDF CropBox in Pixels (72.0 dpi) found in PDF : " + pageSize.toString());
				}
			}
		} else {

			// An unset DPI is derived from the pixel page size over the point width: 1700 / 612 *
			// 72 = 200.0, truncated to one decimal.
			if (dpiX == AnnotationConstants.UNSET_DPI) {
				dpiX = roundToDecimals((pageSize.getWidth() / width) * DPI, 1);
			}

			if (dpiY == AnnotationConstants.UNSET_DPI) {
				dpiY = roundToDecimals((pageSize.getHeight() / height) * DPI, 1);
			}

			if (isLogging) {
				logBurnText("Page Size Used in pixels (" + dpiX + ", " + dpiY + " dpi): " + pageSize.toString());
			}
		}

		// Flips y from a top-left pixel origin to a bottom-up one. With page height 2200 and
		// bounds y=200, height=100, top is 2000 and bottom is 1900.
		double x = r.x;
		double x2 = r.x + r.width;
		double y = pageSize.height - r.y;
		double y2 = pageSize.height - r.y - r.height;

		double pageHeight = pageSize.height;
		double pageWidth = pageSize.width;

		if (isLogging) {
			logBurnText("Annotation PDF origin coords: " + x + ", " + y + ", " + x2 + ", " + y2);
		}

		// Angles are in degrees; the x and y arguments pair so the two corners stay opposite
		// corners after turning.
		if (pageRotation != 0) {
			// rotate both corners by the page rotation, then shift them back onto the page
			double theta = pageRotation * (Math.PI / 180);
			double tempX = ((Math.cos(theta) * x) - (Math.sin(theta) * y2));
			double tempY = ((Math.sin(theta) * x) + (Math.cos(theta) * y2));

			double tempX2 = ((Math.cos(theta) * x2) - (Math.sin(theta) * y));
			double tempY2 = ((Math.sin(theta) * x2) + (Math.cos(theta) * y));

			// The offsets bring turned coordinates back to positive values. At 90 degrees cos is
			// about 0 and sin about 1, so x becomes pageHeight minus old bottom, and y becomes old
			// right.
			switch (pageRotation) {
				case 90:
					tempX += pageHeight;
					tempX2 += pageHeight;
					break;

				case 180:
					tempX += pageWidth;
					tempY += pageHeight;

					tempX2 += pageWidth;
					tempY2 += pageHeight;
					break;

				case -90:
				case 270:
					tempY += pageWidth;
					tempY2 += pageWidth;
					break;

				default:
					break;
			}

			x = tempX;
			y = tempY2;
			x2 = tempX2;
			y2 = tempY;
		}

		if (isLogging) {
			logBurnText("Actual annotation Coordinates before converting to PDF Coordinates: " + x + ", " + y + ", " + x2 + ", " + y2);
		}

		// Scales pixels to points; at 200 dpi the factor is 0.36, so x=200 becomes 72 and top 2000
		// becomes 720.
		x = x * (DPI / dpiX);
		x2 = x2 * (DPI / dpiX);
		y = y * (DPI / dpiY);
		y2 = y2 * (DPI / dpiY);

		// Shifts into the page's coordinate space when the crop box does not start at the origin.
		if (pageInfo != null) {
			x += pageInfo.lowerLeftX;
			x2 += pageInfo.lowerLeftX;
			y += pageInfo.lowerLeftY;
			y2 += pageInfo.lowerLeftY;

			if (isLogging) {
				logBurnText("PDF Crop Box (" + DPI + " dpi): " + pageInfo.lowerLeftX + ", " + pageInfo.lowerLeftY);
			}
		}

		buf = new StringBuffer(BURN_XMLTEMPLATE_SINGLEANNOTATION);

		replaceAllText(buf, PAGENUM_MASK, Integer.toString(pageNumber));
		replaceAllText(buf, LEFT_MASK, Double.toString(x));
		replaceAllText(buf, RIGHT_MASK, Double.toString(x2));
		replaceAllText(buf, TOP_MASK, Double.toString(y));
		replaceAllText(buf, BOTTOM_MASK, Double.toString(y2));

		return buf;
	}

	/**
	 * Truncates toward zero rather than rounding: `roundToDecimals(199.96, 1)` gives 1999 / 10 =
	 * 199.9.
	 */
	public static double roundToDecimals(double d, int c) {
		int temp = (int) (d * Math.pow(10, c));

		return (temp / Math.pow(10, c));
	}

	/**
	 * Each pass searches again from the start of the buffer and replaces the first match, until no
	 * match is left.
	 */
	private final static void replaceAllText(StringBuffer buf, String textToReplace, String replaceWith) {
		int index = -1;
		while ((index = buf.toString().indexOf(textToReplace)) != -1) {
			StringBufferUtil.replace(buf, index, (index + textToReplace.length()), replaceWith);
		}
	}

	/**
	 * Burn logging is active only at trace level 3.
	 */
	private final boolean isLogging() {
		return jiLogManager.isTrace(3);
	}

	/**
	 * Delegates to the environment's redaction license check for this conversation.
	 */
	public final boolean isLicensed(String conversationId) {
		return EnvironmentCheck.isRedactionLicensed(conversationId);
	}

	/**
	 * Adapts the process and installer logging callbacks to this writer. Plain messages go through
	 * `logBurnText` and its masking; exception messages are logged at trace level 5, with the
	 * stack trace added.
	 */
	private class RedactionLogger implements jiLogger {
		jiPdfRedactionWriter writer = null;

		public RedactionLogger(jiPdfRedactionWriter writer) {
			this.writer = writer;
		}

		public void log(String text) {
			writer.logBurnText(text);
		}

		public void log(String text, Throwable t) {
			if (jiLogManager.isTrace(5)) {
				if (text != null) {
					jiLogManager.logText(writer.parentId, text);
				}
			}

			jiLogManager.logTraceStackTrace(writer.parentId, t);
		}
	}

	/**
	 * Does nothing unless trace level 3 is on, and each line gets `logMessagePrepend`.
	 */
	private void logBurnText(String text) {
		if (isLogging()) {
			// hide the license key that follows the registration prefix
			String prefix = "Registration Number ";
			int index = text.indexOf(prefix);

			// Replaces the 29 characters that follow the prefix, the length of the placeholder
			// string, with a marker. For example, "Registration Number " followed by a key and
			// more text keeps only the prefix, the marker and the text after the key.
			if (index != -1) {
				index += prefix.length();
				String licStr = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";

				String temp = text.substring(0, index);
				temp += "#LICSTR#";
				text = temp + text.substring((index + licStr.length()));
			}

			jiLogManager.logText(parentId, logMessagePrepend + text);
		}
	}
}
