package com.calnolio.common.dom.script.elements.tasks.pipeline;

import com.calnolio.common.dom.base.DOMExecutionContext;
import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.node.DOMNodeListener;
import com.calnolio.common.dom.script.elements.ColumnMetaData;

import java.util.List;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * An entry of a pipeline (the entries are the children of their pipeline, in order): it takes the
 * output of the entry before it as input and gives an output to the entry after it.
 */
public abstract class PipelineEntryElement extends com.calnolio.common.dom.script.elements.ScriptElement
{
	/** How the entry's output columns are found. */
	public enum OutputType
	{
		/** the entry declares its output columns itself */
		FIXED,
		/** the output has the columns of the input */
		SAME_AS_INPUT
	}

	private final OutputType outputType;
	private boolean updatingConfig;


	protected PipelineEntryElement(OutputType outputType)
	{
		this.outputType = outputType;
	}


	protected PipelineEntryElement(DOMImportExportHandler importExportHandler, LNElement element)
	{
		super(importExportHandler, element);
		String stored = XMLUtil.getStringOrNull(element, "outputType");
		this.outputType = stored == null ? OutputType.FIXED : OutputType.valueOf(stored);
	}


	public OutputType getOutputType()
	{
		return outputType;
	}


	/** The entry before this one in its pipeline, or null. */
	@Nullable
	public PipelineEntryElement getPreviousEntry()
	{
		return neighbour(-1);
	}


	/** The entry after this one in its pipeline, or null. */
	@Nullable
	public PipelineEntryElement getNextEntry()
	{
		return neighbour(1);
	}


	@Nullable
	private PipelineEntryElement neighbour(int step)
	{
		AbstractDOMNode parent = getParent();
		if (parent == null)
		{
			return null;
		}
		List<AbstractDOMNode> siblings = parent.getChildren();
		for (int i = siblings.indexOf(this) + step; i >= 0 && i < siblings.size(); i += step)
		{
			if (siblings.get(i) instanceof PipelineEntryElement)
			{
				return (PipelineEntryElement) siblings.get(i);
			}
		}
		return null;
	}


	/** The output of the entry before this one, or null when there is none. */
	@Nullable
	public ColumnMetaData getInputMetaData()
	{
		PipelineEntryElement previous = getPreviousEntry();
		return previous == null ? null : previous.getOutputMetaData();
	}


	/**
	 * The columns this entry gives: for {@link OutputType#SAME_AS_INPUT} those of the input, else
	 * none; entries with fixed output override this.
	 */
	public ColumnMetaData getOutputMetaData()
	{
		ColumnMetaData input = outputType == OutputType.SAME_AS_INPUT ? getInputMetaData() : null;
		return input == null ? new ColumnMetaData() : input;
	}


	/** Tells the following entry that its input changed. */
	public void updateOutput(DOMExecutionContext context)
	{
		PipelineEntryElement next = getNextEntry();
		if (next != null)
		{
			next.subjectChanged(context, DOMNodeListener.Subject.INPUT);
		}
	}


	/** Brings the configuration in line with the current input (see {@link #doUpdateConfig}). */
	public void updateConfig(DOMExecutionContext context)
	{
		// an update can change the output and come back here through the listeners
		if (updatingConfig)
		{
			return;
		}
		updatingConfig = true;
		try
		{
			doUpdateConfig(context);
		}
		finally
		{
			updatingConfig = false;
		}
	}


	protected void doUpdateConfig(DOMExecutionContext context)
	{
	}


	@Override
	protected void doFillXMLElement(LNElement element)
	{
		super.doFillXMLElement(element);
		element.setAttribute("outputType", outputType.name());
	}
}
