/*
 * Opens a dialog that runs the given scripts as one ETL process of the financial warehouse and
 * logs its progress. showDialog wires a ProcessLoggerExecutionPanel to an FWHExecutionTask and to
 * a hook that records in a shared flag whether the task runs. The dialog's cancel handler reads
 * that flag and ignores closing while it is set. The task checks the execution parameter, wraps
 * each script in a data provider, and builds a process context and a process from them. It then
 * hands the process to an executor configured for the process node's object ID and the current
 * user.
 */
package com.calnolio.summa.client.sections.importwarehouse.dialog;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerExecutionPanel;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.etl.fsa.ETLProcessExecutor;
import com.calnolio.summa.client.etl.fsa.FinancialWarehouseLockingClientHandler;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.LNScriptETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessCreator;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.awt.Component;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.ui_x.dialog.DialogBuilder;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a script import process of the financial warehouse from its execution configuration: a
 * dialog with the execution panel. The scripts (read beforehand) run with their current values,
 * in the order given; the dialog can't be closed while the run goes on.
 */
public final class FWHExecutionDialogCreator {

	private FWHExecutionDialogCreator() {
	}

	public static void showDialog(@NotNull Component parent, @NotNull UIContext context, @NotNull Name title,
			@NotNull List<ScriptContainer> scripts, @NotNull IdentifiableView etlProcessNode, @NotNull ExecutionParameter parameter) {
		ProcessLoggerExecutionPanel panel = new ProcessLoggerExecutionPanel(context, true, title);
		// A one-element array, so the anonymous hook and the cancel lambda share one mutable flag,
		// which a plain local variable couldn't be.
		final boolean[] running = new boolean[1];
		panel.setProcessLoggerTask(new FWHExecutionTask(context, title, scripts, etlProcessNode, parameter), "INFO.Import",
				new ProcessLoggerExecutionPanel.Hook() {
					@Override
					public boolean canStart() {
						// canStart never refuses; it only records that a run begins.
						running[0] = true;
						return true;
					}

					@Override
					public void stopped(boolean cancelled) {
						// Cleared whether the run ended or was cancelled, so the dialog can be
						// closed again.
						running[0] = false;
					}
				});
		DialogBuilder.forSimple(context)
				.owner(context)
				.title(title)
				.content(panel)
				.onCancel(close -> {
					// Cancel while running does nothing, and close.run is not called.
					if (!running[0]) {
						close.run();
					}
				})
				.create()
				.show();
	}

	private static final class FWHExecutionTask extends ProcessLoggerTask<ProcessLogger> {

		private final UIContext context;
		private final NameData name;
		private final List<ScriptContainer> scripts;
		private final IdentifiableView etlProcessNode;
		private final ExecutionParameter parameter;

		private FWHExecutionTask(UIContext context, NameData name, List<ScriptContainer> scripts, IdentifiableView etlProcessNode, ExecutionParameter parameter) {
			this.context = context;
			this.name = name;
			this.scripts = scripts;
			this.etlProcessNode = etlProcessNode;
			this.parameter = parameter;
		}

		@Override
		public void execute() throws UserAbortedException {
			// An invalid parameter ends the task with its message logged before any process is
			// built.
			if (!parameter.isValid()) {
				logError(parameter.getNotValidMessage());
				return;
			}
			try {
				logProcess(UIText.DE("ETL-Prozess initialisieren"));
				// The LinkedHashMap keeps the scripts' given order for the process context. A
				// script listed twice keeps a single entry at its first position.
				Map<ScriptContainer, DataProvider> providers = new LinkedHashMap<>();
				for (ScriptContainer script : scripts) {
					providers.put(script, new SummaScriptDataProvider(script.getScript(),
							DisplayDataFormatContextManager.toDisplayString(script.getName()), script.getObjectID()));
				}
				long oid = etlProcessNode.getObjectID();
				LNFWHJDBCParserETLProcessContext processContext = new LNFWHJDBCParserETLProcessContext(oid, name, providers);
				ScriptETLProcessCreator processCreator = new ScriptETLProcessCreator();
				LNScriptETLProcess process = processCreator.createETLProcess(processContext, parameter, SystemVariableType.IS_FWH_REFRESH);
				// Both warehouse configurations are read for the same object ID as the process.
				// The user name is fetched inside a privileged action.
				ETLProcessExecutor executor = new ETLProcessExecutor(processCreator.getTemporaryFinancialWarehouseConfig(oid),
						processCreator.getFinancialWarehouseConfig(oid),
						AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance).getUserName());
				executor.execute(this, process, new FinancialWarehouseLockingClientHandler(context));
			} catch (ETLEngineExecutionException | ImportValidationException | FinancialWarehouseVerificationException | SQLException
					| IOException e) {
				logError(e);
			}
		}
	}
}
