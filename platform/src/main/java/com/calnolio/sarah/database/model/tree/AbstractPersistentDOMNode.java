package com.calnolio.sarah.database.model.tree;

import java.io.FileNotFoundException;
import java.util.Map;

import com.calnolio.sarah.database.model.AbstractDOMNodeConfig;
import com.calnolio.sarah.database.model.util.DownloadableModelFileOwner;
import com.calnolio.sarah.shared.container.dom.PersistentDOMNodeUpdateContainer;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node that holds a document model (DOM) edited in a DOM section; the subclass keeps the
 * document and its configuration. It adds no persistent fields to TaskableNode.
 */
public abstract class AbstractPersistentDOMNode extends TaskableNode implements DownloadableModelFileOwner {

	protected AbstractPersistentDOMNode() {
		super();
	}

	protected AbstractPersistentDOMNode(@NotNull LNElement element) {
		super(element);
	}

	protected AbstractPersistentDOMNode(LogConstructorElement element) {
		super(element);
	}

	protected AbstractPersistentDOMNode(InstanceConstructorElement element) {
		super(element);
	}

	/** The configuration of the node's document. */
	protected abstract AbstractDOMNodeConfig getNodeConfig();

	/** The name of the temporary file the document is written to for editing. */
	protected abstract String getTempFileName();

	/** The kind of document, as shown to the user. */
	protected abstract Data getDOMNodeType();

	/** Takes an uploaded document (where a key is given) with its checksum and update data. */
	public void uploadFile(@Nullable String uploadKey, @NotNull PersistentDOMNodeUpdateContainer container) {
		getNodeConfig().updateBy(uploadKey, container);
		scheduleModelEditEvent();
	}

	/** @throws FileNotFoundException before the first upload */
	@NotNull
	@Override
	public String createDownloadKey() throws FileNotFoundException {
		return getNodeConfig().createDownloadKey();
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		data.put("domNodeType", getDOMNodeType());
		data.put("domSectionConfig", getNodeConfig().getDOMSectionConfig());
		return data;
	}
}
