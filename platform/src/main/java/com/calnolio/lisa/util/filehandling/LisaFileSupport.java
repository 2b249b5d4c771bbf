/*
 * Shows the application's Swing file choosers and checks target files before writing. Each chooser
 * is built by createChooser and starts in a folder kept in a shared static field. Each approved
 * choice stores its folder back there, so the next chooser opens where the user last was.
 * Extension lists become filters through addFilters; the save chooser and checkFileForWriting add
 * a missing extension through hasExtension and appendFileNameExtension. The checks report problems
 * in message dialogs and return null instead of throwing.
 */
package com.calnolio.lisa.util.filehandling;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.calnolio.base.collection.list.IList;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.JdkFileBridge;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * File choosers and file checks of the application. The choosers start in the folder last used.
 */
@SuppressWarnings("rawtypes")
public final class LisaFileSupport {

	public static final FileFilter EXCEL_FILE_FILTER = new FileNameExtensionFilter("Excel-Dateien (*.xlsx, *.xls)",
			"xlsx", "xls");
	public static final FileFilter EXCEL_FILE_MACROS_ALLOWED_FILTER = new FileNameExtensionFilter(
			"Excel-Dateien (*.xlsx, *.xlsm, *.xls)", "xlsx", "xlsm", "xls");
	/** The same files, as a plain file filter. */
	public static final FileFilter EXCEL_FILE_MACROS_ALLOWED_FILTER_LEGACY = new FileNameExtensionFilter(
			"Excel-Dateien (*.xlsx, *.xlsm, *.xls)", "xlsx", "xlsm", "xls");
	public static final FileFilter DASHBOARD_FILE_FILTER = new FileNameExtensionFilter("Dashboard-Dateien (*.lndb)",
			"lndb");
	public static final FileFilter SCRIPT_FILE_FILTER = new FileNameExtensionFilter("Skript-Dateien (*.lnscript)",
			"lnscript");

	/**
	 * Shared by all choosers and read and written only through the synchronized setter and getter;
	 * null means the user default folder is used.
	 */
	private static File currentDirectory;

	private LisaFileSupport() {
	}

	/** The user's documents folder if there is one, else the home folder. */
	@NotNull
	public static File getUserDefaultDirectory() {
		File home = new File(System.getProperty("user.home"));
		File documents = new File(home, "Documents");
		return documents.isDirectory() ? documents : home;
	}

	/** The folder the next chooser starts in. */
	public static synchronized void setFileChooserDirectory(@Nullable File directory) {
		// A null, a plain file or a missing folder clears the remembered folder, so no path is
		// kept that the chooser could not open.
		currentDirectory = directory != null && directory.isDirectory() ? directory : null;
	}

	private static synchronized File getFileChooserDirectory() {
		// Checked again on each read, because the folder may have been removed since it was
		// remembered.
		return currentDirectory != null && currentDirectory.isDirectory() ? currentDirectory : getUserDefaultDirectory();
	}

	// ---- open

	/** Any file. */
	@Nullable
	public static File displayOpenFileChooser(@NotNull Data title, @Nullable XWindow owner) {
		return displayOpenFileChooser((FileFilter) null, title, owner);
	}

	@Nullable
	public static File displayOpenFileChooser(@Nullable FileFilter filter, @NotNull Data title, @Nullable XWindow owner) {
		JFileChooser chooser = createChooser(title);
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		return open(chooser, owner);
	}

	/**
	 * @param extensions the extensions offered, one filter each, plus one filter of them all
	 * @param filterIndex the filter selected first: an index into extensions, or -1 for all of them
	 */
	@Nullable
	public static File displayOpenFileChooser(@NotNull String[] extensions, int filterIndex, @NotNull Data title,
			@Nullable XWindow owner) {
		JFileChooser chooser = createChooser(title);
		addFilters(chooser, extensions, filterIndex);
		return open(chooser, owner);
	}

	/** Several files; empty if cancelled. */
	@NotNull
	public static IList<File> displayOpenMultiFileChooser(@Nullable FileFilter filter, @NotNull Data title,
			@Nullable XWindow owner) {
		JFileChooser chooser = createChooser(title);
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		return openMulti(chooser, owner);
	}

	/** Several files of the extensions (see {@link #displayOpenFileChooser(String[], int, Data, XWindow)}). */
	@NotNull
	public static IList<File> displayOpenMultiFileChooser(@NotNull String[] extensions, int filterIndex,
			@NotNull Data title, @Nullable XWindow owner) {
		JFileChooser chooser = createChooser(title);
		addFilters(chooser, extensions, filterIndex);
		return openMulti(chooser, owner);
	}

	private static IList<File> openMulti(JFileChooser chooser, @Nullable XWindow owner) {
		// Must be set before the dialog is shown, so that the user can pick several files and
		// getSelectedFiles returns them all.
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(owner == null ? null : owner.getWindow()) != JFileChooser.APPROVE_OPTION) {
			return IList.of();
		}
		File[] files = chooser.getSelectedFiles();
		if (files.length > 0) {
			setFileChooserDirectory(files[0].getParentFile());
		}
		return IList.ofAll(Arrays.asList(files));
	}

	// ---- save

	@Nullable
	public static File displaySaveFileChooser(@NotNull String[] extensions, @NotNull Data title, @Nullable XWindow owner) {
		// Filter index 0 preselects the first extension's own filter when several extensions are
		// given; with one extension, its filter is the only one.
		return displaySaveFileChooser(null, extensions, 0, title, owner);
	}

	@Nullable
	public static File displaySaveFileChooser(@Nullable String defaultFileName, @NotNull String[] extensions,
			@NotNull Data title, @Nullable XWindow owner) {
		return displaySaveFileChooser(defaultFileName, extensions, 0, title, owner);
	}

	/**
	 * The file to save to, with the extension of the chosen filter appended if it was left out;
	 * null if cancelled. Overwriting is not asked here (see {@link #checkFileForWriting}).
	 */
	@Nullable
	public static File displaySaveFileChooser(@Nullable String defaultFileName, @NotNull String[] extensions,
			int filterIndex, @NotNull Data title, @Nullable XWindow owner) {
		JFileChooser chooser = createChooser(title);
		addFilters(chooser, extensions, filterIndex);
		if (defaultFileName != null && !defaultFileName.isEmpty()) {
			// The default name is placed in the starting folder, so that the chooser opens there
			// with the name filled in.
			chooser.setSelectedFile(new File(getFileChooserDirectory(), defaultFileName));
		}
		if (chooser.showSaveDialog(owner == null ? null : owner.getWindow()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		setFileChooserDirectory(file.getParentFile());
		// Example: extensions {xlsx, xls} and the name typed as report. With the filter *.xls
		// selected, the file becomes report.xls. The combined filter lists two extensions and the
		// accept-all filter is no FileNameExtensionFilter, so both fall back to the first,
		// report.xlsx. A name ending in .XLS is kept as typed. With no extensions, nothing is
		// appended.
		if (!hasExtension(file, extensions)) {
			String extension = extensions.length == 0 ? null : extensions[0];
			if (chooser.getFileFilter() instanceof FileNameExtensionFilter) {
				String[] chosen = ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions();
				extension = chosen.length == 1 ? chosen[0] : extension;
			}
			if (extension != null) {
				file = new File(file.getParentFile(), appendFileNameExtension(file.getName(), extension));
			}
		}
		return file;
	}

	// ---- checks

	/** Like {@link #checkFileForWriting(File, String, XWindow, boolean, boolean)} asking before overwriting. */
	@Nullable
	public static File checkFileForWriting(@Nullable File file, @Nullable String extension, @Nullable XWindow owner) {
		// Defaults: the user is asked before an existing file is overwritten, and a folder is not
		// accepted as the target.
		return checkFileForWriting(file, extension, owner, false, true);
	}

	/**
	 * The file that may be written, or null (after telling the user why) if it may not.
	 *
	 * @param extension appended when the name lacks it (null: none)
	 * @param overwriteConfirmed true if the user already agreed to overwrite an existing file
	 * @param mustBeFile false if the target may be a folder
	 */
	@Nullable
	public static File checkFileForWriting(@Nullable File file, @Nullable String extension, @Nullable XWindow owner,
			boolean overwriteConfirmed, boolean mustBeFile) {
		if (file == null) {
			return null;
		}
		// Going through the absolute form gives a bare relative name a parent folder, so the
		// renamed file stays beside it. When mustBeFile is false, no extension is appended.
		if (extension != null && mustBeFile && !hasExtension(file, new String[] { extension })) {
			file = new File(file.getAbsoluteFile().getParentFile(), appendFileNameExtension(file.getName(), extension));
		}
		java.awt.Window window = owner == null ? null : owner.getWindow();
		// A folder is refused when a file is required; otherwise it is accepted if it is writable.
		if (file.isDirectory()) {
			if (mustBeFile) {
				JOptionPane.showMessageDialog(window, "\"" + file + "\" ist ein Ordner.", "Datei speichern",
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
			if (!Files.isWritable(file.toPath())) {
				JOptionPane.showMessageDialog(window, "In den Ordner \"" + file + "\" kann nicht geschrieben werden.",
						"Datei speichern", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			return file;
		}
		// The parent is null for a root path and missing when the typed folder does not exist;
		// both end in an error message.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent == null || !parent.isDirectory()) {
			JOptionPane.showMessageDialog(window, "Der Ordner \"" + parent + "\" existiert nicht.", "Datei speichern",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		if (file.exists()) {
			// A read-only file is refused before the question below, so the user is not asked to
			// confirm overwriting a file that cannot be written.
			if (!file.canWrite()) {
				JOptionPane.showMessageDialog(window, "Die Datei \"" + file + "\" ist schreibgeschützt.",
						"Datei speichern", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			if (!overwriteConfirmed && JOptionPane.showConfirmDialog(window,
					"Die Datei \"" + file.getName() + "\" existiert bereits. Soll sie überschrieben werden?",
					"Datei speichern", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				return null;
			}
		} else if (!Files.isWritable(parent.toPath())) {
			// A new file needs a writable parent folder, because creating it writes into that
			// folder.
			JOptionPane.showMessageDialog(window, "In den Ordner \"" + parent + "\" kann nicht geschrieben werden.",
					"Datei speichern", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return file;
	}

	/** The name with ".extension" added, unless it already ends so (case ignored). */
	@NotNull
	public static String appendFileNameExtension(@NotNull String fileName, @NotNull String extension) {
		// A leading dot is stripped so that ".xlsx" and "xlsx" act alike. Example: ("Report",
		// ".xlsx") gives "Report.xlsx", while ("Report.XLSX", "xlsx") stays as it is because case
		// is ignored.
		String ext = extension.startsWith(".") ? extension.substring(1) : extension;
		return fileName.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT)) ? fileName : fileName + "." + ext;
	}

	/** Deletes the folder with all it holds; failures are logged, not thrown. */
	public static void deletePathAndLogExceptions(@Nullable DirectoryPath directory) {
		if (directory == null) {
			return;
		}
		Path root = JdkFileBridge.toJdkPath(directory);
		if (!Files.exists(root)) {
			return;
		}
		try {
			// Files are deleted as they are visited, and each folder after its content, so folders
			// are empty when deleted. Symbolic links are not followed, so a link is removed
			// itself. The first failure ends the walk and is logged, and what was deleted until
			// then stays deleted.
			Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					if (exc != null) {
						// A failure while listing this folder is passed on, which ends the walk
						// and is logged below.
						throw exc;
					}
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			Logger.warning(Text.safeValueOf("Could not delete " + root + ": " + e.getMessage()), e);
		}
	}

	// ---- helpers

	private static JFileChooser createChooser(Data title) {
		JFileChooser chooser = new JFileChooser(getFileChooserDirectory());
		chooser.setDialogTitle(DisplayDataFormatContextManager.toDisplayString(title));
		// Users can open folders to move through them but can only choose files.
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		return chooser;
	}

	private static File open(JFileChooser chooser, XWindow owner) {
		if (chooser.showOpenDialog(owner == null ? null : owner.getWindow()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		// Only an approved choice updates the remembered folder; cancelling leaves it as it was.
		setFileChooserDirectory(file.getParentFile());
		return file;
	}

	private static void addFilters(JFileChooser chooser, String[] extensions, int filterIndex) {
		if (extensions.length == 0) {
			return;
		}
		// Example: extensions {xlsx, xls} with filterIndex 1 add the combined filter "*.xlsx,
		// *.xls", then *.xlsx and *.xls, and select *.xls. An index of -1 or one out of range
		// keeps the combined filter selected. With a single extension the loop does not run, so
		// the combined filter, here just *.xlsx, is the only one added.
		FileFilter all = new FileNameExtensionFilter("*." + String.join(", *.", extensions), extensions);
		chooser.addChoosableFileFilter(all);
		FileFilter selected = all;
		for (int i = 0; i < extensions.length && extensions.length > 1; i++) {
			FileFilter single = new FileNameExtensionFilter("*." + extensions[i], extensions[i]);
			chooser.addChoosableFileFilter(single);
			if (i == filterIndex) {
				selected = single;
			}
		}
		chooser.setFileFilter(selected);
	}

	/**
	 * Case is ignored and a leading dot in the extensions is optional; an empty array gives false.
	 */
	private static boolean hasExtension(File file, String[] extensions) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			String ext = extension.startsWith(".") ? extension.substring(1) : extension;
			if (name.endsWith("." + ext.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}
}
