/*
 * Static conversions between the byte codes stored on account types and accounts and the enums
 * used by the RQL layer, plus depth counting in the position hierarchy. Reading goes through
 * getAccountDataType and getPeriodType, which decode an AccountType's codes. getAccountType goes
 * the other way, encoding a data type and period type back into codes via periodTypeCode. Colour
 * and debit/credit conversions come in matching pairs the same way. Unknown codes throw instead of
 * falling back to a default.
 */
package com.calnolio.summa.database.model.financial.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.AccountDataType;
import com.calnolio.summa.database.model.Colour;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.AccountHierarchyGroup;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class ValueHolderRQLUtil {

	// Shared prefix for the errors thrown by decimalDataType and percentageDataType when the
	// decimal count lies outside 0 to 9.
	private static final String unexpectedDecimalsMessage = "unexpected number of decimals: ";

	// The throwing private constructor stops instantiation, even through reflection, since every
	// member is static.
	private ValueHolderRQLUtil() {
		throw new AssertionError("not meant to be instantiated");
	}

	// Statistic-book groups are refused with an IllegalUserActionException carrying a German user
	// message, because they do not match the type asked for in the RQL query. Any other group
	// delegates to its own iterator factory.
	public static Iterator<FinancialPositionModelRQLCapable> createFinancialPositionModelRestCapableIterator(AccountHierarchyGroup financialPosition) {
		if (financialPosition.isStatisticBook()) {
			throw new IllegalUserActionException((Data) UIText.DE("Der Typ des abgefragten Elements entspricht nicht dem in der RQL-Abfrage angegebenen Typ!"));
		}
		return financialPosition.createFinancialPositionModelRestCapableIterator();
	}

	/**
	 * Hierarchy level (0 based): 0 means the hierarchy the Position is in is the top-level hierarchy, 1 means the
	 * hierarchy is a child of the top-level hierarchy, etc.
	 */
	public static int calculateLevelForPosition(Position position) {
		// Counts ancestors by walking getParent_2 until null, so a position with no parent gives 0
		// and one whose parent is a root gives 1. The loop ends only if the parent chain has no
		// cycle.
		int result = 0;
		Position parent = position.getParent_2();
		while (parent != null) {
			result++;
			parent = parent.getParent_2();
		}

		return result;
	}

	// Same walk as calculateLevelForPosition, but it starts at the account's parent position, so
	// the account itself is never counted. An account with no parent position returns 0, and one
	// placed directly in a root position returns 1.
	public static int calculateLevelForBookableAccount(BookableAccount bookableAccount) {
		int result = 0;

		FinancialPosition parent = bookableAccount.getParentPosition();
		while (parent != null) {
			result++;
			parent = parent.getParentPosition();
		}

		return result;
	}

	// Decimal and percentage units also need the decimal count from getDecimals(-1) to pick one of
	// ten variants; for example, unit 12 with 2 decimals gives PERCENTAGE_2. A count outside 0 to
	// 9 makes the helper throw IllegalArgumentException, and an unknown unit code throws
	// IllegalStateException.
	public static AccountDataType getAccountDataType(@NotNull AccountType accountType) {
		byte accountDataType = accountType.getUnitType();
		// unit type codes: 11 = monetary, 12 = percentage, 13 = decimal
		switch (accountDataType) {
			case 11:
				return AccountDataType.MONETARY_ITEM;
			case 13:
				return decimalDataType(accountType.getDecimals(-1));
			case 12:
				return percentageDataType(accountType.getDecimals(-1));
			default:
				throw new IllegalStateException("snh: unexpected account data type: " + accountDataType);
		}
	}

	// Decodes the value type byte; periodTypeCode encodes the same three values the other way, so
	// both must change together.
	public static PeriodType getPeriodType(@NotNull AccountType accountType) {
		byte accountValueType = accountType.getValueType();
		switch (accountValueType) {
			case 1:
				return PeriodType.TRANSACTION_FIGURES;
			case 2:
				return PeriodType.BALANCE_PERIOD_TRANSFER;
			case 3:
				return PeriodType.BALANCE;
			default:
				throw new IllegalStateException("snh: unexpected value type: " + accountValueType);
		}
	}

	// Unlike getDebitCreditType, this has no null check, so a null argument makes the enum switch
	// throw NullPointerException.
	public static DebitCredit getDebitCredit(DebitCreditType debitCreditType) {
		switch (debitCreditType) {
			case DEBIT:
				return DebitCredit.DEBIT;
			case CREDIT:
				return DebitCredit.CREDIT;
			default:
				throw new IllegalArgumentException("snh: given DebitCredit type doesn't match debit or credit!");
		}
	}

	// The colour codes here must stay in step with getColor, which encodes them back; any other
	// stored byte throws.
	public static Colour getColour(BookableAccount bookableAccount) {
		byte color = bookableAccount.getColor();
		switch (color) {
			case 1:
				return Colour.DEFAULT;
			case 2:
				return Colour.RED;
			case 3:
				return Colour.GREY;
			default:
				throw new IllegalArgumentException("unexpected color " + color);
		}
	}

	// Returns a boxed Byte so that a null colour passes through as null instead of as a code.
	public static Byte getColor(Colour colour) {
		if (colour == null) return null;
		switch (colour) {
			case GREY:
				return (byte) 3;
			case RED:
				return (byte) 2;
			case DEFAULT:
				return (byte) 1;
			default:
				throw new IllegalArgumentException("unexpected Colour " + colour);
		}
	}

	// Null in either argument yields null rather than an exception. Otherwise the data type
	// selects the unit code and decimal count, and the period type supplies its code. For example,
	// DECIMAL_2 with BALANCE gives createAccountType(3, 13, 2), which getAccountDataType decodes
	// back to DECIMAL_2 when the created type reports those codes. Monetary items go through
	// createCurrencyAccountType, with no decimal count passed.
	public static AccountType getAccountType(@Nullable AccountDataType accountDataType, @Nullable PeriodType periodType) {
		if (accountDataType == null || periodType == null) return null;
		switch (accountDataType) {
			case MONETARY_ITEM:
				return DefaultAccountType.createCurrencyAccountType(periodTypeCode(periodType));
			case DECIMAL_0:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 0);
			case DECIMAL_1:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 1);
			case DECIMAL_2:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 2);
			case DECIMAL_3:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 3);
			case DECIMAL_4:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 4);
			case DECIMAL_5:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 5);
			case DECIMAL_6:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 6);
			case DECIMAL_7:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 7);
			case DECIMAL_8:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 8);
			case DECIMAL_9:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 13, 9);
			case PERCENTAGE_0:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 0);
			case PERCENTAGE_1:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 1);
			case PERCENTAGE_2:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 2);
			case PERCENTAGE_3:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 3);
			case PERCENTAGE_4:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 4);
			case PERCENTAGE_5:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 5);
			case PERCENTAGE_6:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 6);
			case PERCENTAGE_7:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 7);
			case PERCENTAGE_8:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 8);
			case PERCENTAGE_9:
				return DefaultAccountType.createAccountType(periodTypeCode(periodType), (byte) 12, 9);
			default:
				throw new IllegalArgumentException("snh: unexpected account data type: " + accountDataType);
		}
	}

	// Inverse of getDebitCredit, but it passes null through; both mappings must be kept in step
	// when a constant is added.
	public static DebitCreditType getDebitCreditType(DebitCredit debitCredit) {
		if (debitCredit == null) return null;
		switch (debitCredit) {
			case DEBIT:
				return DebitCreditType.DEBIT;
			case CREDIT:
				return DebitCreditType.CREDIT;
			default:
				throw new IllegalArgumentException("snh: unexpected debitCredit: " + debitCredit);
		}
	}

	// Maps a decimal count of 0 to 9 onto the matching DECIMAL_n constant and rejects anything
	// else.
	private static AccountDataType decimalDataType(int decimals) {
		switch (decimals) {
			case 0:
				return AccountDataType.DECIMAL_0;
			case 1:
				return AccountDataType.DECIMAL_1;
			case 2:
				return AccountDataType.DECIMAL_2;
			case 3:
				return AccountDataType.DECIMAL_3;
			case 4:
				return AccountDataType.DECIMAL_4;
			case 5:
				return AccountDataType.DECIMAL_5;
			case 6:
				return AccountDataType.DECIMAL_6;
			case 7:
				return AccountDataType.DECIMAL_7;
			case 8:
				return AccountDataType.DECIMAL_8;
			case 9:
				return AccountDataType.DECIMAL_9;
			default:
				throw new IllegalArgumentException(unexpectedDecimalsMessage + decimals);
		}
	}

	// Same 0 to 9 table as decimalDataType, but for percentage units.
	private static AccountDataType percentageDataType(int decimals) {
		switch (decimals) {
			case 0:
				return AccountDataType.PERCENTAGE_0;
			case 1:
				return AccountDataType.PERCENTAGE_1;
			case 2:
				return AccountDataType.PERCENTAGE_2;
			case 3:
				return AccountDataType.PERCENTAGE_3;
			case 4:
				return AccountDataType.PERCENTAGE_4;
			case 5:
				return AccountDataType.PERCENTAGE_5;
			case 6:
				return AccountDataType.PERCENTAGE_6;
			case 7:
				return AccountDataType.PERCENTAGE_7;
			case 8:
				return AccountDataType.PERCENTAGE_8;
			case 9:
				return AccountDataType.PERCENTAGE_9;
			default:
				throw new IllegalArgumentException(unexpectedDecimalsMessage + decimals);
		}
	}

	// Produces the value type byte that getPeriodType reads back, e.g. BALANCE becomes 3, and
	// getPeriodType turns 3 back into BALANCE.
	private static byte periodTypeCode(PeriodType periodType) {
		switch (periodType) {
			case BALANCE_PERIOD_TRANSFER:
				return 2;
			case BALANCE:
				return 3;
			case TRANSACTION_FIGURES:
				return 1;
			default:
				throw new IllegalArgumentException("snh: unexpected period type: " + periodType);
		}
	}
}
