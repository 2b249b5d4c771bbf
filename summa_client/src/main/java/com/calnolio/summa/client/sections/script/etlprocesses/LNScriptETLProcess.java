package com.calnolio.summa.client.sections.script.etlprocesses;

import calnolio.api.dashboard.fidataaccess.engines.ExecutionEngine;
import calnolio.api.dashboard.systemvariable.SystemVariableType;
import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.client.etl.fsa.FileBasedETLProcessContext;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ETL process of a script node: runs its scripts one by one like {@link DefaultScriptETLProcess}
 * and gives the warehouse settings (version, transformations, threads) of its file based
 * contexts.
 */
public class LNScriptETLProcess extends DefaultScriptETLProcess implements ETLProcess {

	public LNScriptETLProcess(LinkedHashMap<AbstractScriptContainer, ETLProcessContext> contextMap, SystemVariableType systemVariable)
			throws ETLEngineExecutionException {
		super(contextMap, systemVariable);
	}

	/** All scripts in the given container (itself, or the scripts anywhere below a folder), in tree order. */
	@NotNull
	public static Iterator<ScriptContainer> getScriptFileContainerIterator(@NotNull AbstractScriptContainer container) {
		List<ScriptContainer> scripts = new ArrayList<>();
		for (AbstractScriptContainer element : container) {
			if (element instanceof ScriptContainer) {
				scripts.add((ScriptContainer) element);
			}
		}
		return scripts.iterator();
	}

	@Nullable
	private FileBasedETLProcessContext getFileBasedContext() {
		ETLProcessContext first = getFirstContext();
		return first instanceof FileBasedETLProcessContext ? (FileBasedETLProcessContext) first : null;
	}

	@NotNull
	@Override
	public NameData getName() {
		ETLProcessContext first = getFirstContext();
		return first == null || first.getName() == null ? (NameData) Name.NIL : first.getName();
	}

	/** The warehouse version the scripts were written for; null without a warehouse. */
	@Nullable
	@Override
	public LNFWHVersion getVersion() {
		FileBasedETLProcessContext context = getFileBasedContext();
		return context == null ? null : context.getVersion();
	}

	@Override
	public void execute(ProcessLogger parentProcessLogger) throws ETLEngineExecutionException, UserAbortedException {
		execute(parentProcessLogger, ScriptEngine.createDefaultScriptEngine(ScriptExecutionUtil.getExecutionPropertiesMap()));
	}

	/** Scripts run on their own script engine, so the given engine isn't used (as for program processes). */
	@Override
	public void execute(ProcessLogger parentProcessLogger, ExecutionEngine engine) throws ETLEngineExecutionException, UserAbortedException {
		execute(parentProcessLogger);
	}

	@Override
	public List<TransformationConfiguration> getTransformationConfigurationList() {
		FileBasedETLProcessContext context = getFileBasedContext();
		return context == null || context.getTransformations() == null ? Collections.emptyList() : context.getTransformations();
	}

	/** The warehouse thread settings; null without a warehouse. */
	@Nullable
	@Override
	public FinancialWarehouseThreadConfiguration getThreadConfiguration() {
		FileBasedETLProcessContext context = getFileBasedContext();
		return context == null ? null : context.getThreadConfiguration();
	}
}
