package com.calnolio.sarah.shared.web;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTML page with a one column table of values, the form in which the Excel add-in reads
 * answers of the client.
 */
public final class ExcelHTMLContent {

	@Nullable
	private final String title;
	private final List<String> tableData = new ArrayList<>();

	public ExcelHTMLContent(@Nullable String title) {
		this.title = title;
	}

	/** Adds a row with the value. */
	public void addTableData(@Nullable String value) {
		tableData.add(value == null ? "" : value);
	}

	@NotNull
	public String createHTMLText() {
		StringBuilder html = new StringBuilder("<html><head>");
		if (title != null) {
			html.append("<title>").append(escape(title)).append("</title>");
		}
		html.append("</head><body><table>");
		for (String value : tableData) {
			html.append("<tr><td>").append(escape(value)).append("</td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '&':
					escaped.append("&amp;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
