package com.calnolio.sarah.shared.web;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What an uploaded or downloaded file is for, and which file name extensions that allows (none
 * listed: any file).
 */
public enum FileContextType {
	Internal,
	DOMSection,
	LicensableFile,
	LNScript,
	LNExcelReporting("xlsx", "xlsm", "xls"),
	LNCurrencyConversion("csv", "txt", "xlsx", "xls"),
	ChartOfAccounts("xml"),
	HelpProjectHTML("html", "htm", "zip"),
	HelpProjectCSS("css"),
	NewsletterHTML("html", "htm"),
	NewsletterTxt("txt"),
	NewsletterAttachment,
	SerialLetterAttachment;

	private final Set<String> extensions;

	FileContextType(String... extensions) {
		this.extensions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(extensions)));
	}

	@NotNull
	public Set<String> getAllowedExtensions() {
		return extensions;
	}

	/** Whether a file of this name may be used here (its extension is allowed). */
	public boolean accepts(@NotNull String fileName) {
		if (extensions.isEmpty()) {
			return true;
		}
		int dot = fileName.lastIndexOf('.');
		return dot >= 0 && extensions.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
	}
}
