package com.calnolio.common.dom.script.elements;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * The root node of a script document; its children are the script's elements.
 */
public abstract class Script extends com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode
{
	/** The translated attributes of the document (e.g. its label): attribute id to (language to value). */
	private final java.util.Map<String, java.util.Map<String, String>> attributeMap;


	protected Script()
	{
		this.attributeMap = new java.util.LinkedHashMap<>();
	}


	protected Script(DOMImportExportHandler importExportHandler, LNElement element)
	{
		super(importExportHandler, element);
		this.attributeMap = com.calnolio.common.dom.base.xml.XMLTransformerUtil.readAttributeMap(element);
	}


	/** A copy of the translated attributes: attribute id to (language to value). */
	@org.jetbrains.annotations.NotNull
	public java.util.Map<String, Object> getAttributeMap()
	{
		java.util.Map<String, Object> copy = new java.util.LinkedHashMap<>();
		attributeMap.forEach((id, values) -> copy.put(id, new java.util.LinkedHashMap<>(values)));
		return copy;
	}


	/** Replaces the translated attributes (attribute id to (language to value)); entries that are no maps are dropped. */
	public void setAttributeMap(@org.jetbrains.annotations.Nullable com.calnolio.common.dom.base.DOMExecutionContext context,
			@org.jetbrains.annotations.NotNull java.util.Map<String, Object> map)
	{
		attributeMap.clear();
		for (java.util.Map.Entry<String, Object> entry : map.entrySet())
		{
			if (entry.getValue() instanceof java.util.Map)
			{
				java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
				((java.util.Map<?, ?>) entry.getValue()).forEach((language, value) -> {
					if (language != null && value != null)
					{
						values.put(language.toString(), value.toString());
					}
				});
				attributeMap.put(entry.getKey(), values);
			}
		}
		nodeChanged(context);
	}


	@Override
	protected void doFillXMLElement(LNElement element)
	{
		super.doFillXMLElement(element);
		com.calnolio.common.dom.base.xml.XMLTransformerUtil.writeAttributeMap(element, attributeMap);
	}


	/** The user interface part of the script; an empty one (showing no panel) where it has none. */
	@org.jetbrains.annotations.NotNull
	public com.calnolio.common.dom.dashboard.elements.RootElementUI getRootElementUI()
	{
		for (AbstractDOMNode child : getChildren())
		{
			if (child instanceof com.calnolio.common.dom.dashboard.elements.RootElementUI)
			{
				return (com.calnolio.common.dom.dashboard.elements.RootElementUI) child;
			}
		}
		return new com.calnolio.common.dom.dashboard.elements.RootElementUI();
	}


	/** Fails where this Java runtime has no compiler, which the transformers written in scripts need. */
	public static void ensureCompilerAvailable() throws java.io.IOException
	{
		if (javax.tools.ToolProvider.getSystemJavaCompiler() == null)
		{
			throw new java.io.IOException("No Java compiler is available to compile the script's code (a JDK is needed, not a JRE).");
		}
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
