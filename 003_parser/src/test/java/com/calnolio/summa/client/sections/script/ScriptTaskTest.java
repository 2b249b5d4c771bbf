package com.calnolio.summa.client.sections.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.client.autoexecute.AutoExecutionFactory;
import com.calnolio.summa.shared.communication.datamodel.ScriptSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import ln.base_data.text.Name;
import ln.base_data.text.Text;

/**
 * A script of the script section runs as a task (its auto execution): the script is read from the server and its
 * pipeline writes the rows of its CSV file to the output file.
 */
class ScriptTaskTest {

	@Test
	void scriptNodeRunsAsTask(@TempDir Path data) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("summa.server.port", String.valueOf(port));
		System.setProperty("summa.server.data", data.resolve("server").toString());
		System.setProperty("summa.server.user", "tester");
		System.setProperty("summa.server.password", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		URI base = URI.create("http://" + ServerSettings.HOST + ":" + port + "/");
		try {
			HttpURLConnection login = (HttpURLConnection) base.resolve("login").toURL().openConnection();
			login.setRequestMethod("POST");
			login.setDoOutput(true);
			try (OutputStream out = login.getOutputStream()) {
				out.write("user=tester&password=secret".getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = login.getInputStream()) {
				ServerConnection.open(base, new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
			}
			try {
				Files.writeString(data.resolve("in.csv"), "Account;Amount\n4711;100\n");
				Path scriptFile = data.resolve("task.lnscript");
				Files.writeString(scriptFile, script(data.resolve("in.csv"), data.resolve("out.csv")));

				// the script is made in the script section as the client makes it from a file
				ETLProcessContainer container = new ETLProcessContainer();
				container.setScriptFileUploadKey(SarahAccessBridge.getInstance().getFileUploadService().upload(
						new FileTransmissionContext(scriptFile, FileTransmissionType.Upload, FileContextType.LNScript), null));
				TreeDataNode root = ((TreeDataModel) DataModelAccess.get(ScriptSectionDataModelGenerator.class)).getRoot();
				ServletAccess.get(ScriptNodeServlet.class).createScriptNode(Name.valueOf("Aufgabe"), root.getObjectID(), container);
				long script = -1;
				for (AbstractScriptContainer node : ServletAccess.get(ScriptNodeServlet.class).readScriptFolderNodeTree(root.getObjectID())) {
					if (node instanceof ScriptContainer) {
						script = node.getObjectID();
					}
				}

				AutoExecutionFactory.executeAutoTask(script, new ProcessLogElement(Text.valueOf("Aufgabe"), new UserAbortController(false)));
				assertEquals(List.of("Account;Amount", "4711;100"), Files.readAllLines(data.resolve("out.csv")));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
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
