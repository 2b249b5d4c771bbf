/*
 * Turns a report into aligned plain text. Column headers and each row's cell values become lists
 * of strings, and each column's width is the longest string in it. The headline, when non-null,
 * comes first. Cells are joined by the separator and padded to their column width, except the last
 * cell of a line, so lines carry no trailing spaces. A dash rule follows the header line.
 */
package com.calnolio.lisa.report;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Renders a {@link SimpleTableReport} as plain text: head line, then one line per row with the
 * columns padded to their widest cell and separated by " | ".
 */
public final class SimpleTableReportFormatter {

	private static final String SEPARATOR = " | ";

	private SimpleTableReportFormatter() {
	}

	@NotNull
	public static String formatSimpleTableReportAsText(@NotNull SimpleTableReport report) {
		// Header and rows share one list so that widths are measured over both; a null cell value
		// counts as an empty string.
		List<List<String>> lines = new ArrayList<>();
		List<String> header = new ArrayList<>();
		report.getColumnHeaders().forEach(h -> header.add(String.valueOf(h)));
		if (!header.isEmpty()) {
			lines.add(header);
		}
		for (SimpleTableReport.Row row : report.getRows()) {
			List<String> line = new ArrayList<>();
			for (SimpleTableReport.Cell cell : row.getCells()) {
				Object value = cell.getValue();
				line.add(value == null ? "" : String.valueOf(value));
			}
			lines.add(line);
		}
		// A row may hold fewer or more cells than there are headers. The longest line sets the
		// column count, and shorter lines simply end early.
		int columns = 0;
		for (List<String> line : lines) {
			columns = Math.max(columns, line.size());
		}
		int[] widths = new int[columns];
		for (List<String> line : lines) {
			for (int i = 0; i < line.size(); i++) {
				widths[i] = Math.max(widths[i], line.get(i).length());
			}
		}
		StringBuilder sb = new StringBuilder();
		if (report.getHeadLine() != null) {
			sb.append(report.getHeadLine()).append(System.lineSeparator());
		}
		for (int l = 0; l < lines.size(); l++) {
			List<String> line = lines.get(l);
			for (int i = 0; i < line.size(); i++) {
				if (i > 0) {
					sb.append(SEPARATOR);
				}
				String text = line.get(i);
				sb.append(text);
				// Only cells followed by another cell are padded, so a short last cell adds no
				// trailing blanks.
				if (i < line.size() - 1) {
					sb.append(" ".repeat(widths[i] - text.length()));
				}
			}
			sb.append(System.lineSeparator());
			if (l == 0 && !header.isEmpty()) {
				// The rule spans every column plus the separators between them: widths 5 and 3
				// give 5 + 3 + 3 = 11 dashes.
				int total = 0;
				for (int i = 0; i < columns; i++) {
					total += widths[i] + (i > 0 ? SEPARATOR.length() : 0);
				}
				sb.append("-".repeat(total)).append(System.lineSeparator());
			}
		}
		return sb.toString();
	}
}
