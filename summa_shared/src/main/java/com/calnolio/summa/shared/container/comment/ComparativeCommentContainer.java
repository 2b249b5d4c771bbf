package com.calnolio.summa.shared.container.comment;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import ln.base_util.Util;

/**
 * <p>
 * This Container represents a comment for a comparative value i.e which has the option to be linked to a second
 * position and display the difference between the values for both positions.
 * </p>
 */
public final class ComparativeCommentContainer extends CommentContainer {

	/**
	 * Inherits the shared default object ID from CommentContainer. The comparison type stays null
	 * until it is set.
	 */
	public ComparativeCommentContainer() {

	}

	public ComparativeCommentContainer(ComparativeCommentContainer o) {
		// Shallow copy: the comparative nodes and the month range are shared with the source.
		super(o);
		this.organisationElement = o.organisationElement;
		this.valueHolder = o.valueHolder;
		this.valuationLevel = o.valuationLevel;
		this.legalEntityPartner = o.legalEntityPartner;
		this.transactionType = o.transactionType;
		this.timeLevel = o.timeLevel;
		this.displayCurrency = o.displayCurrency;
		this.transactionCurrency = o.transactionCurrency;
		this.comparativeMonthRange = o.comparativeMonthRange;
		this.commentedComparativeValue = o.commentedComparativeValue;
		this.currentComparativeValue = o.currentComparativeValue;
		this.comparisonType = o.comparisonType;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		// A comparative comment never equals a plain CommentContainer with the same ID, because
		// the classes must match.
		if(o == null || getClass() != o.getClass()) return false;
		ComparativeCommentContainer that = (ComparativeCommentContainer) o;
		return getObjectID() == that.getObjectID();
	}

	@Override
	public int hashCode() {
		// Same formula as CommentContainer, so equal IDs always hash alike.
		return (int) (getObjectID() ^ (getObjectID() >>> 32));
	}

	@Override
	public ComparativeCommentContainer createCopy() {
		return new ComparativeCommentContainer(this);
	}

	/**
	 * <p>
	 * Determines whether this container has been initialized with comparative data.
	 * </p>
	 *
	 * @return <code>true</code> in any case
	 */
	@Override
	public final boolean isComparative() {
		// buildToolTip casts a comment to this class whenever this returns true.
		return true;
	}

	/**
	 * <p>
	 * The current value of the comparative position.
	 * </p>
	 *
	 * @return The effective current value of the position.
	 */
	public long getCurrentComparativeValue() {
		return currentComparativeValue;
	}

	/**
	 * <p>
	 * Sets the current value of the comparative position.
	 * </p>
	 *
	 * @param currentComparativeValue The effective current value of the position.
	 */
	public void setCurrentComparativeValue(long currentComparativeValue) {
		this.currentComparativeValue = currentComparativeValue;
	}

	/**
	 * Returns the TreeDataNode of the comparative organisation element.
	 *
	 * @return The comparative organisation element
	 */
	@SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getComparativeOrganisationElementTreeDataNode() {
		return (T) organisationElement;
	}

	/**
	 * Sets the TreeDataNode of the comparative organisation element.
	 *
	 * @param organisationElement The comparative organisation element
	 */
	public void setComparativeOrganisationElementTreeDataNode(IdentifiableView organisationElement) {
		this.organisationElement = organisationElement;
	}

	/**
	 * Returns the TreeDataNode of the comparative value holder.
	 *
	 * @return The comparative value holder
	 */
	@SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getComparativeValueHolderTreeDataNode() {
		return (T) valueHolder;
	}

	/**
	 * Sets the TreeDataNode of the comparative value holder.
	 *
	 * @param valueHolder The comparative value holder
	 */
	public void setComparativeValueHolderTreeDataNode(IdentifiableView valueHolder) {
		this.valueHolder = valueHolder;
	}

	/**
	 * Returns the TreeDataNode of the comparative valuation level.
	 *
	 * @return The comparative valuation level
	 */
	@SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getComparativeValuationLevelTreeDataNode() {
		return (T) valuationLevel;
	}

	/**
	 * Sets the TreeDataNode of the comparative valuation level.
	 *
	 * @param valuationLevel The comparative valuation level
	 */
	public void setComparativeValuationLevelTreeDataNode(IdentifiableView valuationLevel) {
		this.valuationLevel = valuationLevel;
	}

	/**
	 * Returns the TreeDataNode of the comparative legal entity partner.
	 *
	 * @return The comparative legal entity partner
	 */
	@SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getComparativeLegalEntityPartnerTreeDataNode() {
		return (T) legalEntityPartner;
	}

	/**
	 * Sets the TreeDataNode of the comparative legal entity partner.
	 *
	 * @param legalEntityPartner The comparative legal entity partner
	 */
	public void setComparativeLegalEntityPartnerTreeDataNode(IdentifiableView legalEntityPartner) {
		this.legalEntityPartner = legalEntityPartner;
	}

	/**
	 * Returns the TreeDataNode of the comparative transaction type.
	 *
	 * @return The comparative transaction type
	 */
	@SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getComparativeTransactionTypeTreeDataNode() {
		return (T) transactionType;
	}

	/**
	 * Sets the TreeDataNode of the comparative transaction type.
	 *
	 * @param transactionType The comparative transaction type
	 */
	public void setComparativeTransactionTypeTreeDataNode(IdentifiableView transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * Returns the TreeDataNode of the comparative time level.
	 *
	 * @return The comparative time level
	 */
	@SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getComparativeTimeLevelTreeDataNode() {
		return (T) timeLevel;
	}

	/**
	 * Sets the TreeDataNode of the comparative time level.
	 *
	 * @param timeLevel The comparative time level
	 */
	public void setComparativeTimeLevelTreeDataNode(IdentifiableView timeLevel) {
		this.timeLevel = timeLevel;
	}

	/**
	 * Returns the TreeDataNode of the comparative display currency.
	 *
	 * @return The comparative display currency
	 */
	@SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getComparativeDisplayCurrencyTreeDataNode() {
		return (T) displayCurrency;
	}

	/**
	 * Sets the TreeDataNode of the comparative display currency.
	 *
	 * @param displayCurrency The comparative display currency
	 */
	public void setComparativeDisplayCurrencyTreeDataNode(IdentifiableView displayCurrency) {
		this.displayCurrency = displayCurrency;
	}

	/**
	 * Returns the TreeDataNode of the comparative transaction currency.
	 *
	 * @return The comparative transaction currency
	 */
	@SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getComparativeTransactionCurrencyTreeDataNode() {
		return (T) transactionCurrency;
	}

	/**
	 * Sets the TreeDataNode of the comparative transaction currency.
	 *
	 * @param transactionCurrency The comparative transaction currency
	 */
	public void setComparativeTransactionCurrencyTreeDataNode(IdentifiableView transactionCurrency) {
		this.transactionCurrency = transactionCurrency;
	}

	/**
	 * Returns the time range of the comparative month
	 *
	 * @return The comparative monthRange
	 */
	public MonthRange getComparativeMonthRange() {
		return comparativeMonthRange;
	}

	/**
	 * sets the time range of the comparative month
	 *
	 * @param comparativeMonthRange The comparative monthRange
	 */
	public void setComparativeMonthRange(MonthRange comparativeMonthRange) {
		this.comparativeMonthRange = comparativeMonthRange;
	}

	/**
	 * gets the comparative value for which the comment has been entered
	 *
	 * @return The commented comparative value
	 */
	public long getCommentedComparativeValue() {
		return commentedComparativeValue;
	}

	/**
	 * sets the comparative value for which the comment has been entered
	 *
	 * @param commentedComparativeValue The commented comparative value
	 */
	public void setCommentedComparativeValue(long commentedComparativeValue) {
		this.commentedComparativeValue = commentedComparativeValue;
	}

	/**
	 * Returns the comparison type.
	 *
	 * @return The comparison type
	 * @see ComparisonType
	 */
	public ComparisonType getComparisonType() {
		return comparisonType;
	}

	/**
	 * Sets the comparison type.
	 *
	 * @param type The comparison type
	 * @see ComparisonType
	 */
	public void setComparisonType(ComparisonType type) {
		this.comparisonType = type;
	}

	/**
	 * Returns the formatted difference value between the comparative commented value and the actual commented value.
	 *
	 * @return The difference value, <code>null</code> if the display currencies do not match
	 */
	public FormattedNumber getCommentedDifferenceValue() {
		// Only the display currencies are compared here, whereas buildToolTip also requires
		// matching transaction currencies before it shows a difference.
		if(!Util.equals(getDisplayCurrencyTreeDataNode(), getComparativeDisplayCurrencyTreeDataNode()))
			return null;

		// Comparative minus commented, e.g. 80 - 100 = -20.
		long difference = getCommentedComparativeValue() - getCommentedValue();
		switch(getComparisonType()) {
			case ABSOLUTE:
				// Uses getDecimals, which honours a type-owning value holder. The percentage
				// branch below uses the currency digits directly.
				return new FormattedNumber(difference, getDecimals(), false);
			case PERCENTAGE:
				// Fraction of the commented value, e.g. -20 / 100 = -0.2. A commented value of 0
				// gives Infinity or NaN rather than an exception. The display currency node must
				// be a non-null DisplayCurrencyTreeDataNode here.
				return new PercentageNumber((double) difference / getCommentedValue(),
						((DisplayCurrencyTreeDataNode) getDisplayCurrencyTreeDataNode()).getDecimalDigits() + 2, false);
			default:
				// Reached for any ComparisonType constant without a case above. A null comparison
				// type throws NullPointerException at the switch before this point.
				throw new IllegalStateException("unexpected comparisonType " + getComparisonType());
		}
	}

	/**
	 * Returns the formatted difference value between the comparative current value and the actual current value.
	 *
	 * @return The difference value, <code>null</code> if the display currencies do not match
	 */
	public FormattedNumber getCurrentDifferenceValue() {
		// Same rules as getCommentedDifferenceValue, but on the current values and with the last
		// formatting flag set to true.
		if(!Util.equals(getDisplayCurrencyTreeDataNode(), getComparativeDisplayCurrencyTreeDataNode()))
			return null;

		long difference = getCurrentComparativeValue() - getCurrentValue();
		switch(getComparisonType()) {
			case ABSOLUTE:
				return new FormattedNumber(difference, getDecimals(), true);
			case PERCENTAGE:
				// Divides by the current value, so a current value of 0 gives Infinity or NaN.
				return new PercentageNumber((double) difference / getCurrentValue(),
						((DisplayCurrencyTreeDataNode) getDisplayCurrencyTreeDataNode()).getDecimalDigits() + 2, true);
			default:
				throw new IllegalStateException("unexpected comparisonType " + getComparisonType());
		}
	}

	/**
	 * The comparative organisation element dimension node.
	 */
	private IdentifiableView organisationElement;

	/**
	 * The comparative value holder dimension node.
	 */
	private IdentifiableView valueHolder;

	/**
	 * The comparative valuation level dimension node.
	 */
	private IdentifiableView valuationLevel;

	/**
	 * The comparative legal entity partner dimension node.
	 */
	private IdentifiableView legalEntityPartner;

	/**
	 * The comparative transaction type dimension node.
	 */
	private IdentifiableView transactionType;

	/**
	 * The comparative time level dimension node.
	 */
	private IdentifiableView timeLevel;

	/**
	 * The comparative display currency dimension node.
	 */
	private IdentifiableView displayCurrency;

	/**
	 * The comparative transaction currency dimension node.
	 */
	private IdentifiableView transactionCurrency;

	/**
	 * The comparative period, represented by a MonthRange
	 */
	private MonthRange comparativeMonthRange;

	/**
	 * The effective value which this comment has been tied to.
	 */
	private long commentedComparativeValue;

	/**
	 * The current value of the comparative position.
	 */
	private long currentComparativeValue;

	/**
	 * The comparison type of this comment.
	 * @see ComparisonType
	 */
	private ComparisonType comparisonType;

}
