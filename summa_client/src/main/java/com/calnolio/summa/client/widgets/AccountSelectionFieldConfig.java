/*
 * Holds the settings for an account selection field: the position model OIDs it offers, whether
 * accounts are shown, two controller flags and a debit/credit display scope. Objects are built
 * only through the static factories. The two create overloads default the root-button flag to
 * false and the scope to DEBIT_AND_CREDIT. The ledger-based factories fetch their OIDs through
 * StatisticsUtil. Only showContextMenu can change after construction, and because equals and
 * hashCode include it, changing it also changes equality and the hash.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import java.util.Arrays;

public class AccountSelectionFieldConfig
{
	private final boolean tableVisibilityControllerEnabled;
	private final boolean showRootButtonControllerEnabled;
	private final boolean showAccounts;

	/**
	 * The caller's array is stored and returned by reference, so writing to it later alters this
	 * config's equality and hash.
	 */
	private final long[] positionModelOIDs;
	private final DebitCreditDisplayScope debitCreditDisplayScope;

	/**
	 * Starts as true; it is the only mutable field and takes part in equals and hashCode.
	 */
	private boolean showContextMenu = true;

	public static AccountSelectionFieldConfig create(long[] positionModelOIDs, boolean showAccounts, boolean tableVisibilityControllerEnabled)
	{
		// Delegates with showRootButtonControllerEnabled set to false.
		return create(positionModelOIDs, showAccounts, tableVisibilityControllerEnabled, false);
	}

	public static AccountSelectionFieldConfig create(long[] positionModelOIDs, boolean showAccounts, boolean tableVisibilityControllerEnabled, boolean showRootButtonControllerEnabled)
	{
		return new AccountSelectionFieldConfig(positionModelOIDs, showAccounts, tableVisibilityControllerEnabled, showRootButtonControllerEnabled, DebitCreditDisplayScope.DEBIT_AND_CREDIT);
	}

	public static AccountSelectionFieldConfig createLedger(long ledgerOID)
	{
		// A single ledger with accounts shown and both controllers off; the scope becomes
		// DEBIT_AND_CREDIT through create.
		return create(new long[] { ledgerOID }, true, false);
	}

	public static AccountSelectionFieldConfig createGeneralWithSubLedgers(long ledgerOID, UIContext context)
	{
		// Same flags as createLedger, but the OID list comes from readSurroundingLedgerOIDs
		// instead of the ledger alone.
		return create(StatisticsUtil.readSurroundingLedgerOIDs(ledgerOID, context), true, false);
	}

	public static AccountSelectionFieldConfig createFilteredGeneralWithSubLedgers(long ledgerOID, UIContext context, DebitCreditDisplayScope debitCreditDisplayScope)
	{
		long[] positionModelOIDs = StatisticsUtil.readSurroundingLedgerOIDs(ledgerOID, context);
		// Calls the constructor directly rather than create so that the caller's scope is kept
		// instead of DEBIT_AND_CREDIT.
		return new AccountSelectionFieldConfig(positionModelOIDs, true, false, false, debitCreditDisplayScope);
	}

	private AccountSelectionFieldConfig(long[] positionModelOIDs, boolean showAccounts, boolean tableVisibilityControllerEnabled, boolean showRootButtonControllerEnabled, DebitCreditDisplayScope debitCreditDisplayScope)
	{
		this.positionModelOIDs = positionModelOIDs;
		this.showAccounts = showAccounts;
		this.tableVisibilityControllerEnabled = tableVisibilityControllerEnabled;
		this.showRootButtonControllerEnabled = showRootButtonControllerEnabled;
		this.debitCreditDisplayScope = debitCreditDisplayScope;
	}

	public DebitCreditDisplayScope getDebitCreditDisplayScope()
	{
		return debitCreditDisplayScope;
	}

	public boolean isShowContextMenu()
	{
		return showContextMenu;
	}

	public void setShowContextMenu(boolean showContextMenu)
	{
		this.showContextMenu = showContextMenu;
	}

	public boolean isTableVisibilityControllerEnabled()
	{
		return tableVisibilityControllerEnabled;
	}

	public boolean isShowRootButtonControllerEnabled()
	{
		return showRootButtonControllerEnabled;
	}

	public long[] getPositionModelOIDs()
	{
		return positionModelOIDs;
	}

	public boolean isShowAccounts()
	{
		return showAccounts;
	}

	@Override @SuppressWarnings("SimplifiableIfStatement, RedundantIfStatement")
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Comparing exact classes means an instance of a subclass never equals an instance of this
		// class.
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		AccountSelectionFieldConfig that = (AccountSelectionFieldConfig) o;

		if (showRootButtonControllerEnabled != that.showRootButtonControllerEnabled)
		{
			return false;
		}
		if (tableVisibilityControllerEnabled != that.tableVisibilityControllerEnabled)
		{
			return false;
		}
		if (showContextMenu != that.showContextMenu)
		{
			return false;
		}
		if (showAccounts != that.showAccounts)
		{
			return false;
		}
		// Reference comparison is enough here because the scope values are enum constants.
		if (debitCreditDisplayScope != that.debitCreditDisplayScope)
		{
			return false;
		}
		// Arrays.equals compares element by element, so two distinct arrays with the same OIDs are
		// equal, and two null arrays are equal too.
		if (!Arrays.equals(positionModelOIDs, that.positionModelOIDs))
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		// @formatter:off
		int result = tableVisibilityControllerEnabled ? 1 : 0;
		// Folds each field in with the usual 31 multiplier. For example, tableVisibility true,
		// every other flag false, null array and scope, and showContextMenu true gives 1, 31, 961,
		// 29791, 923521, then 28629152.
		result = 31 * result + (showRootButtonControllerEnabled ? 1 : 0);
		result = 31 * result + (showAccounts ? 1 : 0);
		result = 31 * result + (positionModelOIDs != null ? Arrays.hashCode(positionModelOIDs) : 0);
		result = 31 * result + (debitCreditDisplayScope != null ? debitCreditDisplayScope.hashCode() : 0);
		result = 31 * result + (showContextMenu ? 1 : 0);
		return result;
		// @formatter:on
	}
}
