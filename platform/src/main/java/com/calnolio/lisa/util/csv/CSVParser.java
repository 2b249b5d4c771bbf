package com.calnolio.lisa.util.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads CSV text row by row. Values are separated by the delimiter and may be enclosed in quotes;
 * inside quotes the escape followed by a quote stands for the quote itself (with escape equal to
 * quote, a doubled quote).
 */
public class CSVParser {

	@NotNull
	private final String delimiter;
	@NotNull
	private final String quote;
	@NotNull
	private final String escape;
	private final boolean multiLineValues;
	private final boolean skipEmptyLines;
	@NotNull
	private final Reader reader;
	private int lookahead = -2;
	@NotNull
	private final StringBuilder pending = new StringBuilder();
	private int lineNumber;

	/**
	 * @param multiLineValues whether a quoted value may contain line breaks
	 * @param skipEmptyLines  whether empty lines are left out instead of giving rows of one empty value
	 */
	public CSVParser(@NotNull String delimiter, @NotNull String quote, @NotNull String escape, boolean multiLineValues,
			boolean skipEmptyLines, @NotNull Reader reader) {
		if (delimiter.isEmpty() || quote.length() != 1 || escape.length() != 1) {
			throw new IllegalArgumentException("delimiter must not be empty, quote and escape must be one character");
		}
		this.delimiter = delimiter;
		this.quote = quote;
		this.escape = escape;
		this.multiLineValues = multiLineValues;
		this.skipEmptyLines = skipEmptyLines;
		this.reader = reader;
	}

	private int peek() throws IOException {
		if (pending.length() > 0) {
			return pending.charAt(0);
		}
		if (lookahead == -2) {
			lookahead = reader.read();
		}
		return lookahead;
	}

	private int read() throws IOException {
		if (pending.length() > 0) {
			char p = pending.charAt(0);
			pending.deleteCharAt(0);
			return p;
		}
		int c = peek();
		lookahead = -2;
		return c;
	}

	/**
	 * Whether another row follows (empty lines are skipped if so configured).
	 */
	public boolean hasMoreValues() throws IOException {
		if (skipEmptyLines) {
			while (peek() == '\r' || peek() == '\n') {
				read();
			}
		}
		return peek() != -1;
	}

	/**
	 * The values of the next row.
	 */
	@NotNull
	public List<String> nextColumnValues() throws IOException, CSVParserException {
		if (!hasMoreValues()) {
			throw new CSVParserException("no more rows after line " + lineNumber);
		}
		lineNumber++;
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		char q = quote.charAt(0);
		char e = escape.charAt(0);
		boolean quoted = false;
		boolean wasQuoted = false;
		while (true) {
			int c = read();
			if (quoted) {
				if (c == -1) {
					throw new CSVParserException("unterminated quote in line " + lineNumber);
				}
				if (c == e && peek() == q) {
					read();
					value.append(q);
				} else if (c == q) {
					quoted = false;
				} else {
					if ((c == '\n' || c == '\r') && !multiLineValues) {
						throw new CSVParserException("line break in quoted value in line " + lineNumber);
					}
					value.append((char) c);
				}
				continue;
			}
			if (c == -1 || c == '\n' || c == '\r') {
				if (c == '\r' && peek() == '\n') {
					read();
				}
				values.add(value.toString());
				return values;
			}
			if (c == q && value.length() == 0 && !wasQuoted) {
				quoted = true;
				wasQuoted = true;
			} else if (c == delimiter.charAt(0) && matchesRestOfDelimiter()) {
				values.add(value.toString());
				value.setLength(0);
				wasQuoted = false;
			} else {
				value.append((char) c);
			}
		}
	}

	/**
	 * For delimiters longer than one character: reads the rest of it if it follows.
	 */
	private boolean matchesRestOfDelimiter() throws IOException {
		for (int i = 1; i < delimiter.length(); i++) {
			if (peek() != delimiter.charAt(i)) {
				pending.insert(0, delimiter, 1, i);
				return false;
			}
			read();
		}
		return true;
	}
}
