package com.calnolio.lisa.util.csv;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writers of CSV text.
 */
public final class CSVWriter {

	private CSVWriter() {
	}

	/**
	 * CSV as in RFC 4180: values containing the separator, a quote or a line break are enclosed
	 * in quotes, quotes in them are doubled, rows end with CRLF.
	 */
	public static final class RFC4180CSVWriter {

		@NotNull
		private final Writer writer;
		private final char separator;

		private RFC4180CSVWriter(@NotNull Writer writer, char separator) {
			this.writer = writer;
			this.separator = separator;
		}

		@NotNull
		public static RFC4180CSVWriter create(@NotNull Writer writer, char separator) {
			return new RFC4180CSVWriter(writer, separator);
		}

		/**
		 * A writer taking the values one by one.
		 */
		@NotNull
		public CSVStreamWriter createCSVStreamWriter() {
			return new CSVStreamWriter();
		}

		String escape(@Nullable String value) {
			if (value == null) {
				return "";
			}
			boolean quote = value.indexOf(separator) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
					|| value.indexOf('\r') >= 0;
			return quote ? '"' + value.replace("\"", "\"\"") + '"' : value;
		}

		/**
		 * Writes a row value by value: entry adds a value to the current row, next ends the row.
		 */
		public final class CSVStreamWriter {

			private boolean rowStarted;

			private CSVStreamWriter() {
			}

			public void entry(@Nullable String value) throws IOException {
				if (rowStarted) {
					writer.write(separator);
				}
				writer.write(escape(value));
				rowStarted = true;
			}

			public void next() throws IOException {
				writer.write("\r\n");
				rowStarted = false;
			}

			public void flush() throws IOException {
				writer.flush();
			}
		}
	}
}
