/*
 * A tree node for a transaction type in the transaction types dimension, with a color code and
 * three flags for bookable, query and always-show. Two shared constants stand for a placeholder
 * type and for a no-restriction entry. stripToTreeDataNode, and strip through it, rebuild the node
 * from its values and copy the symbol and the protocol flag. The node reports itself as a
 * one-element array of transaction type OIDs.
 */
package com.calnolio.summa.shared.treedatanodes;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class TransactionTypeTreeDataNode extends TreeDataNode implements TransactionTypeDimObject {
	/**
	 * A shared placeholder with a negative OID, a null delegate class, the NIL name, symbol code 1
	 * and all three flags false.
	 */
	public final static TransactionTypeTreeDataNode FAKED_EMPTY_TRANSACTIONTYPE = new TransactionTypeTreeDataNode(
		-19344L,
		null,
		Name.NIL, Byte.parseByte("1"),
		false,
		false,
		false,
			URIPath.NIL);

	/**
	 * An anonymous base node that is not a TransactionTypeTreeDataNode. It overrides only the row
	 * format, to the standard bold folder format.
	 */
	public static final TreeDataNode NO_TRANSACTION_TYPE_RESTRICTION = new TreeDataNode(
			-20918L, UIName.DE("Keine Einschränkung"), null,
			URIPath.NIL) {
		@Override
		public int getRowFormatID() {
			return Resources.FORMAT_FOLDER_4_STANDARD_BOLD;
		}
	};

	/**
	 * Holds the symbolCode passed to the constructor; getColor returns it unchanged.
	 */
	private byte color;
	private boolean bookableTransactionType;
	private boolean queryTransactionType;
	private boolean showAlways;

	public TransactionTypeTreeDataNode(long objectID, String delegateClass, @NotNull NameData name, byte symbolCode, boolean bookableTransactionType, boolean queryTransactionType, boolean showAlways, URIPath uriPath) {
		super(objectID, name, delegateClass, uriPath);
		this.color = symbolCode;
		this.bookableTransactionType = bookableTransactionType;
		this.queryTransactionType = queryTransactionType;
		this.showAlways = showAlways;
	}

	/**
	 * @return an array holding only the OID of this transaction type
	 */
	@Override
	public long[] getTransactionTypeOIDs() {
		return new long[] { getObjectID() };
	}

	@Override
	public SummaKeys.Constants.Dimension getDimension() {
		return SummaKeys.Constants.Dimension.TransactionTypes;
	}

	public boolean isDefaultTransactionType() {
		// True only for the single object ID 1501.
		return getObjectID() == 1501L;
	}

	public boolean isCurrencyDifference() {
		// An exact name match, so a delegate class with any other name, subclasses included, gives
		// false.
		return "com.calnolio.summa.database.model.businessevent.transactiontype.CurrencyDifferenceTransactionType"
			.equals(getDelegateClass());
	}

	public boolean isQueryTransactionType() {
		return this.queryTransactionType;
	}

	public byte getColor() {
		return this.color;
	}

	public boolean isShowAlways() {
		return this.showAlways;
	}

	public boolean isBookableTransactionType() {
		return this.bookableTransactionType;
	}

	@Override
	public TreeDataNode stripToTreeDataNode() {
		final TransactionTypeTreeDataNode newItem = new TransactionTypeTreeDataNode(getObjectID(), getDelegateClass(),
				getNameData(), getColor(),
				isBookableTransactionType(), isQueryTransactionType(), isShowAlways(), getUriPath());
		// Only the symbol and the protocol enable flag are copied on top of the constructor
		// values.
		newItem.setSymbol(getSymbol());
		if (isShowChangeEventProtocolEnabled()) {
			newItem.setShowChangeEventProtocolEnabled();
		}
		return newItem;
	}

	@Override
	public IdentifiableView strip() {
		return stripToTreeDataNode();
	}

	@Override
	public void updateBy(Updatable item) {
		super.updateBy(item);
		if (item instanceof TransactionTypeTreeDataNode) {
			final TransactionTypeTreeDataNode tttdn = (TransactionTypeTreeDataNode) item;
			// Reads through the getters, so overrides in a subclass of the source decide the
			// copied values.
			this.color = tttdn.getColor();
			this.bookableTransactionType = tttdn.isBookableTransactionType();
			this.queryTransactionType = tttdn.isQueryTransactionType();
			this.showAlways = tttdn.isShowAlways();
		} else {
			Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + item.getClass().getName()));
		}
	}


	/**
	 * Builds the display name of a transaction type
	 * @param name the original name
	 * @param nameExtension optional extension appended to the name
	 * @return the display name
	 */
	public static String buildName(String name, String nameExtension) {
		// For example, ("Sales", "EU") gives "Sales EU", and ("Sales", "") or ("Sales", null)
		// gives "Sales". A null name becomes the text "null" through the string concatenation.
		if (nameExtension != null && nameExtension.length()>0)
			return name + " " + nameExtension;
		else
			return "" + name;
	}
}
