/*
 * A tree node for a sales tax entry with a symbol and a validity flag. stripToTreeDataNode
 * rebuilds it from the constructor values, then copies the row format and, only when the change
 * event protocol is enabled, the protocol OID and owner class name. updateBy copies only isValid
 * beyond the base state.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public final class SalesTaxTreeDataNode extends TreeDataNode {

	/**
	 * Set by the constructor and replaced only by updateBy from another sales tax node.
	 */
	private boolean isValid;

	public SalesTaxTreeDataNode(long objectID, @NotNull NameData name, String delegateClass, @NotNull Symbol symbol, boolean isValid, URIPath uriPath) {
		super(objectID, name, delegateClass, uriPath);
		this.isValid = isValid;
		// The symbol is stored through the base setter after super, because the base constructor
		// does not take one.
		setSymbol(symbol);
	}

	public boolean isValid() {
		return this.isValid;
	}

	@Override
	public SalesTaxTreeDataNode stripToTreeDataNode() {
		final SalesTaxTreeDataNode strippedItem = new SalesTaxTreeDataNode(getObjectID(),
				getNameData(), getDelegateClass(), getSymbol(), isValid(), getUriPath());

		strippedItem.setRowFormatID(getRowFormatID());
		// The protocol OID and owner class are copied only together with the enable flag.
		// Otherwise the stripped node keeps the defaults of a fresh node.
		if (this.isShowChangeEventProtocolEnabled()) {
			strippedItem.setShowChangeEventProtocolEnabled();
			strippedItem.setShowChangeEventProtocolOID(getChangeEventProtocolOID());
			strippedItem.setChangeEventOwnerClassName(getChangeEventOwnerClassName());
		}
		return strippedItem;
	}

	@Override
	public void updateBy(Updatable nodeToUpdateFrom) {
		super.updateBy(nodeToUpdateFrom);
		// A foreign type leaves isValid unchanged but still gets the base update from the line
		// above.
		if (nodeToUpdateFrom instanceof SalesTaxTreeDataNode) {
			final SalesTaxTreeDataNode sttdn = (SalesTaxTreeDataNode) nodeToUpdateFrom;
			this.isValid = sttdn.isValid();
		} else {
			Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + nodeToUpdateFrom.getClass().getName()));
		}

	}

}
