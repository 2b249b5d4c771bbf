package com.calnolio.summa.shared.container.comment;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.point.DateTime;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * The CommentContainer represents a comment. It contains the text, amount and a reference to the users which modified
 * this comment the last time.
 */
public class CommentContainer extends DimensionsContainer implements Comparable<CommentContainer> {

	private long commentedValue;
	private long currentValue;
	private String comment;
	private DateTime lastModifiedTime;
	private NameData lastModifiedUserName;
	private byte type;
	private long objectID;


	public CommentContainer() {
		// Every container built here starts with the same object ID, so two fresh ones are equal
		// and hash alike until setObjectID gives them distinct IDs.
		objectID = -103;
	}

	/**
	 * Shallow copy: the copy refers to the same time and user name objects as the source.
	 */
	protected CommentContainer(CommentContainer o) {
		super(o);
		this.commentedValue = o.commentedValue;
		this.currentValue = o.currentValue;
		this.comment = o.comment;
		this.lastModifiedTime = o.lastModifiedTime;
		this.lastModifiedUserName = o.lastModifiedUserName;
		this.type = o.type;
		this.objectID = o.objectID;
	}

	/**
	 * Identity rests on the object ID alone; text, values and times are ignored, and the runtime
	 * classes must match exactly.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;
		CommentContainer that = (CommentContainer) o;
		return objectID == that.objectID;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit ID into 32 bits the way Long.hashCode does, e.g. 0x1_0000_0002 gives 1
		// ^ 2 = 3.
		return (int) (objectID ^ (objectID >>> 32));
	}

	public CommentContainer createCopy() {
		return new CommentContainer(this);
	}

	public long getObjectID() {
		return objectID;
	}

	public void setObjectID(long objectID) {
		this.objectID = objectID;
	}

	@Override
	public int compareTo(CommentContainer o) {
		// The operands are swapped so that sorting puts the most recently modified comment first.
		// The other container's modification time must not be null.
		return o.getLastModifiedTime().compareTo(this.getLastModifiedTime());
	}

	/**
	 * <p>
	 * Determines whether this container has been initialized with any comparative data.
	 * </p>
	 *
	 * @return <code>false</code>
	 */
	public boolean isComparative() {
		return false;
	}

	/**
	 * Gets the last time a comment has been created or altered.
	 *
	 * @return The last modification time.
	 */
	public DateTime getLastModifiedTime() {
		return lastModifiedTime;
	}

	/**
	 * Sets the last time a comment has been created or altered.
	 *
	 * @param lastModifiedTime The last modification time.
	 */
	public void setLastModifiedTime(DateTime lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * Gets the name of the user which last modified the comment.
	 *
	 * @return The user name.
	 */
	@NotNull
	public NameData getLastModifiedUserName() {
		return lastModifiedUserName;
	}

	/**
	 * Sets the name of the user which last modified the comment.
	 *
	 * @param lastModifiedUserName The user name.
	 */
	public void setLastModifiedUserName(@NotNull NameData lastModifiedUserName) {
		this.lastModifiedUserName = lastModifiedUserName;
	}

	/**
	 * Gets the value currently in this position (point in time and position).
	 *
	 * @return The current amount value.
	 */
	public long getCurrentValue() {
		return currentValue;
	}

	/**
	 * Sets the value currently in this position (point in time and position).
	 *
	 * @param currentValue The current amount value.
	 */
	public void setCurrentValue(long currentValue) {
		this.currentValue = currentValue;
	}

	/**
	 * Gets the value for which the comment has been entered.
	 *
	 * @return The amount value at the time at the comment has been entered.
	 */
	public long getCommentedValue() {
		return commentedValue;
	}

	/**
	 * Sets the value for which the comment has been entered.
	 *
	 * @param commentedValue The amount value at the time at the comment has been entered.
	 */
	public void setCommentedValue(long commentedValue) {
		this.commentedValue = commentedValue;
	}

	/**
	 * Gets the comment.
	 *
	 * @return The comment.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the comment.
	 *
	 * @param comment The comment.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Gets the type of this comment.
	 *
	 * @return The type of this comment.
	 */
	public byte getGetType() {
		return type;
	}

	/**
	 * Sets the type of this comment.
	 *
	 * @param type The type of this comment.
	 */
	public void setGetType(byte type) {
		this.type = type;
	}

	/**
	 * Returns the first part of the comment which is used as the name of this component.
	 *
	 * @return The comment as a single line or an empty string. The line break symbol '\n' is not included.
	 */
	@Override
	public String toString() {
		String comment = getComment();
		// For "Q1 drop\nsee note" this yields "Q1 drop"; a null comment yields an empty string.
		return (comment != null) ? comment.split("\n")[0] : "";
	}

	/**
	 * The number of decimals of the comment. Usually determined by the display currency, unless the value holder is a
	 * {@link TypeOwnerTreeDataNode}, where the decimal number depends on its type.
	 *
	 * @return The number of decimals.
	 */
	public int getDecimals() {
		// Both nodes are cast, so they must be a DimNode and a DisplayCurrencyTreeDataNode, or
		// null.
		return resolveDecimals((DimNode) getValueHolderTreeDataNode(), (DisplayCurrencyTreeDataNode) getDisplayCurrencyTreeDataNode());
	}

	/**
	 * Resolves the number of decimals from the given dimension nodes.
	 *
	 * @param valueHolderTreeDataNode       The value holder tree data node which could contain position element data,
	 *                                      impacting the decimal count.
	 * @param displayCurrencyTreeDataNode   The currency node with additional decimal data.
	 * @return The number of decimals for this dimension combination.
	 */
	private int resolveDecimals(DimNode valueHolderTreeDataNode, DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode) {
		// A null value holder fails the instanceof test and falls through to the currency digits.
		// The display currency node must not be null in either branch.
		if(valueHolderTreeDataNode instanceof TypeOwnerTreeDataNode) {
			return ((TypeOwnerTreeDataNode) valueHolderTreeDataNode).getType().getDecimals(displayCurrencyTreeDataNode.getDecimalDigits());
		}

		return displayCurrencyTreeDataNode.getDecimalDigits();
	}

	/**
	 * Creates a tooltip which displays all information contained within the given comment containers.
	 *
	 * @param comments The comments to be parsed and displayed within the tooltip.
	 * @return The text within the tooltip.
	 */
	@NotNull
	public static String buildToolTip(Iterator<CommentContainer> comments) {
		UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();

		// Consumes the iterator; each comment adds a header line followed by its text.
		while(comments.hasNext()) {
			CommentContainer comment = comments.next();

			NameData user = comment.getLastModifiedUserName();
			DateTime time = comment.getLastModifiedTime();

			DisplayCurrencyTreeDataNode displayCurrencyNode = (DisplayCurrencyTreeDataNode) comment.getDisplayCurrencyTreeDataNode();
			TransactionCurrencyTreeDataNode transactionCurrencyNode = (TransactionCurrencyTreeDataNode) comment.getTransactionCurrencyTreeDataNode();
			FormattedNumber value = null;

			IdentifiableView valueHolderNode = comment.getValueHolderTreeDataNode();
			int decimals;
			// Same decimal rule as resolveDecimals, applied to the comment of this iteration.
			if(valueHolderNode instanceof TypeOwnerTreeDataNode)
				decimals = ((TypeOwnerTreeDataNode) valueHolderNode).getType().getDecimals(displayCurrencyNode.getDecimalDigits());
			else
				decimals = displayCurrencyNode.getDecimalDigits();

			if(comment.isComparative()) {
				// This cast relies on isComparative returning true only for
				// ComparativeCommentContainer.
				ComparativeCommentContainer comparativeComment = (ComparativeCommentContainer) comment;
				ComparisonType comparisonType = comparativeComment.getComparisonType();
				DisplayCurrencyTreeDataNode displayCurrencyNodeComparative = (DisplayCurrencyTreeDataNode) comparativeComment.getDisplayCurrencyTreeDataNode();
				TransactionCurrencyTreeDataNode transactionCurrencyNodeComparative = (TransactionCurrencyTreeDataNode) comparativeComment.getTransactionCurrencyTreeDataNode();
				long commentedValue = comment.getCommentedValue();
				// Differences are shown only when both the display and the transaction currencies
				// match. Otherwise value stays null and the header prints "-" for amount and
				// currency.
				boolean sameCurrencies = Util.equals(displayCurrencyNode, displayCurrencyNodeComparative)
						&& Util.equals(transactionCurrencyNode, transactionCurrencyNodeComparative);

				switch(comparisonType) {
					case ABSOLUTE:
						// Comparative minus commented, e.g. 150 - 120 = 30; negative when the
						// comparative value is smaller.
						long commentDifference = comparativeComment.getCommentedComparativeValue() - commentedValue;
						if(sameCurrencies)
							value = new FormattedNumber(commentDifference, decimals, false);
						break;
					case PERCENTAGE:
						// Computed as a plain fraction, e.g. (150 - 120) / 120 = 0.25, before the
						// currency check. A commented value of 0 makes the double division give
						// Infinity or NaN instead of throwing.
						double commentPercent = (double) (comparativeComment.getCommentedComparativeValue() - commentedValue) / commentedValue;
						if(sameCurrencies)
							value = new PercentageNumber(commentPercent, decimals + 2, false);
						break;
				}
			} else {
				long commentedValue = comment.getCommentedValue();
				// Plain comments show the commented value itself, not a difference.
				value = new FormattedNumber(commentedValue, decimals, true);
			}

			builder.append(UIText.textGlobal("%1 - %2: %3 %4")
					.param("%1", user)
					.param("%2", (Data) time)
					.param("%3", value != null ? value.toData() : (Data) Text.valueOf("-"))
					.param("%4", value != null ? displayCurrencyNode.getNameData() : (Data) Text.valueOf("-"))
					.build());
			builder.appendLine();
			String commentText = comment.getComment();
			// A blank line separates entries only after a non-empty text and only when another
			// comment follows. Without text, the next header starts on the following line.
			if(!StringUtil.isEmpty(commentText)) {
				builder.append(commentText);
				if(comments.hasNext()) builder.appendLines(2);
			}
		}

		return builder.toString();
	}

}
