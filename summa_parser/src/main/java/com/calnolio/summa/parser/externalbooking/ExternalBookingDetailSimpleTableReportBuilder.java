/*
 * Builds a booking detail table from sixteen predefined columns, which the constructor puts into
 * registeredColumns in a fixed order that getRegisteredColumns hands to the base class. Callers
 * can add more columns with registerColumn or registerColumnAtIndex, which skip a column whose key
 * is already registered. Each table row is a Row made by createRow, and its setters write one
 * value into one of this builder's column fields, so a row fills only columns of the builder that
 * created it.
 */
package com.calnolio.summa.parser.externalbooking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

public class ExternalBookingDetailSimpleTableReportBuilder extends AbstractExternalBookingBuilder {

  
  private BookingBuilderColumnUtil.StringColumn fibuAccountNameColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Konto"), (byte) 1);
  private BookingBuilderColumnUtil.StringColumn fibuAccountDescriptionColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Bezeichnung"),
      (byte) 3);
  private BookingBuilderColumnUtil.StringColumn fibuSubAccountNameColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Unterkonto"), (byte) 1);
  private BookingBuilderColumnUtil.StringColumn fibuSubAccountDescriptionColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Bezeichnung"),
      (byte) 3);
  private BookingBuilderColumnUtil.StringColumn groupAccountColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Lokales Konto"), (byte) 1);
  private BookingBuilderColumnUtil.StringColumn profitCenterColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("KSt"), (byte) 1);
  private BookingBuilderColumnUtil.StringColumn profitCenterDescriptionColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Bezeichnung"),
      (byte) 3);
  private BookingBuilderColumnUtil.StringColumn costUnitColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("KTr"), (byte) 1);
  private BookingBuilderColumnUtil.StringColumn costUnitDescriptionColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Bezeichnung"),
      (byte) 3);
  private BookingBuilderColumnUtil.NumberValueColumn sollValueColumn = new BookingBuilderColumnUtil.NumberValueColumn(UIText.DE("Soll"));
  private BookingBuilderColumnUtil.NumberValueColumn habenValueColumn = new BookingBuilderColumnUtil.NumberValueColumn(UIText.DE("Haben"));
  private BookingBuilderColumnUtil.NumberValueColumn amountColumn = new BookingBuilderColumnUtil.NumberValueColumn(UIText.DE("Betrag"));
  private BookingBuilderColumnUtil.StringColumn transactionCurrencyColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("TW"), (byte) 3);
  private BookingBuilderColumnUtil.NumberValueColumn sollTransactionCurrencyValueColumn = new BookingBuilderColumnUtil.NumberValueColumn(UIText.DE("Soll TW"));
  private BookingBuilderColumnUtil.NumberValueColumn habenTransactionCurrencyValueColumn = new BookingBuilderColumnUtil.NumberValueColumn(UIText.DE("Haben TW"));
  private BookingBuilderColumnUtil.StringColumn bookingTextColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Buchungstext"), (byte) 3);
  /**
   * The order of this list is the column order; the constructor fills it with the predefined
   * columns, and the register methods append to it or insert into it.
   */
  private List<BookingBuilderColumnUtil.Column> registeredColumns = new ArrayList<BookingBuilderColumnUtil.Column>();
  /**
   * Holds only columns added through registerColumn or registerColumnAtIndex, so the keys of the
   * predefined columns are not checked for duplicates.
   */
  Map<String, BookingBuilderColumnUtil.Column> columnsByKey = new HashMap<String, BookingBuilderColumnUtil.Column>();

  /**
   * The order of these adds is the default column order: account, sub-account, local account, KSt,
   * KTr, the Soll, Haben and Betrag amounts, then the TW columns and the booking text.
   */
  public ExternalBookingDetailSimpleTableReportBuilder() {
    registeredColumns.add(fibuAccountNameColumn);
    registeredColumns.add(fibuAccountDescriptionColumn);

    registeredColumns.add(fibuSubAccountNameColumn);
    registeredColumns.add(fibuSubAccountDescriptionColumn);

    registeredColumns.add(groupAccountColumn);

    registeredColumns.add(profitCenterColumn);
    registeredColumns.add(profitCenterDescriptionColumn);

    registeredColumns.add(costUnitColumn);
    registeredColumns.add(costUnitDescriptionColumn);

    registeredColumns.add(sollValueColumn);
    registeredColumns.add(habenValueColumn);
    registeredColumns.add(amountColumn);

    registeredColumns.add(transactionCurrencyColumn);
    registeredColumns.add(sollTransactionCurrencyValueColumn);
    registeredColumns.add(habenTransactionCurrencyValueColumn);
    registeredColumns.add(bookingTextColumn);
  }

  /**
   * If a column with the same key is already stored, that column is returned cast to C and the
   * list stays unchanged; otherwise the new column goes into both collections, after all existing
   * columns. The cast is unchecked, so if the stored column under that key has another column
   * type, the ClassCastException comes at the caller's use of the result.
   */
  @SuppressWarnings("unchecked")
  public <C extends BookingBuilderColumnUtil.Column> C registerColumn(C column) {
    String key = column.getKey();
    if (columnsByKey.containsKey(key))
      return (C) columnsByKey.get(key);

    columnsByKey.put(key, column);
    registeredColumns.add(column);

    return column;
  }

  /**
   * Registriert die Spalte an der angegebenen Position der Spaltenliste.
   * Ist bereits eine Spalte mit demselben Schlüssel registriert, wird diese geliefert.
   */
  @SuppressWarnings("unchecked")
  public <C extends BookingBuilderColumnUtil.Column> C registerColumnAtIndex(C column, int index) {
    String key = column.getKey();
    if (columnsByKey.containsKey(key))
      return (C) columnsByKey.get(key);

    // The key is stored before the list insert, so an index below 0 or above the list size throws
    // IndexOutOfBoundsException with the key already in columnsByKey. With the 16 predefined
    // columns, index 0 puts the column first and index 16 appends it.
    columnsByKey.put(key, column);
    registeredColumns.add(index, column);

    return column;
  }

  @Override
  protected List<BookingBuilderColumnUtil.Column> getRegisteredColumns() {
    return registeredColumns;
  }

  /**
   * Makes every row an instance of this builder's Row, whose setters reach this builder's column
   * fields.
   */
  @Override
  protected ValueRow createRow(Object key) {
    return new Row(key);
  }

  /**
   * Inner, non-static class: each Row is bound to the builder instance that created it and uses
   * that builder's column objects.
   */
  public class Row extends ValueRow {

    public Row(Object rowKey) {
      super(rowKey);
    }

    /**
     * Each setter stores one value through the ValueRow helpers; text goes through putStringValue,
     * and the Soll, Haben, Betrag and TW amounts go through putValue as double.
     */
    public void setFibuAccountName(String accountName) {
      putStringValue(fibuAccountNameColumn, accountName);
    }

    public void setFibuAccountDescrption(String description) {
      putStringValue(fibuAccountDescriptionColumn, description);
    }

    public void setFibuSubAccountName(String subAccountName) {
      putStringValue(fibuSubAccountNameColumn, subAccountName);
    }

    public void setFibuSubAccountDescrption(String subAccountDescrption) {
      putStringValue(fibuSubAccountDescriptionColumn, subAccountDescrption);
    }

    public void setProfitCenter(String profCenter) {
      putStringValue(profitCenterColumn, profCenter);
    }

    public void setProfitCenterDescrption(String profitCenterDescrption) {
      putStringValue(profitCenterDescriptionColumn, profitCenterDescrption);
    }

    public void setCostUnit(String costUnit) {
      putStringValue(costUnitColumn, costUnit);
    }

    public void setGroupAccount(String groupAccount) {
      putStringValue(groupAccountColumn, groupAccount);
    }

    public void setCostUnitDescrption(String costUnitDescription) {
      putStringValue(costUnitDescriptionColumn, costUnitDescription);
    }

    public void setSollValue(double sollValue) {
      putValue(sollValueColumn, sollValue);
    }

    public void setHabenValue(double habenValue) {
      putValue(habenValueColumn, habenValue);
    }

    public void setTransactionCurrency(String habenValue) {
      putStringValue(transactionCurrencyColumn, habenValue);
    }

    public void setSollTCValue(double sollTCValue) {
      putValue(sollTransactionCurrencyValueColumn, sollTCValue);
    }

    public void setHabenTCValue(double habenTCValue) {
      putValue(habenTransactionCurrencyValueColumn, habenTCValue);
    }

    /**
     * Fills Betrag on its own; nothing here derives it from the Soll or Haben values.
     */
    public void setBetrag(double betragValue) {
      putValue(amountColumn, betragValue);
    }

    public void setBookingText(String bookingText) {
      putStringValue(bookingTextColumn, bookingText);
    }
  }

}
