/*
 * A tree node for an import entry built with a taskable component configuration and holding a
 * closed flag. stripToTreeDataNode and strip both make a new node from the constructor values and
 * then call updateBy to carry the base state and the closed flag across.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public final class SuSaImportTreeDataNode extends TreeDataNode {

	/**
	 * Defaults to false, because the constructor does not set it. It changes only through
	 * setClosed or updateBy.
	 */
	private boolean closed;

	public SuSaImportTreeDataNode(long objOID, @NotNull NameData name, String delegateClass, @NotNull TaskableComponentConfiguration taskableComponentConfiguration, URIPath uriPath) {
		super(objOID, name, delegateClass, taskableComponentConfiguration, uriPath);
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public TreeDataNode stripToTreeDataNode() {
		SuSaImportTreeDataNode newItem = new SuSaImportTreeDataNode(getObjectID(), getNameData(), getDelegateClass(),
			getTaskableComponentConfiguration(), getUriPath());
		// updateBy supplies the closed flag and the base-class state, which the constructor
		// arguments do not cover.
		newItem.updateBy(this);
		return newItem;
	}

	@Override
	public IdentifiableView strip() {
		// Returns the same kind of copy as stripToTreeDataNode.
		return stripToTreeDataNode();
	}

	@Override
	public void updateBy(Updatable item) {
		super.updateBy(item);
		if (item instanceof SuSaImportTreeDataNode) {
			SuSaImportTreeDataNode otherNode = (SuSaImportTreeDataNode) item;
			// Goes through the setter, so any future override of setClosed also applies during
			// updates.
			setClosed(otherNode.isClosed());
		} else {
			Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + item.getClass().getName()));
		}
	}

}
