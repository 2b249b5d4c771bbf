package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * WorkspaceElementTreeDataNode used to represent the
 * FinancialPositionModel
 */
public class FinancialPositionModelTreeDataNode extends
WorkspaceElementTreeDataNode {

	private FinancialPositionModelConfigContainer configContainer;

	/**
	 * Instantiates a new financial model tree data node.
	 * 
	 * @param objectID
	 *            the object id of this node
	 * @param name
	 *            the name
	 * @param delegateClass
	 *            the delegate class
	 * @param mnemonic
	 *            the mnemonic
	 * @param configContainer
	 *            the config container
	 * @param uriPath
	 *            the uri path
	 */
	public FinancialPositionModelTreeDataNode(long objectID,
			@NotNull NameData name, String delegateClass, String mnemonic,
			FinancialPositionModelConfigContainer configContainer,
			URIPath uriPath) {
		// The stored config container may be null, but getPositionModelType then throws a
		// NullPointerException.
		super(objectID, name, false, delegateClass, mnemonic, uriPath);

		this.configContainer = configContainer;
	}

	/**
	 * Gets the config container.
	 * 
	 * @return the config container
	 */
	public FinancialPositionModelConfigContainer getConfigContainer() {
		return configContainer;
	}

	/**
	 * Gets the position model type.
	 * 
	 * @return the position model type
	 */
	public PositionModelType getPositionModelType() {
		return configContainer.getPositionModelType();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode#updateBy
	 * (com.calnolio.identifiable.shared.datamodel.Updatable)
	 */
	@Override
	public void updateBy(Updatable object) {
		super.updateBy(object);

		if (object instanceof FinancialPositionModelTreeDataNode) {
			FinancialPositionModelTreeDataNode node = (FinancialPositionModelTreeDataNode) object;
			// Stores the result of createClone on the other node's config, whereas
			// stripToTreeDataNode hands the same container to the stripped node.
			this.configContainer = node.getConfigContainer().createClone();
		} else {
			// The superclass update has already run; the config container stays unchanged for
			// other classes.
			Logger.fatal((Data) Text.safeValueOf("Unknown Class: " + object.getClass()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode#stripToTreeDataNode
	 * ()
	 */
	@Override
	public TreeDataNode stripToTreeDataNode() {

		// The stripped node shares this node's config container. It copies the section class, row
		// format, symbol and protocol flag, but not the protocol OID or owner class name.
		FinancialPositionModelTreeDataNode node = new FinancialPositionModelTreeDataNode(
				getObjectID(), getNameData(), getDelegateClass(),
				getMnemonic(), getConfigContainer(), getUriPath());
		node.setSectionClass(getSectionClass());
		node.setRowFormatID(getRowFormatID());
		node.setSymbol(getSymbol());
		if (this.isShowChangeEventProtocolEnabled()) {
			node.setShowChangeEventProtocolEnabled();
		}
		return node;
	}
}
