/*
 * Runs a tree of scripts unattended and reports progress through a ProcessLogger. The root tree is
 * prepared, then walked to build an ordered map from each container to its process context.
 * Folders map to null, and scripts get a context that includes their parameter list read from the
 * server. The whole map then runs in one DefaultScriptETLProcess on a default script engine.
 * Engine failures are logged rather than thrown. The only working entry point is
 * executeAutoTaskAndGetResult.
 */
package com.calnolio.summa.client.sections.script;

import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.lisa.util.ScriptExceptionUtil;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.sarah.client.autoexecute.AutoExecutable;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.DefaultScriptETLProcess;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptFolderContainer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.source.api.ScriptExecutionException;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class SimpleScriptAutoExecutionTask extends ProcessLoggerTask<ProcessLogger>
		implements AutoExecutable<AutoExecutableResult> {

	private final ProcessLogger processLogger;
	private final AbstractScriptContainer rootContainer;

	public SimpleScriptAutoExecutionTask(final AbstractScriptContainer rootContainer,
			final ProcessLogger processLogger) {
		this.rootContainer = rootContainer;
		this.processLogger = processLogger;
	}

	/**
	 * Always throws; callers must use executeAutoTaskAndGetResult instead.
	 */
	@Override
	public void execute() throws UserAbortedException {
		throw new UnsupportedOperationException(
				"not supported: execution is handled in method 'autoexecuteAndGetResult()'");
	}

	/**
	 * init must run before runScriptProcess so that logging reaches the given logger. The result
	 * is always empty.
	 */
	@Override
	public Optional<AutoExecutableResult> executeAutoTaskAndGetResult()
			throws UserAbortedException, IOException, ServerAccessException {
		this.init(this.processLogger);
		runScriptProcess();
		return Optional.empty();
	}

	private void runScriptProcess()
			throws UserAbortedException, IOException, ServerAccessException {
		// LinkedHashMap keeps the containers in the order the loop visits them.
		final LinkedHashMap<AbstractScriptContainer, ETLProcessContext> processList = new LinkedHashMap<>();
		// The tree is prepared with a null second argument before it is walked.
		ScriptExecutionUtil.enhanceScriptNodeTreeForFile(this.rootContainer, null);

		// Containers that are neither folders nor scripts are left out of the map.
		for (final AbstractScriptContainer container : this.rootContainer) {
			if (container instanceof ScriptFolderContainer) {
				// A folder is recorded with no process context.
				processList.put(container, null);
			} else if (container instanceof ScriptContainer) {
				final ScriptContainer scriptContainer = (ScriptContainer) container;

				final List<com.calnolio.summa.shared.etl.fsa.DOMParameter> parameterList;

				try {
					parameterList = ((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class))
							.readParameterList(scriptContainer.getObjectID());
				} catch (final ServerAccessException e) {
					// The error is shown without a UI context and then rethrown, so no script runs
					// if any parameter list cannot be read.
					ServerAccessUIUtil.showErrorMessage(null, e);
					throw e;
				}

				// The data provider is built from the script's text, display name, object ID and
				// master node path, then wrapped together with the parameter list.
				final SummaScriptDataProvider dataProvider = new SummaScriptDataProvider(
						scriptContainer.getScript(),
						DisplayDataFormatContextManager.toDisplayString(scriptContainer.getName()),
						scriptContainer.getObjectID(), scriptContainer.getMasterNodePath());

				final ParameterListExecutionDataProvider parameterListDataProvider = new ParameterListExecutionDataProvider(
						dataProvider, parameterList);

				final ETLProcessContext processContext = new ETLProcessContext(scriptContainer.getName(),
						scriptContainer, parameterListDataProvider);
				processList.put(scriptContainer, processContext);
			}
		}

		try {
			final DefaultScriptETLProcess defaultScriptETLProcess = new DefaultScriptETLProcess(processList, SystemVariableType.IS_CONTEXT_FREE);

			final ScriptEngine scriptEngine = ScriptEngine.createDefaultScriptEngine(ScriptExecutionUtil
					.getExecutionPropertiesMap());
			defaultScriptETLProcess.execute(this,
					scriptEngine);
		} catch (final ETLEngineExecutionException exc) {
			// A ScriptExecutionException cause is logged through logOnce; any other engine error
			// goes to logError. Neither is rethrown, but UserAbortedException and IOException
			// still propagate to the caller.
			if (exc.getCause() instanceof ScriptExecutionException) {
				ScriptExceptionUtil.logOnce((ScriptExecutionException) exc.getCause(), this);
			} else {
				this.logError(exc);
			}
		}
	}
}
