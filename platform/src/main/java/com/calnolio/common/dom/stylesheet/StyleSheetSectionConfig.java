package com.calnolio.common.dom.stylesheet;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.section.DOMSectionConfig;

/**
 * The configuration of the section that edits style sheets.
 */
public class StyleSheetSectionConfig extends DOMSectionConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final String id;
	@Nullable
	private final String name;
	private final long objectID;
	private final Map<String, Object> executionProperties;

	/** For a style sheet of no node. */
	public StyleSheetSectionConfig() {
		this(null, null, -1L, Collections.emptyMap());
	}

	/**
	 * @param id       the key of the edited document (e.g. the node's object ID as text)
	 * @param name     the name of the edited node
	 * @param objectID the object ID of the edited node
	 */
	public StyleSheetSectionConfig(@Nullable String id, @Nullable String name, long objectID, @NotNull Map<String, Object> executionProperties) {
		this.id = id;
		this.name = name;
		this.objectID = objectID;
		this.executionProperties = new HashMap<>(executionProperties);
	}

	@Nullable
	public String getID() {
		return id;
	}

	@Nullable
	public String getName() {
		return name;
	}

	/** The object ID of the edited node; -1 for none. */
	public long getObjectID() {
		return objectID;
	}

	@NotNull
	public Map<String, Object> getExecutionProperties() {
		return Collections.unmodifiableMap(executionProperties);
	}

	@NotNull
	@Override
	public DOMXMLStreamHandler createDOMXMLStreamHandler() {
		return new com.calnolio.common.dom.stylesheet.xml.StyleSheetXMLStreamHandler();
	}

	@NotNull
	@Override
	public String getFileExtension() {
		return "lnstil";
	}

	@NotNull
	@Override
	public com.calnolio.common.dom.stylesheet.elements.StyleSheet createEmptyDocument() {
		return new com.calnolio.common.dom.stylesheet.elements.StyleSheet();
	}
}
