package com.calnolio.common.dom.base.node;

import com.calnolio.common.dom.base.DOMExecutionContext;
import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSection;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.base.io.DOMVersion;
import com.calnolio.common.dom.base.section.DOMEditController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a script document: it has a parent and ordered children, is written to and read from
 * an XML element, is edited through its {@link DOMEditController} and shown in a {@link DOMDPSection}.
 * Nodes listen to each other: a node is told when its input changes or a sibling is removed.
 */
public abstract class AbstractDOMNode implements DOMNodeListener
{
	private final String id;
	@Nullable
	private AbstractDOMNode parent;
	private final List<AbstractDOMNode> children = new ArrayList<>();
	private boolean modified;


	protected AbstractDOMNode()
	{
		this.id = UUID.randomUUID().toString();
	}


	protected AbstractDOMNode(DOMImportExportHandler importExportHandler, LNElement element)
	{
		String storedId = XMLUtil.getStringOrNull(element, "id");
		this.id = storedId == null ? UUID.randomUUID().toString() : storedId;
	}


	public String getID()
	{
		return id;
	}


	/** The node's ID as UUID (an ID that is no UUID gives the UUID named by it); script elements keep one of their own. */
	@NotNull
	public ln.base_data.other.UUID getElementID()
	{
		try
		{
			return ln.base_data.other.UUID.fromString(id);
		}
		catch (IllegalArgumentException e)
		{
			return ln.base_data.other.UUID.valueOf(UUID.nameUUIDFromBytes(id.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		}
	}


	/** The row format of the node in trees and lists: a folder where it has children, else content. */
	public int getRowFormatID()
	{
		return children.isEmpty() ? com.calnolio.lisa.util.Resources.FORMAT_CONTENT_BLACK
				: com.calnolio.lisa.util.Resources.FORMAT_FOLDER_4_STANDARD;
	}


	@NotNull
	public abstract Data getTypeName();


	public abstract DOMEditController getEditController();


	public abstract DOMDPSection createDOMDPSection(DOMUIContext context, DOMDPSectionModel model, boolean forceReadOnly,
			DOMGUIController.Mode mode, DOMGUIController.Options... options);


	@Nullable
	public AbstractDOMNode getParent()
	{
		return parent;
	}


	public List<AbstractDOMNode> getChildren()
	{
		return Collections.unmodifiableList(children);
	}


	public void addChild(DOMExecutionContext context, AbstractDOMNode child)
	{
		addChild(context, children.size(), child);
	}


	/** Moves the child here from its old parent, if it had one. */
	public void addChild(DOMExecutionContext context, int index, AbstractDOMNode child)
	{
		AbstractDOMNode oldParent = child.parent;
		if (oldParent != null)
		{
			if (oldParent == this && children.indexOf(child) < index)
			{
				index--;
			}
			oldParent.children.remove(child);
		}
		children.add(index, child);
		child.parent = this;
		child.parentChanged(context, oldParent, this);
		nodeChanged(context);
	}


	/** Removes the child and tells the remaining children about it. */
	public void removeChild(DOMExecutionContext context, AbstractDOMNode child)
	{
		if (children.remove(child))
		{
			child.parent = null;
			for (AbstractDOMNode sibling : new ArrayList<>(children))
			{
				sibling.nodeKilled(context, child, this);
			}
			nodeChanged(context);
		}
	}


	/** Marks this node and its ancestors as modified. */
	public void nodeChanged(DOMExecutionContext context)
	{
		for (AbstractDOMNode node = this; node != null; node = node.parent)
		{
			node.modified = true;
		}
	}


	public boolean isModified()
	{
		return modified;
	}


	/** After saving: this node and its descendants count as unmodified again. */
	public void clearModified()
	{
		modified = false;
		for (AbstractDOMNode child : children)
		{
			child.clearModified();
		}
	}


	@Override
	public void subjectChanged(DOMExecutionContext context, Subject subject)
	{
		// nothing depends on the subject here; subclasses react
	}


	@Override
	public void nodeKilled(DOMExecutionContext context, AbstractDOMNode killed, AbstractDOMNode parent)
	{
		// subclasses drop references to the removed node
	}


	/** Called after the node was attached to a new parent (oldParent is null for a new node). */
	protected void parentChanged(DOMExecutionContext context, @Nullable AbstractDOMNode oldParent, @Nullable AbstractDOMNode newParent)
	{
	}


	/**
	 * Adds the messages of what is wrong with this node's configuration.
	 *
	 * @param errors a list that is only added to
	 */
	public void validateNode(List<Data> errors)
	{
	}


	/** The messages of this node and all its descendants. */
	public List<Data> validate()
	{
		List<Data> errors = new ArrayList<>();
		validateNode(errors);
		for (AbstractDOMNode child : children)
		{
			errors.addAll(child.validate());
		}
		return errors;
	}


	public Symbol getSymbol()
	{
		return doGetSymbol();
	}


	protected abstract Symbol doGetSymbol();


	/** The version this kind of element (with its current options) was introduced in. */
	protected DOMVersion getLeastAvailableElementVersion()
	{
		return DOMVersion.V8_0;
	}


	/** The oldest file version that can hold this node and its descendants. */
	public DOMVersion getLeastAvailableVersion()
	{
		DOMVersion result = getLeastAvailableElementVersion();
		for (AbstractDOMNode child : children)
		{
			result = DOMVersion.max(result, child.getLeastAvailableVersion());
		}
		return result;
	}


	protected String getElementName()
	{
		return getClass().getSimpleName();
	}


	public LNElement getXMLElement()
	{
		LNElement element = new LNElement(getElementName());
		doFillXMLElement(element);
		for (AbstractDOMNode child : children)
		{
			element.addChild(child.getXMLElement());
		}
		return element;
	}


	/** Writes this node's own attributes and children; overriders call super first. */
	protected void doFillXMLElement(LNElement element)
	{
		element.setAttribute("id", id);
	}


	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + id + "]";
	}

	/** The first node of the class among this node and its descendants (depth first), or null. */
	@Nullable
	public <T> T getChildByClassType(Class<T> type)
	{
		java.util.Iterator<AbstractDOMNode> iterator = getTreeIterator();
		while (iterator.hasNext())
		{
			AbstractDOMNode node = iterator.next();
			if (type.isInstance(node))
			{
				return type.cast(node);
			}
		}
		return null;
	}


	/** This node and all its descendants, depth first. */
	public java.util.Iterator<AbstractDOMNode> getTreeIterator()
	{
		List<AbstractDOMNode> nodes = new ArrayList<>();
		java.util.Deque<AbstractDOMNode> stack = new java.util.ArrayDeque<>();
		stack.push(this);
		while (!stack.isEmpty())
		{
			AbstractDOMNode node = stack.pop();
			nodes.add(node);
			for (int i = node.children.size() - 1; i >= 0; i--)
			{
				stack.push(node.children.get(i));
			}
		}
		return nodes.iterator();
	}
}
