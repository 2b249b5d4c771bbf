package com.calnolio.common.dom.script.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSection;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMEditController;
import com.calnolio.common.dom.base.xml.XMLTransformerUtil;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * An element of a script document. In the file an element is a "DOMNode" with the attributes
 * "classname" (its class), "elementID" (a UUID) and further properties, a child "Attributes" with
 * its translated attributes (its name is the attribute "label") and its child elements as
 * "DOMNode" children.
 */
public abstract class ScriptElement extends AbstractDOMNode {

	public static final String NODE_TAG = "DOMNode";
	public static final String CLASSNAME = "classname";
	public static final String ELEMENT_ID = "elementID";

	@NotNull
	private final UUID elementID;

	/** The properties (XML attributes) besides class name and element ID. */
	private final Map<String, String> properties = new LinkedHashMap<>();

	/** Attribute id to (language to value). */
	private final Map<String, Map<String, String>> attributeMap;

	protected ScriptElement() {
		this.elementID = UUID.randomUUID();
		this.attributeMap = new LinkedHashMap<>();
	}

	protected ScriptElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
		UUID stored = XMLUtil.getUUIDOrNull(element, ELEMENT_ID);
		this.elementID = stored != null && !stored.isNIL() ? stored : UUID.randomUUID();
		for (Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
			if (!CLASSNAME.equals(attribute.getKey()) && !ELEMENT_ID.equals(attribute.getKey())) {
				properties.put(attribute.getKey(), attribute.getValue());
			}
		}
		this.attributeMap = XMLTransformerUtil.readAttributeMap(element);
	}

	@NotNull
	public UUID getElementID() {
		return elementID;
	}

	/** The name of the element in the language; the default where it has none there. */
	public String getElementName(@NotNull String language, @Nullable String defaultName) {
		Map<String, String> labels = attributeMap.get(XMLTransformerUtil.LABEL);
		String name = labels == null ? null : labels.get(language);
		return name != null ? name : defaultName;
	}

	/** The element as it is shown and found by name (a variable, a place holder): its German name; its class and ID where it has none. */
	@Override
	public String toString() {
		return getElementName("de", super.toString());
	}

	public void setElementName(@NotNull String language, @NotNull String name) {
		attributeMap.computeIfAbsent(XMLTransformerUtil.LABEL, key -> new LinkedHashMap<>()).put(language, name);
		nodeChanged(null);
	}

	/** The property read from the file, or null. */
	@Nullable
	protected String getProperty(@NotNull String name) {
		return properties.get(name);
	}

	protected boolean getBooleanProperty(@NotNull String name, boolean defaultValue) {
		String value = properties.get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	protected void setProperty(@NotNull String name, @Nullable String value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
		nodeChanged(null);
	}

	/**
	 * The element of the same document whose ID the property holds, or null where the property is
	 * empty or names no element.
	 */
	@Nullable
	protected ScriptElement resolveReference(@NotNull String property) {
		String value = getProperty(property);
		if (value == null || value.isEmpty()) {
			return null;
		}
		UUID referencedID;
		try {
			referencedID = UUID.fromString(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (referencedID.isNIL()) {
			return null;
		}
		AbstractDOMNode root = this;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		java.util.Iterator<AbstractDOMNode> iterator = root.getTreeIterator();
		while (iterator.hasNext()) {
			AbstractDOMNode node = iterator.next();
			if (node instanceof ScriptElement && ((ScriptElement) node).getElementID().equals(referencedID)) {
				return (ScriptElement) node;
			}
		}
		return null;
	}

	/** The child elements of the given class, in order. */
	@NotNull
	public <T> List<T> getChildElements(@NotNull Class<T> type) {
		List<T> result = new ArrayList<>();
		for (AbstractDOMNode child : getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
		}
		return result;
	}

	@NotNull
	@Override
	public Data getTypeName() {
		return Text.safeValueOf(getClass().getSimpleName());
	}

	/** Edits the properties of the element. */
	@Override
	public DOMEditController getEditController() {
		return new DOMEditController() {
			@Override
			public Set<String> getPropertyNames() {
				return Collections.unmodifiableSet(properties.keySet());
			}

			@Override
			public boolean hasProperty(String property) {
				return properties.containsKey(property);
			}

			@Override
			public Object getValue(DOMUIContext context, String property) {
				return properties.get(property);
			}

			@Override
			public List<String> setValue(DOMUIContext context, String property, Object value) {
				setProperty(property, value == null ? null : value.toString());
				return Collections.emptyList();
			}
		};
	}

	/** Elements read on the server have no detail panel. */
	@Override
	public DOMDPSection createDOMDPSection(DOMUIContext context, DOMDPSectionModel model, boolean forceReadOnly,
			DOMGUIController.Mode mode, DOMGUIController.Options... options) {
		throw new UnsupportedOperationException("no detail panel for " + getClass().getSimpleName());
	}

	@Override
	protected Symbol doGetSymbol() {
		return Symbol.NIL;
	}

	@Override
	protected String getElementName() {
		return NODE_TAG;
	}

	@Override
	protected void doFillXMLElement(LNElement element) {
		super.doFillXMLElement(element);
		element.setAttribute(CLASSNAME, getClass().getName());
		element.setAttribute(ELEMENT_ID, elementID.toJavaUUID().toString());
		for (Map.Entry<String, String> property : properties.entrySet()) {
			element.setAttribute(property.getKey(), property.getValue());
		}
		XMLTransformerUtil.writeAttributeMap(element, attributeMap);
	}
}
