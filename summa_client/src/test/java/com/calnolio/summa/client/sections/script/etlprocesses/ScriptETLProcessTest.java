/*
 * Runs a small ETL script end to end against files in a temporary directory. Each test either
 * writes in.csv or leaves it out, then calls run. run writes an XML script whose pipeline reads
 * in.csv, maps its columns through an insert-value transformer and writes out.csv through a CSV
 * transformer. It executes the script inside a process logger task and returns the log. The tests
 * then inspect the log's error level and text and the output file. The column name passed to run
 * decides which input column feeds the Value output, so a name missing from the header exercises
 * the transformer's refusal.
 */
package com.calnolio.summa.client.sections.script.etlprocesses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerErrorLevel;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.common.dom.script.ScriptDataProvider;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.Text;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A script ETL process runs its script: the rows of the CSV file pass the value transformer and the
 * CSV transformer writes them out; a mapping to a column the file lacks is cleared by the
 * transformer, and the run refuses the script with the transformer's message and ends in an error; a file that can't
 * be read is reported. Each runs as the script node's "Ausführen" runs it.
 */
class ScriptETLProcessTest {

	/**
	 * JUnit creates a fresh directory for each test. The script's file connections point into it,
	 * so the tests don't share in.csv or out.csv.
	 */
	@TempDir
	Path dir;

	@Test
	void runsThePipelineOfTheScript() throws Exception {
		// The input is separated by semicolons and has a header plus two rows; the amounts 1234.5
		// and -7 test how numbers are written back.
		Files.writeString(dir.resolve("in.csv"), "Company;Year;Account;Amount\nC1;2024;4711;1234.5\nC2;2024;4712;-7\n");
		ProcessLogElement log = run("Amount");
		// Columns follow the order of the mappings. DataLevelCode, AdjustmentLevelCode and Period
		// come from fixed values (Actual, LocalGAAP, 12). The other columns come from Company,
		// Year, Amount and Account. The -7 coming out as -7.0 shows the value passes through as a
		// number, not as the raw text.
		assertEquals(List.of("DataLevelCode;AdjustmentLevelCode;LegalEntityCode;FiscalYear;Period;Value;Dim_GLAccount",
				"Actual;LocalGAAP;C1;2024;12;1234.5;4711", "Actual;LocalGAAP;C2;2024;12;-7.0;4712"), Files.readAllLines(dir.resolve("out.csv")));
		// The log text is passed as the failure message, so a failing run shows what was logged.
		assertFalse(log.toText().contains("Fehler"), log.toText());
	}

	@Test
	void reportsAColumnTheFileLacks() throws Exception {
		Files.writeString(dir.resolve("in.csv"), "Company;Year;Account;Amount\nC1;2024;4711;1234.5\n");
		// "Betrag" is not in the header, so the Value mapping points at a column the file lacks.
		ProcessLogElement log = run("Betrag");
		assertEquals(ProcessLoggerErrorLevel.ERROR, log.getErrorLevel());
		assertTrue(log.toText().contains("Bitte weisen Sie jeder Ausgabespalte eine Eingabespalte"), log.toText());
		// The refused run must not produce any output file.
		assertFalse(Files.exists(dir.resolve("out.csv")));
	}

	@Test
	void reportsAFileItCantRead() throws Exception {
		// the columns of a file that isn't there are unknown: the mappings stay and the run says what it can't read
		ProcessLogElement log = run("Amount");
		assertTrue(log.toText().contains("Die CSV-Datei kann nicht gelesen werden"), log.toText());
		// Without a readable header the Value mapping is not cleared, so the mapping message must
		// not appear alongside the read error.
		assertFalse(log.toText().contains("Bitte weisen Sie"), log.toText());
	}

	private ProcessLogElement run(String valueColumn) throws Exception {
		Path scriptFile = dir.resolve("test.lnscript");
		Files.writeString(scriptFile, script(valueColumn));
		// The script is loaded back from the file it was written to, as a script stored on disk
		// would be.
		Script script = AbstractScriptETLProcess.loadScript(scriptFile.toFile(), false);
		// The script is wrapped in a container under a tree node named "Werte", the shape the ETL
		// process expects for a script node.
		ScriptContainer container = new ScriptContainer(new TreeDataNode(Name.valueOf("Werte"), ScriptContainer.class.getName()), script);
		// A LinkedHashMap keeps the containers in insertion order; here there is a single
		// container with its context.
		LinkedHashMap<AbstractScriptContainer, ETLProcessContext> contexts = new LinkedHashMap<>();
		contexts.put(container, new ETLProcessContext(Name.valueOf("Werte"), container, new ScriptDataProvider(script, new java.util.HashMap<>())));
		// run as the script node's "Ausführen" runs it: by a task, which is the logger of the process
		ProcessLogElement log = new ProcessLogElement(Text.valueOf("Test"), new UserAbortController(false));
		// The anonymous task passes itself as the process logger. The log is read only after
		// run(log) returns.
		new ProcessLoggerTask<ProcessLogger>() {
			@Override
			public void execute() {
				try {
					new DefaultScriptETLProcess(contexts, SystemVariableType.IS_CONTEXT_FREE).execute(this,
							ScriptEngine.createDefaultScriptEngine(new java.util.HashMap<>()));
				} catch (Exception e) {
					// execute can't throw checked exceptions, so any failure of the process is
					// rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}
		}.run(log);
		return log;
	}

	/**
	 * Builds the script XML. p is the package prefix shared by most element class names. The two
	 * file connections carry element IDs: the CSV provider names the input through fileSource, and
	 * the CSV transformer names the output through target. Fixed-value mappings carry the type ID
	 * of VarChar or Int32 alongside their text.
	 */
	private String script(String valueColumn) {
		String p = "com.calnolio.common.dom.script.elements.";
		return "<DefaultScript classname=\"" + p + "DefaultScript\">"
				+ "<DOMNode classname=\"" + p + "connections.ConnectionFolderElement\">"
				+ "<DOMNode classname=\"" + p + "connections.FileConnectionElement\" elementID=\"00000000-0000-0000-0000-000000000001\" location=\"" + dir.resolve("in.csv") + "\"/>"
				+ "<DOMNode classname=\"" + p + "connections.FileConnectionElement\" elementID=\"00000000-0000-0000-0000-000000000002\" location=\"" + dir.resolve("out.csv") + "\"/>"
				+ "</DOMNode>"
				+ "<DOMNode classname=\"" + p + "tasks.TaskFolderRootElement\"><DOMNode classname=\"" + p + "tasks.pipeline.PipelineElement\">"
				+ "<DOMNode classname=\"" + p + "providers.text.CSVFileProviderElement\" fileSource=\"00000000-0000-0000-0000-000000000001\"/>"
				+ "<DOMNode classname=\"com.calnolio.summa.shared.parsers.lnscript.transformer.InsertValueTransformerElement\">"
				+ "<DimensionCode code=\"GLAccount\"/>"
				+ "<OutputToInputMapping outputColumn=\"DataLevelCode\" useInputColumn=\"false\" fixedValueType=\"" + ln.base_data.text.VarChar.TYPE.getID() + "\" fixedValue=\"Actual\"/>"
				+ "<OutputToInputMapping outputColumn=\"AdjustmentLevelCode\" useInputColumn=\"false\" fixedValueType=\"" + ln.base_data.text.VarChar.TYPE.getID() + "\" fixedValue=\"LocalGAAP\"/>"
				+ "<OutputToInputMapping outputColumn=\"LegalEntityCode\" inputColumn=\"Company\"/>"
				+ "<OutputToInputMapping outputColumn=\"FiscalYear\" inputColumn=\"Year\"/>"
				+ "<OutputToInputMapping outputColumn=\"Period\" useInputColumn=\"false\" fixedValueType=\"" + ln.base_data.num.Int32.TYPE.getID() + "\" fixedValue=\"12\"/>"
				+ "<OutputToInputMapping outputColumn=\"Value\" inputColumn=\"" + valueColumn + "\"/>"
				+ "<OutputToInputMapping outputColumn=\"Dim_GLAccount\" inputColumn=\"Account\"/>"
				+ "</DOMNode>"
				+ "<DOMNode classname=\"" + p + "transformers.csv.CSVTransformerElement\" outputType=\"SAME_AS_INPUT\" target=\"00000000-0000-0000-0000-000000000002\"/>"
				+ "</DOMNode></DOMNode></DefaultScript>";
	}
}
