package com.calnolio.common.dom.script.elements;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * The root node of a script document; its children are the script's elements.
 */
public abstract class Script extends com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode
{
	protected Script()
	{
	}


	protected Script(DOMImportExportHandler importExportHandler, LNElement element)
	{
		super(importExportHandler, element);
	}


	/** The element with the ID among the script's elements, or null. */
	@org.jetbrains.annotations.Nullable
	public ScriptElement findNode(ln.base_data.other.UUID elementID)
	{
		java.util.Iterator<AbstractDOMNode> iterator = getTreeIterator();
		while (iterator.hasNext())
		{
			AbstractDOMNode node = iterator.next();
			if (node instanceof ScriptElement && ((ScriptElement) node).getElementID().equals(elementID))
			{
				return (ScriptElement) node;
			}
		}
		return null;
	}


	/** The variable (value element) with the ID, or null. */
	@org.jetbrains.annotations.Nullable
	public ScriptElement getVariable(ln.base_data.other.UUID elementID)
	{
		ScriptElement node = elementID == null ? null : findNode(elementID);
		return node instanceof com.calnolio.common.dom.script.elements.properties.AbstractValueElement ? node : null;
	}


	/** The variable (value element) with the ID, or null. */
	@org.jetbrains.annotations.Nullable
	public ScriptElement getVariable(java.util.UUID elementID)
	{
		return elementID == null ? null : getVariable(ln.base_data.other.UUID.valueOf(elementID));
	}


	/** The variables (value elements) of the script, in tree order. */
	public java.util.Iterator<ScriptElement> getVariableIterator()
	{
		java.util.List<ScriptElement> variables = new java.util.ArrayList<>();
		java.util.Iterator<AbstractDOMNode> iterator = getTreeIterator();
		while (iterator.hasNext())
		{
			AbstractDOMNode node = iterator.next();
			if (node instanceof com.calnolio.common.dom.script.elements.properties.AbstractValueElement)
			{
				variables.add((ScriptElement) node);
			}
		}
		return variables.iterator();
	}
}
