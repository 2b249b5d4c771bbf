package com.calnolio.common.dom.script.elements.transformers;

import com.calnolio.common.dom.script.elements.ScriptExecutionContext;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.OutputDataRow;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import ln.source.api.ScriptExecutionException;

/**
 * Turns the rows coming into a transformer into the rows it gives out. A run calls init once,
 * transform for every row, flush at the end and cleanup in every case (with the error, if any).
 */
public abstract class DataRowTransformer
{
	private final ProcessLogger processLogger;


	protected DataRowTransformer(ProcessLogger processLogger)
	{
		this.processLogger = processLogger;
	}


	public ProcessLogger getProcessLogger()
	{
		return processLogger;
	}


	public abstract void init(ScriptExecutionContext context, DataRowMetaData inputMetaData, DataRowMetaData outputMetaData)
			throws ScriptExecutionException;


	public abstract void transform(InputDataRow inputRow, OutputDataRow outputRow) throws ScriptExecutionException;


	/** Writes what is still held back after the last row. */
	public abstract void flush(OutputDataRow outputRow) throws ScriptExecutionException;


	/** @param throwable the error the run ended with, or null */
	public abstract void cleanup(Throwable throwable) throws Exception;
}
