/*
 * Configures the section that edits scripts, for an optional node given by ID, name and object ID,
 * and with the execution properties that script runs use. When the open document's root is a
 * Script, it adds an "Ausführen" toolbar button. That button runs the script with a new
 * designer-mode engine behind a please-wait indicator and reports failures in an error message. If
 * the run succeeds, it shows the last pipeline's output rows and the log text in a dialog. The
 * class also supplies the XML handler, the file extension and the empty document for this kind of
 * document.
 */
package com.calnolio.common.dom.script;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.base.DefaultDOMExecutionContext;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.common.dom.script.xml.ScriptXMLStreamHandler;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;

import java.awt.BorderLayout;
import java.awt.Dimension;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of the section that edits scripts: the node whose script is edited (if any) and the properties
 * the script is executed with in the editor.
 */
public class ScriptDesignerSectionConfig extends DOMSectionConfig {

	@Nullable
	private final String id;
	@Nullable
	private final String name;
	private final long objectID;
	/**
	 * A private copy of the caller's map; every run creates its execution context from it, and the
	 * getter exposes it read-only.
	 */
	private final Map<String, Object> executionProperties;

	/** For a script of no node, executed without properties. */
	public ScriptDesignerSectionConfig() {
		this(Collections.emptyMap());
	}

	public ScriptDesignerSectionConfig(@NotNull Map<String, Object> executionProperties) {
		this(null, null, -1L, executionProperties);
	}

	/**
	 * @param id       the key of the edited document (e.g. the node's object ID as text)
	 * @param name     the name of the edited node
	 * @param objectID the object ID of the edited node
	 */
	public ScriptDesignerSectionConfig(@Nullable String id, @Nullable String name, long objectID, @NotNull Map<String, Object> executionProperties) {
		this.id = id;
		this.name = name;
		this.objectID = objectID;
		// Copied, so later changes to the caller's map do not reach the runs.
		this.executionProperties = new HashMap<>(executionProperties);
	}

	@Nullable
	public String getID() {
		return id;
	}

	@Nullable
	public String getName() {
		return name;
	}

	/** The object ID of the edited node; -1 for none. */
	public long getObjectID() {
		return objectID;
	}

	@NotNull
	public Map<String, Object> getExecutionProperties() {
		return Collections.unmodifiableMap(executionProperties);
	}

	/** Adds "Ausführen": the script is run as it stands in the designer, and the rows of its (last) pipeline are shown. */
	@Override
	public void fillToolBar(@NotNull com.calnolio.lisa.applicationframe.toolbar.ToolBar toolBar,
			@NotNull com.calnolio.common.dom.base.section.DOMExplorerDetailSection section, boolean sectionIsOpen) {
		super.fillToolBar(toolBar, section, sectionIsOpen);
		// The button is added only while the root is a Script, because executeScript casts the
		// root to Script.
		if (section.getCurrentDOMRoot() instanceof Script) {
			com.calnolio.lisa.useraction.UserAction execute = new com.calnolio.lisa.useraction.UserAction(UIText.DE("Ausführen")) {
				@Override
				protected void execute(java.awt.event.ActionEvent e) {
					executeScript(section);
				}
			};
			execute.setDisplayTextOnButton(true);
			toolBar.getOrCreateToolBarGroup("Execute").add(execute.createToolbarButton());
		}
	}

	private void executeScript(@NotNull com.calnolio.common.dom.base.section.DOMExplorerDetailSection section) {
		Script script = (Script) section.getCurrentDOMRoot();
		// A designer-mode engine keeps the rows of the last pipeline, which the table below is
		// built from; each click creates a new engine and context.
		ScriptEngine engine = ScriptEngine.createScriptDesignerEngine(new DefaultDOMExecutionContext(executionProperties));
		ProcessLogElement log = new ProcessLogElement(UIText.DE("Ausführen"), new UserAbortController(false));
		try {
			PleaseWaitFactory.showIfNecessary(section.getUIContext(), UIText.DE("Das Skript wird ausgeführt..."), () -> {
				// The script runs with an empty map of variable values.
				engine.executeScript(log, script, new ScriptDataProvider(script, Collections.emptyMap()));
				return null;
			});
		} catch (java.util.concurrent.ExecutionException | RuntimeException e) {
			LNOptionPane.showErrorMessage(section, UIText.DE("Ausführen"),
					LNException.getMessageDataFrom(e instanceof java.util.concurrent.ExecutionException ? e.getCause() : e));
			return;
		}
		// These are the output columns of the last pipeline run; if the script ran no pipeline,
		// the engine's initial empty metadata gives a table with no columns and no rows.
		DataRowMetaData metaData = engine.getResultMetaData();
		DefaultTableModel rows = new DefaultTableModel(0, metaData.getColumnCount());
		rows.setColumnIdentifiers(metaData.getDataColumnList().stream().map(DataColumn::getColumnName).toArray());
		for (InputDataRow row : engine.getResultRows()) {
			Object[] values = new Object[metaData.getColumnCount()];
			for (int i = 0; i < values.length; i++) {
				// Each cell holds display text rather than the raw value, so the table shows
				// values as they are formatted for display.
				values[i] = DisplayDataFormatContextManager.toDisplayString(row.getData(i));
			}
			rows.addRow(values);
		}
		JPanel content = new JPanel(new BorderLayout(0, 6));
		// The log text is trimmed and folded onto one line so it fits the label; for example,
		// "a\nb\n" becomes "a b".
		content.add(new JLabel(log.toText().trim().replace("\n", " ")), BorderLayout.NORTH);
		content.add(new JScrollPane(new JTable(rows)), BorderLayout.CENTER);
		content.setPreferredSize(new Dimension(640, 320));
		DialogBuilder.forSimple(section.getUIContext()).owner(section.getUIContext()).title(UIText.DE("Ergebnis des Skripts"))
				.content(content).create().show();
	}

	@NotNull
	@Override
	public DOMXMLStreamHandler createDOMXMLStreamHandler() {
		return new ScriptXMLStreamHandler();
	}

	@NotNull
	@Override
	public String getFileExtension() {
		// This extension has no leading dot.
		return "lnscript";
	}

	@NotNull
	@Override
	public Script createEmptyDocument() {
		// New documents start as a DefaultScript, which is a Script, so the execute button appears
		// for them.
		return new com.calnolio.common.dom.script.elements.DefaultScript();
	}
}
