/*
 * Base tree node for positions in a position model. It holds the position's creatable workspace
 * element, the OID of the model that owns it, and whether values show while the node is expanded.
 * It reports the ValueHolders dimension and serves as its own identifiable view. strip makes a
 * detached copy, and updateBy refreshes the three fields from another position after the
 * superclass update; subclasses extend both.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class PositionTreeDataNode extends TypeOwnerTreeDataNode implements IdentifiableViewDimNode {

	private CreatableWorkspaceElement creatableWorkspaceElement;
	private long positionModelOID;
	/**
	 * Carried over by LedgerPositionTreeDataNode's copying constructor and kept as true by the
	 * calculated and reference subclasses.
	 */
	private boolean showValuesWhileExpanded;

	public PositionTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass,
								AccountType type, CreatableWorkspaceElement creatableWorkspaceElement,
								long positionModelOID, boolean showValuesWhileExpanded, URIPath uriPath) {
		super(objectID, nameData, delegateClass, type, uriPath);
		this.creatableWorkspaceElement = creatableWorkspaceElement;
		this.positionModelOID = positionModelOID;
		this.showValuesWhileExpanded = showValuesWhileExpanded;
	}

	public boolean isShowValuesWhileExpanded() {
		return showValuesWhileExpanded;
	}

	@Override
	public SummaKeys.Constants.Dimension getDimension() {
		return SummaKeys.Constants.Dimension.ValueHolders;
	}

	@Override
	public IdentifiableView getIdentifiableView() {
		return this;
	}

	@Override
	public PositionTreeDataNode strip() {
		PositionTreeDataNode node = new PositionTreeDataNode(getObjectID(), getNameData(), getDelegateClass(),
				getType(), getCreatableWorkspaceElement(), positionModelOID, showValuesWhileExpanded, getUriPath());
		node.setSymbol(getSymbol());
		node.setRowFormatID(getRowFormatID());
		node.setSortChildren(sortChildren());
		// This setter can only switch the protocol on, so it is called only when the flag is set
		// on the original.
		if (isShowChangeEventProtocolEnabled()) node.setShowChangeEventProtocolEnabled();
		return node;
	}

	@Override
	public final TreeDataNode stripToTreeDataNode() {
		return strip();
	}

	@Override
	public CreatableWorkspaceElement getCreatableWorkspaceElement() {
		return creatableWorkspaceElement;
	}

	@Override
	public long getPositionModelOID() {
		return positionModelOID;
	}

	@Override
	public void updateBy(Updatable item) {
		super.updateBy(item);
		// Any PositionTreeDataNode subclass is accepted. Any other type is only logged as fatal,
		// and the three fields keep their values.
		if (item instanceof PositionTreeDataNode) {
			PositionTreeDataNode ptn = (PositionTreeDataNode) item;
			positionModelOID = ptn.getPositionModelOID();
			creatableWorkspaceElement = ptn.getCreatableWorkspaceElement();
			showValuesWhileExpanded = ptn.isShowValuesWhileExpanded();
		} else {
			Logger.fatal((Data) Text.safeValueOf("I was updated By: " + item.getClass()));
		}
	}
}
