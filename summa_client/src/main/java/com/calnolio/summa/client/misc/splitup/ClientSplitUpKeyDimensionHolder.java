/*
 * Immutable set of the key dimensions that place split-up entries, created only through the nested
 * Builder. Each builder setter stores one value and returns the builder for chaining, and build
 * copies all of them into a new holder. Fields that are never set stay null, and build checks
 * nothing. BusinessEventWrapper reads the account, both time levels and the display currency from
 * it.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

/**
 * Dimension Holder only holding attributes which are key and necessary to identify the dimensional
 * area of splitup entries
 */
public class ClientSplitUpKeyDimensionHolder {

  private final AccountType accountType;

  private final AccountTreeDataNode account;

  private final OrganisationElementTreeDataNode consolidatable;

  /**
   * Used by BusinessEventWrapper for entries whose month lies outside the selected time level's
   * month range.
   */
  private final TimeLevelTreeDataNode actualTimeLevel;

  /**
   * BusinessEventWrapper books entries whose month falls in this level's month range on it, and
   * all others on actualTimeLevel.
   */
  private final TimeLevelTreeDataNode timeLevel;

  private final ValuationLevelTreeDataNode valuationLevel;

  private final TransactionCurrencyTreeDataNode transactionCurrency;

  private final DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;

  /**
   * When it has a transaction currency, the synthetic booking events in BusinessEventWrapper use
   * that currency instead of the financial area default.
   */
  private final DisplayCurrencyTreeDataNode displayCurrency;

  private final Period period;

  /**
   * Copies every builder field, so later builder changes do not affect this holder.
   */
  private ClientSplitUpKeyDimensionHolder(Builder builder) {
    this.accountType = builder.accountType;
    this.account = builder.account;
    this.consolidatable = builder.consolidatable;
    this.actualTimeLevel = builder.actualTimeLevel;
    this.timeLevel = builder.timeLevel;
    this.valuationLevel = builder.valuationLevel;
    this.transactionCurrency = builder.transactionCurrency;
    this.displayCurrencyOfTransactionCurrency = builder.displayCurrencyOfTransactionCurrency;
    this.displayCurrency = builder.displayCurrency;
    this.period = builder.period;
  }

  public AccountType getAccountType() {
    return accountType;
  }

  public AccountTreeDataNode getAccount() {
    return account;
  }

  public OrganisationElementTreeDataNode getConsolidatable() {
    return consolidatable;
  }

  public TimeLevelTreeDataNode getActualTimeLevel() {
    return actualTimeLevel;
  }

  public TimeLevelTreeDataNode getTimeLevel() {
    return timeLevel;
  }

  public ValuationLevelTreeDataNode getValuationLevel() {
    return valuationLevel;
  }

  public TransactionCurrencyTreeDataNode getTransactionCurrency() {
    return transactionCurrency;
  }

  public DisplayCurrencyTreeDataNode getDisplayCurrency() {
    return displayCurrency;
  }

  public Period getPeriod() {
    return period;
  }

  public DisplayCurrencyTreeDataNode getDisplayCurrencyOfTransactionCurrency() {
    return displayCurrencyOfTransactionCurrency;
  }

  /**
   * Setters may be called in any order, but account and accountType both write accountType, so
   * whichever is called last decides it.
   */
  public static final class Builder {

    private AccountType accountType;

    private AccountTreeDataNode account;

    private OrganisationElementTreeDataNode consolidatable;

    private TimeLevelTreeDataNode actualTimeLevel;

    private TimeLevelTreeDataNode timeLevel;

    private ValuationLevelTreeDataNode valuationLevel;

    private TransactionCurrencyTreeDataNode transactionCurrency;

    private DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;

    private DisplayCurrencyTreeDataNode displayCurrency;

    private Period period;


    /**
     * Accepts only the value types 1, 2 and 3 and throws IllegalArgumentException for any other; a
     * null argument fails with NullPointerException at getValueType.
     */
    public Builder accountType(AccountType accountType) {
      if (accountType.getValueType() == 1
              || accountType.getValueType() == 3
              || accountType.getValueType() == 2) {
        this.accountType = accountType;
      } else {
        throw new IllegalArgumentException("Unexpected accounttype " + accountType.getValueType());
      }
      return this;
    }

    /**
     * Also sets accountType from the account, without the value-type check that accountType()
     * makes; a null account throws NullPointerException.
     */
    public Builder account(AccountTreeDataNode account) {
      this.account = account;
      this.accountType = account.getType();
      return this;
    }

    public Builder consolidatable(OrganisationElementTreeDataNode consolidatable) {
      this.consolidatable = consolidatable;
      return this;
    }

    public Builder actualTimeLevel(TimeLevelTreeDataNode actualTimeLevel) {
      this.actualTimeLevel = actualTimeLevel;
      return this;
    }

    public Builder timeLevel(TimeLevelTreeDataNode timeLevel) {
      this.timeLevel = timeLevel;
      return this;
    }

    public Builder valuationLevel(ValuationLevelTreeDataNode valuationLevel) {
      this.valuationLevel = valuationLevel;
      return this;
    }

    public Builder transactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
      this.transactionCurrency = transactionCurrency;
      return this;
    }

    public Builder displayCurrency(DisplayCurrencyTreeDataNode displayCurrency) {
      this.displayCurrency = displayCurrency;
      return this;
    }

    public Builder displayCurrencyOfTransactionCurrency(
            DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency) {
      this.displayCurrencyOfTransactionCurrency = displayCurrencyOfTransactionCurrency;
      return this;
    }


    public Builder period(Period period) {
      this.period = period;
      return this;
    }

    /**
     * The builder can be reused, since each call creates a new holder from the current values.
     */
    public ClientSplitUpKeyDimensionHolder build() {
      return new ClientSplitUpKeyDimensionHolder(this);
    }
  }

}
