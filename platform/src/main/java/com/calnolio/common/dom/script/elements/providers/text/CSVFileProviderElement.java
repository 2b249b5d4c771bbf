package com.calnolio.common.dom.script.elements.providers.text;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.jetbrains.annotations.Nullable;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.StaticDataTypeBuilder;
import com.calnolio.common.dom.script.elements.connections.FileBasedConnectionElement;
import com.calnolio.common.dom.script.elements.properties.ColumnConfiguration;
import com.calnolio.common.dom.script.elements.tasks.pipeline.PipelineEntryElement;
import com.calnolio.lisa.datawrapper.data.OutputDataRow;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import ln.base_data.i18n.UIText;
import ln.base_data.text.VarChar;
import ln.source.api.ScriptExecutionAbortedException;
import ln.source.api.ScriptExecutionException;
import ln.xml.LNElement;

/**
 * A task that reads rows from a CSV file: the data provider at the head of a pipeline. The file
 * comes from a file connection, named by its element ID in the property "fileSource"; its first
 * line names the columns (all text), the values are separated by the property "separator" (";"
 * where none is given).
 */
public class CSVFileProviderElement extends PipelineEntryElement {

	public static final String FILE_SOURCE = "fileSource";
	public static final String SEPARATOR = "separator";

	/** The settings of the text file read. */
	public final class TextFileProviderContainer {

		private TextFileProviderContainer() {
		}

		/** The connection of the file read, or null where none is chosen. */
		@Nullable
		public FileBasedConnectionElement getFileSourceType() {
			ScriptElement source = resolveReference(FILE_SOURCE);
			return source instanceof FileBasedConnectionElement ? (FileBasedConnectionElement) source : null;
		}

		/** The file's encoding (property "encoding"), UTF-8 where none is given. */
		public String getEncoding() {
			String encoding = getProperty("encoding");
			return encoding != null ? encoding : "UTF-8";
		}
	}

	private final TextFileProviderContainer container = new TextFileProviderContainer();

	public CSVFileProviderElement() {
		super(OutputType.FIXED);
	}

	public CSVFileProviderElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	public TextFileProviderContainer getTextFileProviderContainer() {
		return container;
	}

	/**
	 * The columns the first line of the file names; null while the file can't be read, so the transformers after it
	 * keep the input columns they name.
	 */
	@Nullable
	@Override
	public ColumnMetaData getOutputMetaData() {
		ColumnMetaData metaData = new ColumnMetaData();
		try (CSVParser parser = open()) {
			for (String name : parser.getHeaderNames()) {
				metaData.addDataColumn(new ColumnConfiguration(name, StaticDataTypeBuilder.getStaticDataTypeBuilder(VarChar.TYPE)));
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
		return metaData;
	}

	/** Puts the values of each line after the first into the row and writes it; a missing value is NIL. */
	public void provideRows(ProcessLogger processLogger, OutputDataRow row) throws ScriptExecutionException {
		try (CSVParser parser = open()) {
			for (CSVRecord record : parser) {
				processLogger.checkUserAborted();
				for (int i = 0; i < row.getMetaData().getColumnCount(); i++) {
					row.set(i, i < record.size() ? VarChar.valueOf(record.get(i)) : VarChar.NIL);
				}
				row.write();
			}
		} catch (UserAbortedException e) {
			throw new ScriptExecutionAbortedException(e);
		} catch (IOException | RuntimeException e) {
			if (e instanceof ScriptExecutionException) {
				throw (ScriptExecutionException) e;
			}
			throw new ScriptExecutionException(UIText.DE("Die CSV-Datei kann nicht gelesen werden"), e.getMessage());
		}
	}

	private CSVParser open() throws IOException {
		FileBasedConnectionElement source = container.getFileSourceType();
		if (source == null) {
			throw new IOException("no file connection chosen");
		}
		String separator = getProperty(SEPARATOR);
		CSVFormat format = CSVFormat.DEFAULT.builder()
				.setDelimiter(separator == null || separator.isEmpty() ? ";" : separator)
				.setHeader().setSkipHeaderRecord(true).setIgnoreSurroundingSpaces(true).build();
		Charset charset = Charset.forName(container.getEncoding());
		InputStreamReader reader = new InputStreamReader(source.openInputStream(), charset);
		try {
			return CSVParser.parse(reader, format);
		} catch (IOException | RuntimeException e) {
			try {
				reader.close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
	}
}
