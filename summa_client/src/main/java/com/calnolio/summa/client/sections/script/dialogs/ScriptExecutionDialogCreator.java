package com.calnolio.summa.client.sections.script.dialogs;

import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ScriptExceptionUtil;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerExecutionPanel;
import com.calnolio.lisa.widgets.processlogger.ui.StateCommunicator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.DefaultScriptETLProcess;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptFolderContainer;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.source.api.ScriptExecutionException;
import ln.ui_x.dialog.DialogBuilder;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a script, or all scripts below a folder in tree order, from the script section: a dialog
 * with the execution panel (start, progress, log). Each script runs with the parameter values
 * stored for its node; the dialog can't be closed while the run goes on.
 */
public final class ScriptExecutionDialogCreator {

	private ScriptExecutionDialogCreator() {
	}

	/** Runs the one script of the container. */
	public static void showDialog(@NotNull Component parent, @NotNull UIContext context, @NotNull Data title,
			@NotNull ScriptContainer container) {
		showDialog(parent, context, title, container, null);
	}

	/**
	 * Runs the scripts of the container (a script or a folder whose scripts have been read).
	 *
	 * @param communicator is told how the run goes; null for none
	 */
	public static void showDialog(@NotNull Component parent, @NotNull UIContext context, @NotNull Data title,
			@NotNull AbstractScriptContainer container, @Nullable StateCommunicator communicator) {
		ProcessLoggerExecutionPanel panel = new ProcessLoggerExecutionPanel(context, true, communicator, null, title);
		final boolean[] running = new boolean[1];
		panel.setProcessLoggerTask(new ScriptExecutionTask(container), "INFO.Script", new ProcessLoggerExecutionPanel.Hook() {
			@Override
			public boolean canStart() {
				running[0] = true;
				return true;
			}

			@Override
			public void stopped(boolean cancelled) {
				running[0] = false;
			}
		});
		DialogBuilder.forSimple(context)
				.owner(context)
				.title(title)
				.content(panel)
				.onCancel(close -> {
					if (!running[0]) {
						close.run();
					}
				})
				.create()
				.show();
	}

	/** Runs the scripts of the tree one by one; a failing script is logged and skips the rest of its folder. */
	private static final class ScriptExecutionTask extends ProcessLoggerTask<ProcessLogger> {

		private final AbstractScriptContainer rootContainer;

		private ScriptExecutionTask(AbstractScriptContainer rootContainer) {
			this.rootContainer = rootContainer;
		}

		@Override
		public void execute() throws UserAbortedException {
			LinkedHashMap<AbstractScriptContainer, ETLProcessContext> contexts = new LinkedHashMap<>();
			try {
				for (AbstractScriptContainer container : rootContainer) {
					if (container instanceof ScriptFolderContainer) {
						contexts.put(container, null);
					} else if (container instanceof ScriptContainer) {
						ScriptContainer scriptContainer = (ScriptContainer) container;
						if (scriptContainer.getScript() == null) {
							// the script could not be read; that was shown when the tree was read
							continue;
						}
						List<DOMParameter> parameters = ServletAccess.get(ScriptNodeServlet.class).readParameterList(scriptContainer.getObjectID());
						SummaScriptDataProvider dataProvider = new SummaScriptDataProvider(scriptContainer.getScript(),
								DisplayDataFormatContextManager.toDisplayString(scriptContainer.getName()), scriptContainer.getObjectID(),
								scriptContainer.getMasterNodePath());
						contexts.put(scriptContainer, new ETLProcessContext(scriptContainer.getName(), scriptContainer,
								new ParameterListExecutionDataProvider(dataProvider, parameters)));
					}
				}
				DefaultScriptETLProcess process = new DefaultScriptETLProcess(contexts, SystemVariableType.IS_CONTEXT_FREE);
				process.execute(this, ScriptEngine.createDefaultScriptEngine(ScriptExecutionUtil.getExecutionPropertiesMap()));
			} catch (ServerAccessException e) {
				logError(e);
			} catch (ETLEngineExecutionException e) {
				if (e.getCause() instanceof ScriptExecutionException) {
					ScriptExceptionUtil.logOnce((ScriptExecutionException) e.getCause(), this);
				} else {
					logError(e);
				}
			}
		}
	}
}
