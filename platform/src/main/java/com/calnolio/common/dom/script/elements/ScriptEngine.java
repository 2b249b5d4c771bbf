package com.calnolio.common.dom.script.elements;

import com.calnolio.common.dom.base.DOMExecutionContext;
import com.calnolio.common.dom.script.elements.providers.text.CSVFileProviderElement;
import com.calnolio.common.dom.script.elements.tasks.TaskFolderRootElement;
import com.calnolio.common.dom.script.elements.tasks.TaskableElement;
import com.calnolio.common.dom.script.elements.tasks.pipeline.PipelineElement;
import com.calnolio.common.dom.script.elements.tasks.pipeline.PipelineEntryElement;
import com.calnolio.common.dom.script.elements.transformers.DataRowTransformer;
import com.calnolio.common.dom.script.elements.transformers.TransformerElement;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.OutputDataRow;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.source.api.ScriptExecutionAbortedException;
import ln.source.api.ScriptExecutionException;

/**
 * Runs scripts. Subclasses are engines for a purpose (e.g. a drill-down or an import), which the
 * elements of a script find through {@link ScriptExecutionContext#getScriptEngine()}.
 * <p>
 * A script's tasks are the children of its {@link TaskFolderRootElement}; a task that is a
 * {@link PipelineElement} passes the rows of its data provider (its first entry) through the
 * transformers after it: each transformer's {@link DataRowTransformer} gets every row written by
 * the entry before it and writes its own rows on to the next one. A run checks the script first
 * and refuses it with the messages of what is wrong.
 */
public class ScriptEngine
{
	private final DOMExecutionContext executionContext;
	private final boolean designerMode;
	/** The output of the last entry of the pipeline run last (kept in designer mode, to be shown). */
	private DataRowMetaData resultMetaData = new DataRowMetaData();
	private final List<InputDataRow> resultRows = new ArrayList<>();


	/**
	 * @param designerMode whether the script runs from the script designer (rather than as part of a process)
	 */
	public ScriptEngine(DOMExecutionContext executionContext, boolean designerMode)
	{
		this.executionContext = executionContext;
		this.designerMode = designerMode;
	}


	public static ScriptEngine createScriptDesignerEngine(DOMExecutionContext executionContext)
	{
		return new ScriptEngine(executionContext, true);
	}


	/** An engine for runs outside the script designer, with the execution properties given. */
	public static ScriptEngine createDefaultScriptEngine(java.util.Map<String, Object> executionProperties)
	{
		return new ScriptEngine(new com.calnolio.common.dom.base.DefaultDOMExecutionContext(executionProperties), false);
	}


	/** Runs one task of the script (e.g. a dashboard's action) with the variable values of the data provider. */
	public void executeScript(ProcessLogger logger, Script script, TaskableElement task, DOMVariableDataProvider dataProvider)
			throws ScriptExecutionException
	{
		checkScript(script);
		executeTask(logger, task);
	}


	/** Runs the tasks of the script, in order, with the variable values of the data provider. */
	public void executeScript(ProcessLogger logger, Script script, DOMVariableDataProvider dataProvider) throws ScriptExecutionException
	{
		checkScript(script);
		TaskFolderRootElement tasks = script.getChildByClassType(TaskFolderRootElement.class);
		if (tasks != null)
		{
			for (TaskableElement task : tasks.getChildElements(TaskableElement.class))
			{
				executeTask(logger, task);
			}
		}
	}


	/** The output columns of the pipeline run last (designer mode). */
	public DataRowMetaData getResultMetaData()
	{
		return resultMetaData;
	}


	/** The rows the last entry of the pipeline run last gave (designer mode; empty otherwise). */
	public List<InputDataRow> getResultRows()
	{
		return Collections.unmodifiableList(resultRows);
	}


	private static void checkScript(Script script) throws ScriptExecutionException
	{
		List<Data> messages = script.validate();
		if (!messages.isEmpty())
		{
			StringBuilder detail = new StringBuilder();
			for (Data message : messages)
			{
				detail.append(detail.length() == 0 ? "" : "; ").append(DisplayDataFormatContextManager.toDisplayString(message));
			}
			throw new ScriptExecutionException(UIText.DE("Das Skript ist nicht vollständig konfiguriert"), detail.toString());
		}
	}


	private void executeTask(ProcessLogger logger, TaskableElement task) throws ScriptExecutionException
	{
		if (task instanceof PipelineElement)
		{
			executePipeline(logger, (PipelineElement) task);
		}
	}


	private void executePipeline(ProcessLogger logger, PipelineElement pipeline) throws ScriptExecutionException
	{
		List<PipelineEntryElement> entries = pipeline.getEntries();
		if (entries.isEmpty() || !(entries.get(0) instanceof CSVFileProviderElement))
		{
			throw new ScriptExecutionException(UIText.DE("Eine Pipeline beginnt mit einem Datenlieferanten"), nameOf(pipeline));
		}
		ScriptExecutionContext context = new ScriptExecutionContext(this);
		List<DataRowTransformer> transformers = new ArrayList<>();
		List<PipelineRow> rows = new ArrayList<>();
		resultRows.clear();
		int[] count = new int[1];
		Throwable failure = null;
		try
		{
			for (PipelineEntryElement entry : entries)
			{
				// a provider whose columns are unknown (its file can't be read) fails when it reads its rows
				ColumnMetaData output = entry.getOutputMetaData();
				rows.add(new PipelineRow(output == null ? new DataRowMetaData() : output.createDataRowMetaData()));
			}
			resultMetaData = rows.get(rows.size() - 1).getMetaData();
			for (int i = 1; i < entries.size(); i++)
			{
				if (!(entries.get(i) instanceof TransformerElement))
				{
					throw new ScriptExecutionException(UIText.DE("Auf den Datenlieferanten einer Pipeline folgen nur Transformatoren"), nameOf(entries.get(i)));
				}
				DataRowTransformer transformer = ((TransformerElement) entries.get(i)).createDataRowTransformer(logger, getClass().getClassLoader());
				transformers.add(transformer);
				transformer.init(context, rows.get(i - 1).getMetaData(), rows.get(i).getMetaData());
			}
			for (int i = 0; i < rows.size(); i++)
			{
				int next = i + 1;
				PipelineEntryElement receiver = next < entries.size() ? entries.get(next) : null;
				rows.get(i).target = receiver == null ? row -> {
					count[0]++;
					if (designerMode)
					{
						MutableInputDataRow copy = new MutableInputDataRow(row.getMetaData());
						copy.setAll(row);
						resultRows.add(copy);
					}
				} : row -> transform(transformers.get(next - 1), receiver, row, rows.get(next));
			}
			((CSVFileProviderElement) entries.get(0)).provideRows(logger, rows.get(0));
			for (int i = 0; i < transformers.size(); i++)
			{
				transformers.get(i).flush(rows.get(i + 1));
			}
			logger.logInfo(UIText.textDE("%1: %2 Datenzeilen").param("%1", nameOf(pipeline)).param("%2", Integer.toString(count[0])).build());
		}
		catch (UserAbortedException e)
		{
			failure = e;
			throw new ScriptExecutionAbortedException(e);
		}
		catch (RuntimeException | Error e)
		{
			failure = e;
			throw e;
		}
		finally
		{
			ScriptExecutionException cleanupFailure = null;
			for (DataRowTransformer transformer : transformers)
			{
				try
				{
					transformer.cleanup(failure);
				}
				catch (Exception e)
				{
					if (failure == null)
					{
						failure = e;
						cleanupFailure = e instanceof ScriptExecutionException ? (ScriptExecutionException) e : new ScriptExecutionException(e);
					}
				}
			}
			if (cleanupFailure != null)
			{
				throw cleanupFailure;
			}
		}
	}


	/** Hands the row to the transformer; a fault in its own code is reported with the entry it happened in. */
	private static void transform(DataRowTransformer transformer, PipelineEntryElement entry, InputDataRow input, OutputDataRow output)
	{
		try
		{
			transformer.transform(input, output);
		}
		catch (ScriptExecutionException e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			throw new ScriptExecutionException(UIText.textDE("Fehler in '%1'").param("%1", nameOf(entry)).build(),
					e.getMessage() + " (" + input + ")");
		}
	}


	private static String nameOf(ScriptElement element)
	{
		return element.getElementName("de", DisplayDataFormatContextManager.toDisplayString(element.getTypeName()));
	}


	public DOMExecutionContext getExecutionContext()
	{
		return executionContext;
	}


	public boolean isDesignerMode()
	{
		return designerMode;
	}


	/** The row an entry writes: write() hands it to the next entry, then it starts empty again. */
	private static final class PipelineRow extends MutableInputDataRow implements OutputDataRow
	{
		private java.util.function.Consumer<InputDataRow> target;


		PipelineRow(DataRowMetaData metaData)
		{
			super(metaData);
		}


		@Override
		public void write() throws ScriptExecutionException
		{
			target.accept(this);
			clear();
		}
	}
}
