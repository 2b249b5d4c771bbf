package com.calnolio.common.dom.script.elements.transformers.changeoutputtransformer;

import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;

import ln.base_data.DataType;
import ln.xml.LNElement;

/**
 * A mapping of the change-output transformer: an output column whose value the transformer
 * replaces, by an input column or a fixed value.
 */
public class ChangeOutputContainer extends OutputToInputMapping
{
	public ChangeOutputContainer(String outputColumn, DataType<?> outputType)
	{
		super(outputColumn, outputType);
	}


	public ChangeOutputContainer(LNElement element)
	{
		super(element);
	}
}
