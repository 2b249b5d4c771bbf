package com.calnolio.summa.client.sections.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.HeadlessException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerErrorLevel;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.client.autoexecute.AutoExecutionFactory;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessParser;
import com.calnolio.summa.shared.communication.datamodel.ScriptSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ModelFileAnalyzerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.calnolio.common.dom.base.data.ParameterDataType;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptTableContainer;
import ln.base_data.other.UUID;
import ln.base_data.other.UserDefinedDataType;

/**
 * A script made in the script section shows in the open script tree at once, and runs as a task (its auto execution):
 * the script is read from the server and its pipeline writes the rows of its CSV file to the output file. An empty
 * script opens in the designer as an empty document and runs once its content is saved. The rows of a table parameter
 * saved in a script's Konfiguration tab are kept across a restart. Bearbeiten of a script the designer can't read shows
 * the error and gives the script's lock back.
 */
class ScriptTaskTest {

	@Test
	void scriptNodeRunsAsTask(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			Files.writeString(data.resolve("in.csv"), "Account;Amount\n4711;100\n");
			Path scriptFile = data.resolve("task.lnscript");
			Files.writeString(scriptFile, script(data.resolve("in.csv"), data.resolve("out.csv")));

			// the script is made in the script section as the client makes it from a file
			ETLProcessContainer container = new ETLProcessContainer();
			container.setScriptFileUploadKey(SarahAccessBridge.getInstance().getFileUploadService().upload(
					new FileTransmissionContext(scriptFile, FileTransmissionType.Upload, FileContextType.LNScript), null));
			TreeDataNode root = ((TreeDataModel) DataModelAccess.get(ScriptSectionDataModelGenerator.class)).getRoot();
			ServletAccess.get(ScriptNodeServlet.class).createScriptNode(Name.valueOf("Aufgabe"), root.getObjectID(), container);
			// the open script tree shows the new script at once, named after its file
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals("task", root.getChild(0).getName().toString());
			long script = root.getChild(0).getObjectID();
			// Model-File-Analyser öffnen names its stored file a script file
			assertTrue(ServletAccess.get(ModelFileAnalyzerServlet.class).executeReadingAnalyzeModelFiles().getRows().stream()
					.anyMatch(row -> String.valueOf(script).equals(row.getKey()) && "Skript".equals(String.valueOf(row.getValue(4)))));

			AutoExecutionFactory.executeAutoTask(script, new ProcessLogElement(Text.valueOf("Aufgabe"), new UserAbortController(false)));
			assertEquals(List.of("Account;Amount", "4711;100"), Files.readAllLines(data.resolve("out.csv")));
		}
	}

	@Test
	void emptyScriptIsEditedAndRuns(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			Files.writeString(data.resolve("in.csv"), "Account;Amount\n4711;100\n");
			// Neu › Skript in its empty mode makes the node without a script file
			TreeDataNode root = ((TreeDataModel) DataModelAccess.get(ScriptSectionDataModelGenerator.class)).getRoot();
			ServletAccess.get(ScriptNodeServlet.class).createScriptNode(Name.valueOf("Leer"), root.getObjectID(), null);
			SwingUtilities.invokeAndWait(() -> { });
			TreeDataNode node = root.getChild(0);

			// Bearbeiten reads an empty script for the designer, and the empty script runs without rows
			File file = ResourceManager.getInstance().readResource(null, node, ResourceManager.FILE_RESOURCE_CREATOR);
			assertEquals(List.of(), AbstractScriptETLProcess.loadScript(file, false).getChildren());
			ProcessLogElement log = new ProcessLogElement(Text.valueOf("Leer"), new UserAbortController(false));
			AutoExecutionFactory.executeAutoTask(node.getObjectID(), log);
			assertEquals(ProcessLoggerErrorLevel.OK, log.getErrorLevel());

			// the designer's save: its file, parsed and uploaded as the designer's upload does; the script then runs as saved
			Files.writeString(file.toPath(), script(data.resolve("in.csv"), data.resolve("out.csv")));
			ServletAccess.get(ScriptNodeServlet.class).executeWritingScriptFileUpload(node.getObjectID(),
					new ScriptETLProcessParser().parseScriptFile(file, null, true), false);
			AutoExecutionFactory.executeAutoTask(node.getObjectID(), log);
			assertEquals(List.of("Account;Amount", "4711;100"), Files.readAllLines(data.resolve("out.csv")));
		}
	}

	@Test
	void bearbeitenOfAScriptTheDesignerCantReadGivesItsLockBack(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			Path scriptFile = data.resolve("kaputt.lnscript");
			Files.writeString(scriptFile, "<DefaultScript");
			ETLProcessContainer container = new ETLProcessContainer();
			container.setScriptFileUploadKey(SarahAccessBridge.getInstance().getFileUploadService().upload(
					new FileTransmissionContext(scriptFile, FileTransmissionType.Upload, FileContextType.LNScript), null));
			TreeDataNode root = ((TreeDataModel) DataModelAccess.get(ScriptSectionDataModelGenerator.class)).getRoot();
			ServletAccess.get(ScriptNodeServlet.class).createScriptNode(Name.valueOf("Kaputt"), root.getObjectID(), container);
			SwingUtilities.invokeAndWait(() -> { });
			long script = root.getChild(0).getObjectID();
			// Bearbeiten: the designer can't read the file, so the error is shown (a dialog, headless here) and the lock given back
			assertThrows(HeadlessException.class,
					() -> new ScriptNodeUserActions.ShowScriptDesigner(null, root.getChild(0), false).actionPerformed(null));
			assertNull(ServletAccess.get(ScriptNodeServlet.class).readLockOwner(script));
		}
	}

	@Test
	void tableParameterIsKeptAcrossARestart(@TempDir Path data) throws Exception {
		String p = "com.calnolio.common.dom.script.elements.";
		Path scriptFile = data.resolve("tabelle.lnscript");
		Files.writeString(scriptFile, "<DefaultScript classname=\"" + p + "DefaultScript\"><DOMNode classname=\"" + p
				+ "properties.ScriptTableElement\" elementID=\"00000000-0000-0000-0000-000000000003\"><Attributes><ID id=\"label\">"
				+ "<Entry languageKey=\"de\" value=\"Konten\"/></ID></Attributes><Columns><Column name=\"Konto\" dataType=\"4\"/></Columns>"
				+ "</DOMNode></DefaultScript>");
		UUID variable = UUID.fromString("00000000-0000-0000-0000-000000000003");
		long script;
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			ETLProcessContainer container = new ETLProcessContainer();
			container.setScriptFileUploadKey(SarahAccessBridge.getInstance().getFileUploadService().upload(
					new FileTransmissionContext(scriptFile, FileTransmissionType.Upload, FileContextType.LNScript), null));
			TreeDataNode root = ((TreeDataModel) DataModelAccess.get(ScriptSectionDataModelGenerator.class)).getRoot();
			ServletAccess.get(ScriptNodeServlet.class).createScriptNode(Name.valueOf("Tabelle"), root.getObjectID(), container);
			SwingUtilities.invokeAndWait(() -> { });
			script = root.getChild(0).getObjectID();
			// the Konfiguration tab's table, filled with a row, and Speichern
			ScriptTable table = new ScriptTable(new DataRowMetaData(List.of(new DataColumn("Konto", UserDefinedDataType.valueOf(VarChar.TYPE)))));
			MutableInputDataRow row = new MutableInputDataRow(table.getMetaData());
			row.set(0, VarChar.valueOf("4711"));
			table.add(row);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(script));
			panel.put("userDefinedParameterList", new ArrayList<>(List.of(DOMParameter.createDOMParameter("Konten", variable, null,
					ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE.createKey("Konten"), DOMParameter.wrapParameterValue(table)))));
			panel.put("parameterListChanged", true);
			panels.updateByPanelData(script, panel);
		}
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			List<?> kept = (List<?>) ServletAccess.get(PanelDataServlet.class).readPanelData(script).get("userDefinedParameterList");
			ScriptTableContainer value = (ScriptTableContainer) ((DOMParameter) kept.get(0)).getValue();
			assertEquals(List.of(VarChar.valueOf("4711")), value.getRows().get(0).getValues());
		}
	}

	private static String script(Path in, Path out) {
		String p = "com.calnolio.common.dom.script.elements.";
		return "<DefaultScript classname=\"" + p + "DefaultScript\">"
				+ "<DOMNode classname=\"" + p + "connections.FileConnectionElement\" elementID=\"00000000-0000-0000-0000-000000000001\" location=\"" + in + "\"/>"
				+ "<DOMNode classname=\"" + p + "connections.FileConnectionElement\" elementID=\"00000000-0000-0000-0000-000000000002\" location=\"" + out + "\"/>"
				+ "<DOMNode classname=\"" + p + "tasks.TaskFolderRootElement\"><DOMNode classname=\"" + p + "tasks.pipeline.PipelineElement\">"
				+ "<DOMNode classname=\"" + p + "providers.text.CSVFileProviderElement\" fileSource=\"00000000-0000-0000-0000-000000000001\"/>"
				+ "<DOMNode classname=\"" + p + "transformers.csv.CSVTransformerElement\" outputType=\"SAME_AS_INPUT\" target=\"00000000-0000-0000-0000-000000000002\"/>"
				+ "</DOMNode></DOMNode></DefaultScript>";
	}
}
