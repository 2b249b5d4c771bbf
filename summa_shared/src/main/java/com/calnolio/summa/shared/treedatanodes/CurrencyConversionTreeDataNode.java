package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Tree node carrying the object ids of a transaction currency and a display currency.
 */
public class CurrencyConversionTreeDataNode extends TreeDataNode {

	private long transactionCurrencyOID;
	private long displayCurrencyOID;

	/**
	 * Instantiates a new currency conversion tree data node.
	 * 
	 * @param objectID
	 *            the object id
	 * @param name
	 *            the name
	 * @param delegateClass
	 *            the delegate class
	 * @param transactionCurrencyOID
	 *            the transaction currency oid
	 * @param displayCurrencyOID
	 *            the display currency oid
	 * @param uriPath
	 *            the uri path
	 */
	public CurrencyConversionTreeDataNode(long objectID, @NotNull NameData name, String delegateClass, long transactionCurrencyOID, long displayCurrencyOID, URIPath uriPath) {
		super(objectID, name, delegateClass, uriPath);
		this.transactionCurrencyOID = transactionCurrencyOID;
		this.displayCurrencyOID = displayCurrencyOID;
	}

	/**
	 * Gets the transaction currency oid.
	 * 
	 * @return the transaction currency oid
	 */
	public long getTransactionCurrencyOID() {
		return transactionCurrencyOID;
	}

	/**
	 * Gets the display currency oid.
	 * 
	 * @return the display currency oid
	 */
	public long getDisplayCurrencyOID() {
		return displayCurrencyOID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calnolio.identifiable.shared.datamodel.TreeDataNode#updateBy(com.calnolio.identifiable.shared.datamodel.Updatable
	 * )
	 */
	@Override
	public void updateBy(Updatable object) {
		// The superclass update runs first. Both currency ids are taken over only from another
		// node of this class; other sources keep the old ids and are logged as fatal.
		super.updateBy(object);
		if (object instanceof CurrencyConversionTreeDataNode) {
			CurrencyConversionTreeDataNode node = (CurrencyConversionTreeDataNode) object;
			this.transactionCurrencyOID = node.transactionCurrencyOID;
			this.displayCurrencyOID = node.displayCurrencyOID;
		} else {
			Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + object.getClass().getName()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calnolio.identifiable.shared.datamodel.TreeDataNode#stripToTreeDataNode()
	 */
	@Override
	public TreeDataNode stripToTreeDataNode() {
		// The copy carries the ids, name, delegate class, uri path, symbol and row format. When
		// the change event protocol is enabled, it also gets the protocol OID, plus the owner
		// class name when that is set.
		CurrencyConversionTreeDataNode node = new CurrencyConversionTreeDataNode(getObjectID(), getNameData(),
				getDelegateClass(), transactionCurrencyOID, displayCurrencyOID, getUriPath());
		node.setSymbol(getSymbol());
		node.setRowFormatID(getRowFormatID());
		if (this.isShowChangeEventProtocolEnabled()) {
			node.setShowChangeEventProtocolEnabled();
			node.setShowChangeEventProtocolOID(this.getChangeEventProtocolOID());
			if (this.getChangeEventOwnerClassName() != null) {
				node.setChangeEventOwnerClassName(this.getChangeEventOwnerClassName());
			}
		}
		if (isShowChangeEventProtocolEnabled()) {
			node.setShowChangeEventProtocolEnabled();
		}
		return node;
	}

}
