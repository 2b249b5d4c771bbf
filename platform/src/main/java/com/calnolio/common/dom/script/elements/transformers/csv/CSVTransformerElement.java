/*
 * Writes every row that passes through to a local CSV file and copies the row unchanged to the
 * output. createDataRowTransformer checks the target once and fixes the file path. The returned
 * transformer opens the file and writes the header in init, writes one record per row in
 * transform, and closes the file in cleanup. Transform relies on the printer that init creates, so
 * init must run first.
 */
package com.calnolio.common.dom.script.elements.transformers.csv;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.ScriptExecutionContext;
import com.calnolio.common.dom.script.elements.connections.CalnoLioHTTPConnectionElement;
import com.calnolio.common.dom.script.elements.connections.FileConnectionElement;
import com.calnolio.common.dom.script.elements.connections.HTTPConnectionElement;
import com.calnolio.common.dom.script.elements.transformers.DataRowTransformer;
import com.calnolio.common.dom.script.elements.transformers.TransformerElement;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.OutputDataRow;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.AbstractTextData;
import ln.source.api.ScriptExecutionException;
import ln.xml.LNElement;

/**
 * A task that writes rows to a CSV file and hands them on unchanged. The file goes to a file
 * connection, named by its element ID in the property "target"; its first line names the
 * columns, the values are separated by ";" and written in their plain form (e.g. 1234.5).
 */
public class CSVTransformerElement extends TransformerElement {

	/**
	 * Property holding the reference to the connection element that receives the file.
	 */
	public static final String TARGET = "target";

	public CSVTransformerElement() {
		// The output columns match the input, since transform copies each value to the same index.
		super(OutputType.SAME_AS_INPUT);
	}

	public CSVTransformerElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/** Whether the file is written to a web address. */
	public boolean hasHttpTarget() {
		// Only reports the kind of target that is set; createDataRowTransformer still rejects
		// these targets and accepts only a file connection with a location.
		ScriptElement target = resolveReference(TARGET);
		return target instanceof HTTPConnectionElement || target instanceof CalnoLioHTTPConnectionElement;
	}

	@Override
	public DataRowTransformer createDataRowTransformer(ProcessLogger processLogger, ClassLoader classLoader) throws ScriptExecutionException {
		ScriptElement target = resolveReference(TARGET);
		// A missing target, any other connection kind, or a file connection without a location all
		// fail here, before any file is touched.
		if (!(target instanceof FileConnectionElement) || ((FileConnectionElement) target).getLocation() == null) {
			throw new ScriptExecutionException(UIText.DE("Die CSV-Datei kann nur in eine Datei dieses Rechners geschrieben werden"),
					getElementName("de", getClass().getSimpleName()));
		}
		// The path is fixed now, but the file is opened only in init.
		Path file = Path.of(((FileConnectionElement) target).getLocation());
		return new DataRowTransformer(processLogger) {

			private CSVPrinter printer;

			@Override
			public void init(ScriptExecutionContext context, DataRowMetaData inputMetaData, DataRowMetaData outputMetaData) {
				try {
					// Creates the file or overwrites an existing one, and encodes it as UTF-8.
					Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
					// Uses ';' as the separator and ends records with a single '\n' instead of the
					// default CRLF; quoting follows CSVFormat.DEFAULT.
					printer = new CSVPrinter(writer, CSVFormat.DEFAULT.builder().setDelimiter(';').setRecordSeparator('\n').build());
					// The header record has one field per input column name, in column order.
					for (int i = 0; i < inputMetaData.getColumnCount(); i++) {
						printer.print(inputMetaData.getColumnName(i));
					}
					printer.println();
				} catch (IOException e) {
					throw new ScriptExecutionException(UIText.DE("Die CSV-Datei kann nicht geschrieben werden"), e.getMessage());
				}
			}

			@Override
			public void transform(InputDataRow inputRow, OutputDataRow outputRow) {
				try {
					// Each value is printed and also copied to the same output index; a row of 3
					// columns gives 3 fields and output cells 0 to 2.
					for (int i = 0; i < inputRow.getMetaData().getColumnCount(); i++) {
						printer.print(encode(inputRow.getData(i)));
						outputRow.set(i, inputRow.getData(i));
					}
					printer.println();
				} catch (IOException e) {
					throw new ScriptExecutionException(UIText.DE("Die CSV-Datei kann nicht geschrieben werden"), e.getMessage());
				}
				// The output row is written only after its record was printed; an IOException
				// aborts before this line.
				outputRow.write();
			}

			/** Texts as they are, other values in their plain encoding (e.g. 1234.5), none as empty. */
			@SuppressWarnings({"unchecked", "rawtypes"})
			private String encode(Data value) {
				return value instanceof AbstractTextData ? ((AbstractTextData<?>) value).stringValue() : value.getDataType().encode(value);
			}

			@Override
			public void flush(OutputDataRow outputRow) {
			}

			@Override
			public void cleanup(Throwable throwable) throws Exception {
				// printer stays null if init failed before creating it. Closing the printer also
				// closes the buffered writer, which writes out whatever is still buffered.
				if (printer != null) {
					printer.close();
				}
			}
		};
	}
}
