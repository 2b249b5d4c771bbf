/*
 * Immutable bundle of what is needed to render one split up row in a sheet. It holds the Row,
 * column handles for the transaction-currency label and value, the display-currency value, rate,
 * business event, block and booking text, two rate formatting flags, the two display currencies, a
 * first-entry flag and a journal permission flag. It is assembled through the nested Builder,
 * whose build passes itself to the constructor to copy every field. The only getter with logic
 * falls back from the transaction-currency value column to the display-currency value column.
 * Unlike the entry classes, it is not Serializable.
 */
package com.calnolio.summa.shared.container.splitup.entry;

import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

public final class SplitUpRowDetailsContainer {

  private final Row row;
  private final Column displayCurrencyOfTransactionCurrencyLabelColumn;
  private final Column displayCurrencyOfTransactionCurrencyValueColumn;
  private final Column displayCurrencyValueColumn;
  private final Column rateColumn;
  private final boolean invertRates;
  private final boolean showFiveDigitsForCurrencyRates;
  private final Column businessEventColumn;
  private final Column blockColumn;
  private final Column bookingTextColumn;
  private final boolean firstEntry;
  private final DisplayCurrencyTreeDataNode splitUpDisplayCurrency;
  private final DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;
  private final boolean showJournalPermissionGranted;

  /**
   * Builder fields that were never set arrive as null or false; nothing is checked, so any column
   * getter may return null.
   */
  public SplitUpRowDetailsContainer(final Builder builder) {
    row = builder.row;
    displayCurrencyOfTransactionCurrencyLabelColumn = builder.displayCurrencyOfTransactionCurrencyLabelColumn;
    displayCurrencyOfTransactionCurrencyValueColumn = builder.displayCurrencyOfTransactionCurrencyValueColumn;
    displayCurrencyValueColumn = builder.displayCurrencyValueColumn;
    rateColumn = builder.rateColumn;
    invertRates = builder.invertRates;
    showFiveDigitsForCurrencyRates = builder.showFiveDigitsForCurrencyRates;
    businessEventColumn = builder.businessEventColumn;
    blockColumn = builder.blockColumn;
    bookingTextColumn = builder.bookingTextColumn;
    firstEntry = builder.firstEntry;
    splitUpDisplayCurrency = builder.splitUpDisplayCurrency;
    displayCurrencyOfTransactionCurrency = builder.displayCurrencyOfTransactionCurrency;
    showJournalPermissionGranted = builder.showJournalPermissionGranted;
  }

  public Row getRow() {
    return row;
  }

  public Column getDisplayCurrencyOfTransactionCurrencyLabelColumn() {
    return displayCurrencyOfTransactionCurrencyLabelColumn;
  }

  /**
   * When no separate transaction-currency value column was set, these values go into the
   * display-currency value column instead. The result is null only when both columns are null.
   */
  public Column getDisplayCurrencyOfTransactionCurrencyValueColumn() {
    return displayCurrencyOfTransactionCurrencyValueColumn == null ? displayCurrencyValueColumn
        : displayCurrencyOfTransactionCurrencyValueColumn;
  }

  public Column getDisplayCurrencyValueColumn() {
    return displayCurrencyValueColumn;
  }

  public Column getRateColumn() {
    return rateColumn;
  }

  /**
   * Only carries the flag; no rate is inverted in this class.
   */
  public boolean invertRate() {
    return invertRates;
  }

  public boolean showFiveDigitsForCurrencyRates() {
    return showFiveDigitsForCurrencyRates;
  }

  public Column getBusinessEventColumn() {
    return businessEventColumn;
  }

  public Column getBlockColumn() {
    return blockColumn;
  }

  public Column getBookingTextColumn() {
    return bookingTextColumn;
  }

  /**
   * Stored as given; nothing here works out which row comes first.
   */
  public boolean isFirstEntry() {
    return firstEntry;
  }

  public DisplayCurrencyTreeDataNode getSplitUpDisplayCurrency() {
    return splitUpDisplayCurrency;
  }

  public DisplayCurrencyTreeDataNode getDisplayCurrencyOfTransactionCurrency() {
    return displayCurrencyOfTransactionCurrency;
  }

  public boolean isShowJournalPermissionGranted() {
    return showJournalPermissionGranted;
  }

  /**
   * Mutable collector; each build copies the current values, so reuse does not alter containers
   * already built.
   */
  public static final class Builder {

    private Row row;
    private Column displayCurrencyOfTransactionCurrencyLabelColumn;
    private Column displayCurrencyOfTransactionCurrencyValueColumn;
    private Column displayCurrencyValueColumn;
    private Column rateColumn;
    private boolean invertRates;
    private boolean showFiveDigitsForCurrencyRates;
    private Column businessEventColumn;
    private Column blockColumn;
    private Column bookingTextColumn;
    private boolean firstEntry;
    private DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;
    private DisplayCurrencyTreeDataNode splitUpDisplayCurrency;
    private boolean showJournalPermissionGranted;

    public Builder setRow(final Row row) {
      this.row = row;
      return this;
    }

    public Builder setDisplayCurrencyOfTransactionCurrencyLabelColumn(
        final Column displayCurrencyOfTransactionCurrencyLabelColumn) {
      this.displayCurrencyOfTransactionCurrencyLabelColumn = displayCurrencyOfTransactionCurrencyLabelColumn;
      return this;
    }

    public Builder setDisplayCurrencyOfTransactionCurrencyValueColumn(
        final Column displayCurrencyOfTransactionCurrencyValueColumn) {
      this.displayCurrencyOfTransactionCurrencyValueColumn = displayCurrencyOfTransactionCurrencyValueColumn;
      return this;
    }

    public Builder setDisplayCurrencyValueColumn(final Column displayCurrencyValueColumn) {
      this.displayCurrencyValueColumn = displayCurrencyValueColumn;
      return this;
    }

    public Builder setRateColumn(final Column rateColumn) {
      this.rateColumn = rateColumn;
      return this;
    }

    public Builder setBusinessEventColumn(final Column businessEventColumn) {
      this.businessEventColumn = businessEventColumn;
      return this;
    }

    public Builder setBlockColumn(final Column blockColumn) {
      this.blockColumn = blockColumn;
      return this;
    }

    public Builder setBookingTextColumn(final Column bookingTextColumn) {
      this.bookingTextColumn = bookingTextColumn;
      return this;
    }

    /**
     * Despite the name this is a setter that stores the first-entry flag and returns the builder.
     */
    public Builder isFirstEntry(final boolean firstEntry) {
      this.firstEntry = firstEntry;
      return this;
    }

    /**
     * Stores the invert flag read back through invertRate.
     */
    public Builder invertRates(final boolean invertRates) {
      this.invertRates = invertRates;
      return this;
    }

    public Builder showFiveDigitsForCurrencyRates(final boolean showFiveDigitsForCurrencyRates) {
      this.showFiveDigitsForCurrencyRates = showFiveDigitsForCurrencyRates;
      return this;
    }

    public Builder setSplitUpDisplayCurrency(final DisplayCurrencyTreeDataNode splitUpDisplayCurrency) {
      this.splitUpDisplayCurrency = splitUpDisplayCurrency;
      return this;
    }

    /**
     * Sets displayCurrencyOfTransactionCurrency, which is read back through
     * getDisplayCurrencyOfTransactionCurrency, not through a getter with this method's longer
     * name.
     */
    public Builder setSplitUpDisplayCurrencyOfTransactionCurrency(
        final DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency) {
      this.displayCurrencyOfTransactionCurrency = displayCurrencyOfTransactionCurrency;
      return this;
    }

    /**
     * Setter despite the is prefix; the flag is read back through isShowJournalPermissionGranted.
     */
    public Builder isShowJournalPermissionGranted(final boolean showJournalPermissionGranted) {
      this.showJournalPermissionGranted = showJournalPermissionGranted;
      return this;
    }

    /**
     * Returns a new container on each call, copying the builder's current state.
     */
    public SplitUpRowDetailsContainer build() {
      return new SplitUpRowDetailsContainer(this);
    }
  }
}
