package com.calnolio.summa.shared.container.comment;

import com.calnolio.lisa.time.MonthRange;

/**
 * A CommentKeyDataProvider is used to provide key data associated with a position for comment creation.
 */
public interface CommentKeyDataProvider {
	/**
	 * Returns the currently selected consolidatable.
	 *
	 * @return The consolidatable object ID.
	 */
	long getConsolidatableObjectID();

	/**
	 * Returns the currently selected value holder.
	 *
	 * @return The value holder object ID.
	 */
	long getValueHolderObjectID();

	/**
	 * Returns the currently selected reference parent.
	 *
	 * @return The reference parent object ID.
	 */
	long getReferenceParentObjectID();

	/**
	 * Returns the currently selected valuation level.
	 *
	 * @return The valuation level object ID.
	 */
	long getValuationLevelObjectID();

	/**
	 * Returns the currently selected legal entity partner.
	 *
	 * @return The legal entity partner object ID.
	 */
	long getLegalEntityPartnerObjectID();

	/**
	 * Returns the currently selected transaction type.
	 *
	 * @return The transaction type object ID.
	 */
	long getTransactionTypeObjectID();

	/**
	 * Returns the current time level.
	 *
	 * @return The time level object ID.
	 */
	long getTimeLevelObjectID();

	/**
	 * Returns the current display currency.
	 *
	 * @return The display currency object ID.
	 */
	long getDisplayCurrencyObjectID();

	/**
	 * Returns the current transaction currency.
	 *
	 * @return The transaction currency object ID.
	 */
	long getTransactionCurrencyObjectID();

	/**
	 * Returns the month range that contains the point of view for which the comment will be entered.
	 *
	 * @return The month range that contains a month the comment will be linked to.
	 */
	MonthRange getMonthRange();

}
