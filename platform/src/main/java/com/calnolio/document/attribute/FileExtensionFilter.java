/*
 * A Swing file chooser filter built through of(). of() turns each extension into lower case with a
 * leading dot, so accept can test the lower-cased file name by suffix. Directories always pass.
 */
package com.calnolio.document.attribute;

import com.calnolio.base.string.Text;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts directories and the files with one of the given extensions (case-insensitive).
 */
public final class FileExtensionFilter extends FileFilter {

	private final Text description;
	private final List<String> extensions;

	private FileExtensionFilter(@NotNull Text description, @NotNull List<String> extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	/** The extensions may be given with or without their dot. */
	@NotNull
	public static FileExtensionFilter of(@NotNull Text description, @NotNull String... extensions) {
		// E.g. "PDF" and ".pdf" both become ".pdf"; toList gives an unmodifiable list.
		return new FileExtensionFilter(description, List.of(extensions).stream()
				.map(e -> (e.startsWith(".") ? e : "." + e).toLowerCase(Locale.ROOT)).toList());
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		return extensions.stream().anyMatch(name::endsWith);
	}

	@Override
	public String getDescription() {
		// The description text is followed by the extensions, e.g. " (*.png, *.jpg)" for png and
		// jpg.
		return description.stringValue() + " (*" + String.join(", *", extensions) + ")";
	}
}
