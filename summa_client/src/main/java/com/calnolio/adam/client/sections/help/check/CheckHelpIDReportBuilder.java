/*
 * Collects the help IDs referenced in files under a base directory and asks the server for a table
 * report on them. The directory tree is walked breadth first, and each file is sent by extension
 * to a parser. Java sources are scanned line by line with a regex for HelpID.create(" literals,
 * and .lnprg/.lnapp files are deserialized so the help locations of their HelpConfigurationHolder
 * nodes can be read. All parsers fill one shared map from help ID to the files that reference it
 * and report the largest source count seen. That map and count go to
 * AdamHelpServlet.readHelpIDReport. The walk checks for a user abort at each file and reports
 * status every 100 files.
 */
package com.calnolio.adam.client.sections.help.check;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.adam.shared.idcheck.HelpIDTopicObject;
import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.io.IDEFileFormatException;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDESerializationUtil;
import com.calnolio.common.ide.nodes.mainclasses.HelpConfigurationHolder;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;

/**
 * Builds the help ID report.
 */
public class CheckHelpIDReportBuilder {

	/**
	 * Matches the literal prefix followed by any run of characters other than a double quote, ^ or
	 * ). The match therefore stops before the closing quote. The unescaped dot matches any single
	 * character, so the prefix length still holds.
	 */
	private static final String HELP_ID_REGEX = "HelpID.create[(][\"][^\"^)]*";
	private static final Pattern HELP_ID_PATTERN = Pattern.compile(HELP_ID_REGEX);
	/**
	 * Length is 15. For HelpID.create("topic.main"), the text from match start plus 15 up to match
	 * end is topic.main.
	 */
	private static final int HELP_ID_PREFIX_LENGTH = "HelpID.create(\"".length();	

	/**
	 * Builds the report by parsing .java and .lnprg/.lnapp files for help IDs and
	 * querying the server via AdamHelpServlet.readHelpIDReport.
	 * 
	 * @return simple table report containing helpID report data
	 * @throws IOException if a file could not be read
	 * @throws UserAbortedException if the user aborted
	 */
	public static SimpleTableReport buildReport(UIContext uiContext, final TreeDataNode projectDataNode,
	        final File baseDir, final FileFilter fileFilter, ServletRequestAbortController pingController,
	        StatusListener statusListener) throws IOException, UserAbortedException {
		// A TreeMap keeps the help IDs sorted in the map sent to the server.
		Map<String, HelpIDTopicObject> helpIDs = new TreeMap<>();

		final int maxFileReferences = parseSourceFiles(baseDir, fileFilter, helpIDs, pingController, statusListener);

		statusListener.statusChanged(new Status(UIText.DE("Erzeuge Bericht..."), null));
		// On a server error the user sees a message and the report is SimpleTableReport.EMPTY.
		return readReport(uiContext, projectDataNode, helpIDs, maxFileReferences, pingController);
	}

	private static int parseSourceFiles(File baseDir, FileFilter fileFilter,
	        Map<String, HelpIDTopicObject> helpIDs, UserAbortController pingController,
	        StatusListener statusListener) throws IOException, UserAbortedException {
		final String baseDirPath = baseDir.getPath();
		int filesFound = 0;
		int maxFileReferences = 0;

		// .lnprg and .lnapp both use IDE parsing. A file with any other extension makes the walk
		// throw, so fileFilter must accept only directories and these three extensions.
		Map<String, HelpIDFileParser> parsers = new HashMap<>();
		parsers.put("java", new SourceFileParser());
		parsers.put("lnprg", new IDEFileParser());
		parsers.put("lnapp", new IDEFileParser());

		List<File> filesToProcess = new ArrayList<>();
		// The list works as a queue: remove(0) gives breadth-first order. The base directory
		// itself is added without passing through fileFilter.
		filesToProcess.add(baseDir);

		while (!filesToProcess.isEmpty()) {
			File currentFile = filesToProcess.remove(0);
			pingController.checkUserAborted();

			if (currentFile.isDirectory()) {
				File[] files = currentFile.listFiles(fileFilter);
				// listFiles returns null when the directory cannot be read, and that directory is
				// then skipped.
				if (files != null) {
					filesToProcess.addAll(Arrays.asList(files));
				}
			} else {
				final String filePathName = currentFile.toString();
				// Path relative to baseDir, used as the recorded source name. For example, base
				// /src and file /src/a/B.java give a/B.java.
				final String fileName = filePathName.substring(baseDirPath.length() + 1, filePathName.length());
				final String extension = getFileExtension(fileName);

				HelpIDFileParser helpIDFileParser = parsers.get(extension);
				if (helpIDFileParser == null) {
					throw new IllegalStateException("unknown parser for file extension "+extension);
				}
				// Keeps the overall maximum across files, not a sum.
				maxFileReferences = Math.max(maxFileReferences,
						helpIDFileParser.parseFile(currentFile, fileName, helpIDs, pingController));

				filesFound++;
				// Only regular files are counted, so directories never trigger a status update.
				if (filesFound % 100 == 0) { // every 100 files found
					statusListener.statusChanged(new Status(UIText.textDE("%1 durchsuchte Quelldateien...")
						.param("%1", filesFound).build(), null));
				}
			}
		}
		return maxFileReferences;
	}

	/**
	 * Text after the last dot: a/B.java gives java, and a name without a dot gives an empty
	 * string.
	 */
	private static String getFileExtension(String fileName) {
		int idx = fileName.lastIndexOf('.');
		return (idx != -1) ? fileName.substring(idx + 1) : "";
	}

	/**
	 * Returns the source count of the ID after recording it: 1 for a newly seen ID, or otherwise
	 * the entry's size after insertSource.
	 */
	private static int recordHelpIdSource(String sourceFile, Map<String, HelpIDTopicObject> helpIDs, String helpId) {
		HelpIDTopicObject helpIdEntry = helpIDs.get(helpId);
		if (helpIdEntry == null) {
			helpIDs.put(helpId, new HelpIDTopicObject(helpId, sourceFile));
			return 1;
		} else {
			helpIdEntry.insertSource(sourceFile);
			return helpIdEntry.getSourceSize();
		}
	}

	private static SimpleTableReport readReport(UIContext uiContext, TreeDataNode projectDataNode,
	        Map<String, HelpIDTopicObject> helpIDs, int maxFileReferences, ServletRequestAbortController pingController) {
		try {
			// The abort controller is passed to the servlet access, so the request can be
			// cancelled.
			return ServletAccess.get(AdamHelpServlet.class, pingController)
					.readHelpIDReport(projectDataNode.getObjectID(), helpIDs, maxFileReferences);
		} catch (ServerAccessException sax) {
			ServerAccessUIUtil.showErrorMessage(uiContext, sax);
			return SimpleTableReport.EMPTY;
		}
	}

	/**
	 * Contract: add every help ID found in the file to the map, and return the largest source
	 * count any of them reached.
	 */
	private interface HelpIDFileParser {
		int parseFile(File currentFile, String fileName, Map<String, HelpIDTopicObject> helpIDs, UserAbortController controller)
				throws IOException, UserAbortedException;
	}

	private static class SourceFileParser implements HelpIDFileParser {

		@Override
		public int parseFile(File currentFile, String fileName, Map<String, HelpIDTopicObject> helpIDs, UserAbortController pingController)
				throws IOException, UserAbortedException {

			int maxFileReferences = 0;
			pingController.checkUserAborted();
			try (BufferedReader br = new BufferedReader(new FileReader(currentFile))) {
				String line;
				while ((line = br.readLine()) != null) {
					Matcher regexMatcher = HELP_ID_PATTERN.matcher(line);
					// Loops with find, so several help IDs on one line are all recorded.
					while (regexMatcher.find()) {
						String helpId = line.substring(regexMatcher.start() + HELP_ID_PREFIX_LENGTH, regexMatcher.end());
						maxFileReferences = Math.max(recordHelpIdSource(fileName, helpIDs, helpId), maxFileReferences);
					}
				}
			}
			return maxFileReferences;
		}
	}

	private static class IDEFileParser implements HelpIDFileParser {

		@Override
		public int parseFile(File currentFile, String fileName, Map<String, HelpIDTopicObject> helpIDs, UserAbortController pingController)
				throws IOException, UserAbortedException {
			IDEProgram program;
			try {
				// A bad file format is turned into an IllegalStateException naming the file, which
				// aborts the whole build.
				program = IDESerializationUtil
						.readExecutableWithoutLicenseChecking(new BufferedInputStream(new FileInputStream(currentFile)));
			} catch (IDEFileFormatException e1) {
				throw new IllegalStateException("Encountered illegal file format during parsing of "+currentFile.getName(), e1);
			}
			// Iterates every node below the project root and keeps only HelpConfigurationHolder
			// nodes.
			Iterator<IDENode<?>> it = new IteratorUtil.ClassFilterIterator<>(IDENode.getTreeIterator(program
					.getProjectNode().getRootNode()), HelpConfigurationHolder.class);

			int maxFileReferences = 0;
			pingController.checkUserAborted();
			while (it.hasNext()) {
				HelpConfigurationHolder helpConfigurationHolder = (HelpConfigurationHolder) it.next();
				String helpLocation = helpConfigurationHolder.getHelpConfiguration().getHelpLocation().stringValue();
				// A null URL means the location is not an internal reference; such locations, and
				// references without a helpidstring key, add nothing.
				InternalURL url = InternalURL.parseInternalReference(helpLocation);
				if (url != null) {
					if (url.containsKey("helpidstring")) {
						String helpId = url.getString("helpidstring");
						maxFileReferences = Math.max(recordHelpIdSource(fileName, helpIDs, helpId), maxFileReferences);
					}
				}
			}
			return maxFileReferences;
		}

	}
}
