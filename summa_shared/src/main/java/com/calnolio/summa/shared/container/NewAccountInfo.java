/*
 * Bundles the values entered for a new account: symbol, account type, debit/credit type and
 * carried-forward account container. Two flags go with them: whether the account type chooser may
 * be used, and whether the values are inherited from sibling accounts. All values are set once
 * through the constructors and only read afterwards. The shorter constructor delegates to the full
 * one with the inherited flag false.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;

import java.io.Serializable;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class to transport newly created account information.
 */
public class NewAccountInfo implements Serializable
{
	private final GeneralLedgerCarriedForwardAccountContainer carriedForwardAccountContainer;
	private final boolean accountTypeChooserUsable;
	private final DebitCreditType debitCreditType;
	private final boolean accountInfosInherited;
	/**
	 * Not final, though only the constructors assign symbol and accountType.
	 */
	private Symbol symbol;
	private AccountType accountType;

	/**
	 * Form for accounts whose information is entered explicitly rather than taken over from
	 * siblings.
	 */
	public NewAccountInfo(@NotNull Symbol symbol,
	                      boolean accountTypeChooserUsable,
	                      AccountType accountType,
	                      DebitCreditType debitCreditType,
	                      GeneralLedgerCarriedForwardAccountContainer carriedForwardAccountContainer)
	{
		this(symbol, accountTypeChooserUsable, accountType, debitCreditType, carriedForwardAccountContainer, false);
	}

	/**
	 * Only symbol is marked non-null; accountType, debitCreditType and the carried-forward
	 * container are stored unchecked and may be null.
	 */
	public NewAccountInfo(@NotNull Symbol symbol,
	                      boolean accountTypeChooserUsable,
	                      AccountType accountType,
	                      DebitCreditType debitCreditType,
	                      GeneralLedgerCarriedForwardAccountContainer carriedForwardAccountContainer,
	                      boolean accountInfosInherited)
	{
		this.symbol = symbol;
		this.accountTypeChooserUsable = accountTypeChooserUsable;
		this.accountType = accountType;
		this.debitCreditType = debitCreditType;
		this.carriedForwardAccountContainer = carriedForwardAccountContainer;
		this.accountInfosInherited = accountInfosInherited;
	}

    /**
     * Flag determining whether the entered account information (symbol, debit credit type, carried forward account,..)
     * are inherited from the values shared by the sibling accounts
     * @return flag
     */
    public boolean areAccountInfosInherited()
    {
        return accountInfosInherited;
    }

    public Symbol getSymbol()
	{
		return symbol;
	}

	public boolean isAccountTypeChooserUsable()
	{
		return accountTypeChooserUsable;
	}

	public DebitCreditType getDebitCreditType()
	{
		return debitCreditType;
	}

	public GeneralLedgerCarriedForwardAccountContainer getGeneralLedgerCarriedForwardAccountContainer()
	{
		return carriedForwardAccountContainer;
	}

	public AccountType getAccountType()
	{
		return accountType;
	}
}
