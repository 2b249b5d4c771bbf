/*
 * Base for pipeline entries that turn incoming rows into outgoing ones. A subclass builds the
 * DataRowTransformer for a run in createDataRowTransformer. The nested edit controller exposes the
 * element's input and output column metadata to the detail panel as read-only properties. Panels
 * such as the input/output tab read these properties by the constant names and listen for their
 * changes.
 */
package com.calnolio.common.dom.script.elements.transformers;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.AbstractDOMEditController;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.tasks.pipeline.PipelineEntryElement;
import com.calnolio.common.dom.script.util.InternalScriptUtil;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.util.List;

import ln.source.api.ScriptExecutionException;
import ln.xml.LNElement;

/**
 * A pipeline entry that transforms the rows passing through it.
 */
public abstract class TransformerElement extends PipelineEntryElement
{
	/**
	 * For a newly created element; the other constructor restores one from its XML element.
	 */
	protected TransformerElement(OutputType outputType)
	{
		super(outputType);
	}


	protected TransformerElement(DOMImportExportHandler importExportHandler, LNElement element)
	{
		super(importExportHandler, element);
	}


	/**
	 * @param classLoader the loader for classes the script refers to
	 */
	public abstract DataRowTransformer createDataRowTransformer(ProcessLogger processLogger, ClassLoader classLoader)
			throws ScriptExecutionException;


	/**
	 * Edit controller of a transformer; it offers the read-only properties "inputData" and
	 * "outputMetaData" (the column metadata) and "outputDataColumnList" (the output column names).
	 */
	public static class TransformerElementEditController<T extends TransformerElement> extends AbstractDOMEditController<T>
	{
		public static final String INPUT_DATA = "inputData";
		public static final String OUTPUT_META_DATA = "outputMetaData";
		public static final String OUTPUT_DATA_COLUMN_LIST = "outputDataColumnList";


		public TransformerElementEditController(T node)
		{
			super(node);
			// Each registration binds a property name to a getter that asks the element again on
			// every read, so the value always reflects the element's current columns.
			registerEditControllerOperation(INPUT_DATA, new AbstractReadOnlyEditControllerOperation<TransformerElement, ColumnMetaData>()
			{
				@Override
				public ColumnMetaData get(DOMUIContext context, TransformerElement element)
				{
					return element.getInputMetaData();
				}
			});
			registerEditControllerOperation(OUTPUT_META_DATA, new AbstractReadOnlyEditControllerOperation<TransformerElement, ColumnMetaData>()
			{
				@Override
				public ColumnMetaData get(DOMUIContext context, TransformerElement element)
				{
					return element.getOutputMetaData();
				}
			});
			registerEditControllerOperation(OUTPUT_DATA_COLUMN_LIST, new AbstractReadOnlyEditControllerOperation<TransformerElement, List<String>>()
			{
				@Override
				public List<String> get(DOMUIContext context, TransformerElement element)
				{
					// Built from the same output metadata as OUTPUT_META_DATA, reduced to the
					// column names in order.
					return InternalScriptUtil.getColumnNames(element.getOutputMetaData());
				}
			});
		}
	}
}
