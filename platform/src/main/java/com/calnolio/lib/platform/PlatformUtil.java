/*
 * Opens web addresses and files with the programs the operating system assigns to them, and names
 * file types for display. It is one shared instance, obtained through getInstance. Each opening
 * method first asks desktop for the system Desktop, which refuses with NotSupportedException when
 * the action can't be done. Any failure during the opening itself is wrapped in a
 * FileExecutionException that carries the address or file.
 */
package com.calnolio.lib.platform;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_io_old.util.FileExecutionException;
import ln.base_util.exception.NotSupportedException;

import org.jetbrains.annotations.NotNull;

/**
 * Hands files and addresses to the programs the operating system assigns to them.
 */
public final class PlatformUtil {

	private static final PlatformUtil INSTANCE = new PlatformUtil();

	/**
	 * Keys are lowercase and start with a dot, because getFileDescriptionFor normalises any ending
	 * to that form before looking it up. The map is immutable.
	 */
	private static final Map<String, String> FILE_DESCRIPTIONS = Map.of(
			".xls", "Excel-Arbeitsmappe (97-2003)",
			".xlsx", "Excel-Arbeitsmappe",
			".xlsm", "Excel-Arbeitsmappe mit Makros",
			".xltx", "Excel-Vorlage",
			".xltm", "Excel-Vorlage mit Makros",
			".csv", "CSV-Datei",
			".pdf", "PDF-Dokument",
			".xml", "XML-Datei",
			".zip", "ZIP-Archiv");

	private PlatformUtil() {
	}

	@NotNull
	public static PlatformUtil getInstance() {
		return INSTANCE;
	}

	/** Opens the address in the system's browser. */
	public void browseURL(@NotNull URL url) throws NotSupportedException, FileExecutionException {
		Desktop desktop = desktop(Desktop.Action.BROWSE);
		try {
			// toURI can reject a URL that isn't a valid URI, which ends up in the same
			// FileExecutionException as a failed launch.
			desktop.browse(url.toURI());
		} catch (IOException | URISyntaxException e) {
			throw new FileExecutionException("The address " + url + " could not be opened", e);
		}
	}

	/** Opens the file with the program the system assigns to it. */
	public void execViaShell(@NotNull File file) throws NotSupportedException, FileExecutionException {
		Desktop desktop = desktop(Desktop.Action.OPEN);
		try {
			desktop.open(file);
		} catch (IOException | IllegalArgumentException e) {
			// Desktop.open reports a missing file with IllegalArgumentException, so catching it
			// here turns it into the same checked exception as an I/O failure.
			throw new FileExecutionException("The file " + file + " could not be opened", e);
		}
	}

	/** A description of the file type of the ending (with or without the dot). */
	@NotNull
	public UIText getFileDescriptionFor(@NotNull String fileEnding) {
		// Adds the missing dot and lowercases, so "XLSX", "xlsx" and ".xlsx" all become ".xlsx".
		String ending = (fileEnding.startsWith(".") ? fileEnding : "." + fileEnding).toLowerCase(Locale.ROOT);
		String description = FILE_DESCRIPTIONS.get(ending);
		// Unknown endings fall back to the ending without its dot, uppercased, plus "-Datei". For
		// example, "docx" gives "DOCX-Datei".
		return UIText.DE(description != null ? description : ending.substring(1).toUpperCase(Locale.ROOT) + "-Datei");
	}

	private static Desktop desktop(Desktop.Action action) throws NotSupportedException {
		// Checks support before using the Desktop instance, because Desktop.getDesktop throws an
		// unchecked exception on systems without desktop support. The short-circuit keeps that
		// call from being reached.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
			throw new NotSupportedException("The system does not support " + action);
		}
		return Desktop.getDesktop();
	}
}
