package com.calnolio.summa.database.model.businessevent.transactiontype.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.Colour;
import com.calnolio.summa.database.model.PostingTransactionTypeType;
import com.calnolio.summa.database.model.QueryTransactionTypeType;
import com.calnolio.summa.database.model.businessevent.transactiontype.AbstractTransactionTypeImpl;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.workspace.RQLTransactionTypeModelRoot;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class RQLTransactionTypeUtil {

	/**
	 * Throws so that even a reflective instantiation fails.
	 */
	private RQLTransactionTypeUtil() {
		throw new UnsupportedOperationException("snh");
	}

	/**
	 * Always throws and never returns normally.
	 */
	public static void throwDontTouchTheTransactionTypeCategroyRootException(TransactionCategoryRQLCapable category) {
		throw new IllegalUserActionException(UIText.textDE(
				"Der Wurzelordner '%1' kann weder bearbeitet noch gelöscht werden!").param("%1", (Data) category.getName())
				.build());
	}

	/**
	 * The workspace root is recognised only by its type, RQLTransactionTypeModelRoot.
	 */
	public static boolean isTransactionTypeWorkspaceRoot(@NotNull final Object model) {
		return model instanceof RQLTransactionTypeModelRoot;
	}

	/**
	 * The default check comes first, so a type flagged as both default and currency difference
	 * maps to DEFAULT.
	 */
	public static PostingTransactionTypeType getRestType(final AbstractTransactionTypeImpl transactionType) {
		if (transactionType.isDefaultTransactionType()) {
			return PostingTransactionTypeType.DEFAULT;
		} else if (transactionType.isCurrencyDifference()) {
			return PostingTransactionTypeType.CURRENCY_CONVERSION;
		} else {
			return PostingTransactionTypeType.USER_DEFINED;
		}
	}

	@NotNull
	public static Colour getRestColour(final byte colour) {
		// Must stay the inverse of getColour: 1 DEFAULT, 2 RED, 3 GREY. Any other byte throws.
		switch (colour) {
		case 1:
			return Colour.DEFAULT;
		case 3:
			return Colour.GREY;
		case 2:
			return Colour.RED;
		default:
			throw new IllegalArgumentException("snh - unknown colour byte!");
		}
	}

	/**
	 * A null colour gives a null byte instead of an exception.
	 */
	public static Byte getColour(final Colour colour) {
		if (colour == null) {
			return null;
		}
		switch (colour) {
		case DEFAULT:
			return (byte) 1;
		case GREY:
			return (byte) 3;
		case RED:
			return (byte) 2;
		default:
			throw new IllegalArgumentException("snh");
		}
	}

	/**
	 * Determines the transaction category above the given transaction type (skipping its group, if it has one)
	 * and checks whether that category has exactly two groups.
	 * 
	 * @param undecidedTransactionType the transaction type to check
	 * @return <code>true</code> if the parent category has exactly two groups, <code>false</code> otherwise or if
	 *         there is no parent.
	 */
	public static boolean hasParentTransactionCategoryTwoGroups(@NotNull final AbstractTransactionTypeImpl undecidedTransactionType) {
		TransactionTypeModelElement parent = undecidedTransactionType.getParent();
		if (parent == null) {
			return false;
		}
		if (parent instanceof TransactionGroup) {
			parent = parent.getParent();
		}
		// The element reached here is cast to TransactionCategory, so a type's parent, or its
		// group's parent, must be a category.
		return ((TransactionCategory) parent).getTransactionGroups().size() == 2;
	}

	/**
	 * Returns the appropriate rest query model type for the given combination of query value type and level.
	 * 
	 * @param queryTransactionType the query transaction type whose value type is mapped
	 * @param isOnGroupLevel whether the query is on transaction type group level
	 */
	@NotNull
	public static QueryTransactionTypeType getRestType(@NotNull final QueryTransactionType queryTransactionType,
			final boolean isOnGroupLevel) {
		switch (queryTransactionType.getValueType()) {
		case End:
			if (isOnGroupLevel) {
				return QueryTransactionTypeType.QUERY_TRANSACTION_TYPE_GROUP_END_VALUE;
			} else {
				return QueryTransactionTypeType.QUERY_ACCOUNT_END_VALUE;
			}
		case Start:
			if (isOnGroupLevel) {
				return QueryTransactionTypeType.QUERY_TRANSACTION_TYPE_GROUP_START_VALUE;
			} else {
				return QueryTransactionTypeType.QUERY_ACCOUNT_START_VALUE;
			}
		case Change:
			if (isOnGroupLevel) {
				return QueryTransactionTypeType.QUERY_TRANSACTION_TYPE_GROUP_TRANSACTION_FIGURES;
			} else {
				return QueryTransactionTypeType.QUERY_ACCOUNT_TRANSACTION_FIGURES;
			}
		// Any other value type maps to the account default value, whatever isOnGroupLevel is.
		default:
			return QueryTransactionTypeType.QUERY_ACCOUNT_DEFAULT_VALUE;
		}
	}

}
