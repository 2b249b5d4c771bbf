/*
 * Runs a drill-down script on a CSV file inside a started test session and checks the account
 * table that the script's rows produce. script() writes the script as XML: a file connection, a
 * CSV provider and the account lines transformer. It is then loaded from file and executed by the
 * engine made for the account rows drill-down around the builder, which collects the rows.
 * createAccountTable then builds the table against the end balance it is given.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.common.dom.script.ScriptDataProvider;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;

import ln.base_data.num.Float64;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;

/**
 * The account rows drill-down reads its rows through a script: the rows of the CSV file reach the drill-down's
 * booking builder through the account lines transformer, with the values inverted where the account asks for it.
 */
class LNScriptDrillDownTest {

	@Test
	void accountRowsComeThroughTheScript(@TempDir Path data) throws Exception {
		// The session's server lives under the temporary folder, and closing the session ends it
		// before the folder is removed.
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			// The amounts 100 and −30 sum to 70; inverted they are −100 and 30, which sum to −70,
			// the end balance given to createAccountTable.
			Files.writeString(data.resolve("rows.csv"), "Account;Amount\n4711;100\n4712;-30\n");
			Path scriptFile = data.resolve("drilldown.lnscript");
			Files.writeString(scriptFile, script(data.resolve("rows.csv")));
			Script script = AbstractScriptETLProcess.loadScript(scriptFile.toFile(), false);

			LNScriptExternalBookingBuilder builder = new LNScriptExternalBookingBuilder();
			LNScriptDrillDownScriptEngine.createForAccountRowsDrillDown(builder, true).executeScript(
					new ProcessLogElement(Text.valueOf("Drill-down"), new UserAbortController(false)), script,
					new ScriptDataProvider(script, new HashMap<>()));

			// two account rows and the sum row; no difference row, as the inverted values add up to the end balance
			SimpleTableReport accounts = builder.createAccountTable(-70);
			assertEquals(3, accounts.getRowCount());
			// A red row would mark a mismatch, so none may be highlighted.
			accounts.getRows().forEach(row -> assertFalse(row.isHighlightRed()));
		}
	}

	private static String script(Path csv) {
		// Package prefix that is shared by the script element class names.
		String p = "com.calnolio.common.dom.script.elements.";
		// The connection's elementID is what the CSV provider's fileSource refers to. The
		// transformer maps Account to AccountCode as VarChar and Amount to Value as Float64, using
		// the type ids of those classes. The CSV path is inserted into the location attribute as
		// it is.
		return "<DefaultScript classname=\"" + p + "DefaultScript\">"
				+ "<DOMNode classname=\"" + p + "connections.FileConnectionElement\" elementID=\"00000000-0000-0000-0000-000000000001\" location=\"" + csv + "\"/>"
				+ "<DOMNode classname=\"" + p + "tasks.TaskFolderRootElement\"><DOMNode classname=\"" + p + "tasks.pipeline.PipelineElement\">"
				+ "<DOMNode classname=\"" + p + "providers.text.CSVFileProviderElement\" fileSource=\"00000000-0000-0000-0000-000000000001\"/>"
				+ "<DOMNode classname=\"com.calnolio.summa.shared.parsers.lnscript.drilldown.FI_LoadAccountLinesTransformerElement\">"
				+ "<AccountRowColumn outputColumn=\"AccountCode\" inputColumn=\"Account\" fixedOutputColumn=\"true\" fixedDataType=\"" + VarChar.TYPE.getID() + "\"/>"
				+ "<AccountRowColumn outputColumn=\"Value\" inputColumn=\"Amount\" fixedOutputColumn=\"true\" fixedDataType=\"" + Float64.TYPE.getID() + "\"/>"
				+ "</DOMNode></DOMNode></DOMNode></DefaultScript>";
	}
}
