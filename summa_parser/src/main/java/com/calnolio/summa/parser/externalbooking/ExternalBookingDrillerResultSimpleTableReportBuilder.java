/*
 * Builds the Beleg table of a booking drill-down and puts it, together with booking details for
 * each row, into an ExternalBookingDrillerResult. Each Row writes cell values into the builder's
 * columns, and some setters also record a labelled property on that row's own ExternalBooking.
 * createExternalBookingDrillerResult collects the used columns in registration order and hands
 * each row's ExternalBooking, plus a PostingContainer keyed by its row key, to the result. It then
 * builds the master table and the account table from the context's displayed value. The one result
 * object is created in the constructor, so it gathers data across calls.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.misc.externalBooking.PostingContainer;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

import org.jetbrains.annotations.NotNull;

public class ExternalBookingDrillerResultSimpleTableReportBuilder extends AbstractExternalBookingBuilder {

  private BookingBuilderColumnUtil.StringColumn belegColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Beleg"), (byte) 1);
  private BookingBuilderColumnUtil.DayColumn belegDateColumn = new BookingBuilderColumnUtil.DayColumn(UIText.DE("Belegdatum"));
  
  private BookingBuilderColumnUtil.StringColumn fibuAccountNameColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Konto"), (byte) 1);
  private BookingBuilderColumnUtil.StringColumn fibuAccountDescriptionColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Bezeichnung"),
      (byte) 3);
  private BookingBuilderColumnUtil.StringColumn fibuSubAccountNameColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Unterkonto"), (byte) 1);
  private BookingBuilderColumnUtil.StringColumn fibuSubAccountDescriptionColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Bezeichnung"),
      (byte) 3);

  private BookingBuilderColumnUtil.StringColumn fibuGroupAccountColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Lokales Konto"), (byte) 1);

  private BookingBuilderColumnUtil.StringColumn profitCenterNameColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Kostenstelle"), (byte) 1);
  private BookingBuilderColumnUtil.StringColumn profitCenterDescriptionColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Bezeichnung"),
      (byte) 3);

  private BookingBuilderColumnUtil.NumberValueColumn valueColumn = new BookingBuilderColumnUtil.NumberValueColumn(UIText.DE("Betrag"));

  private BookingBuilderColumnUtil.StringColumn transactionCurrencyColumn = new BookingBuilderColumnUtil.StringColumn(Text.valueOf("TW"), (byte) 1);
  private BookingBuilderColumnUtil.NumberValueColumn valueTCColumn = new BookingBuilderColumnUtil.NumberValueColumn(UIText.DE("Betrag TW"));

  private BookingBuilderColumnUtil.StringColumn belegTextColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Belegkopf"), (byte) 3);
  
  private BookingBuilderColumnUtil.StringColumn bookingTextColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Buchungszeilentext"), (byte) 3);
  
  private BookingBuilderColumnUtil.StringColumn originalBelegColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Originalbeleg"), (byte) 1);
  
  private BookingBuilderColumnUtil.StringColumn creatorColumn = new BookingBuilderColumnUtil.StringColumn(UIText.DE("Erfasser"), (byte) 3);
  private BookingBuilderColumnUtil.DayColumn entryCreationDateColumn = new BookingBuilderColumnUtil.DayColumn(UIText.DE("Erfassungsdatum"));
  
  /**
   * Created once per builder; every call of createExternalBookingDrillerResult writes into this
   * same object.
   */
  private final ExternalBookingDrillerResult result;
  
  private final ExternalBookingDrillerContext context;
  
  /**
   * Package-private so that a subclass in this package can insert columns at an index; its order
   * drives getRegisteredColumns and getUsedColumnList.
   */
  List<BookingBuilderColumnUtil.Column> registeredColumns = new ArrayList<BookingBuilderColumnUtil.Column>(); 
  /**
   * Holds only columns added through registerColumn or a subclass's registerColumnAtIndex; the
   * predefined columns are not in it.
   */
  Map<String, BookingBuilderColumnUtil.Column> columnsByKey = new HashMap<String, BookingBuilderColumnUtil.Column>(); 
  
  /**
   * The order of the adds below is the default column order, from Beleg and Belegdatum through to
   * Erfasser and Erfassungsdatum.
   */
  public ExternalBookingDrillerResultSimpleTableReportBuilder(ExternalBookingDrillerContext context) {
    result = new ExternalBookingDrillerResult(UIText.DE("Belege"));
    this.context = context;
    
    registeredColumns.add(belegColumn);
    registeredColumns.add(belegDateColumn);


    registeredColumns.add(fibuAccountNameColumn);
    registeredColumns.add(fibuAccountDescriptionColumn);

    registeredColumns.add(fibuSubAccountNameColumn);
    registeredColumns.add(fibuSubAccountDescriptionColumn);

    registeredColumns.add(fibuGroupAccountColumn);
    
    registeredColumns.add(profitCenterNameColumn);
    registeredColumns.add(profitCenterDescriptionColumn);
    
    registeredColumns.add(valueColumn);

    registeredColumns.add(transactionCurrencyColumn);
    registeredColumns.add(valueTCColumn);
    registeredColumns.add(belegTextColumn);
    registeredColumns.add(bookingTextColumn);
    registeredColumns.add(originalBelegColumn);
    registeredColumns.add(creatorColumn);
    registeredColumns.add(entryCreationDateColumn);
  }

  @Override
  protected List<BookingBuilderColumnUtil.Column> getRegisteredColumns() {
    return registeredColumns; 
  }

  @Override
  protected ValueRow createRow(Object key) {
    return new Row(key);
  }

  /**
   * The order of steps matters. The used-column list is copied before belegTextColumn is added to
   * the used set, so the result's column list contains Belegkopf only if some row set it, while
   * createMasterSimpleTableReport runs after that add. A second call adds every booking and
   * posting container to the same result again.
   */
  public ExternalBookingDrillerResult createExternalBookingDrillerResult() {
    result.setUsedColumns(getUsedColumnList());
    addBookingsToResult();
    getUsedColumns().add(belegTextColumn);

    result.setBelegeTable(createMasterSimpleTableReport(context.getDisplayedValue()));
    result.setAccountTable(createAccountTable(context.getDisplayedValue()));
    
    return result;
  }

  /**
   * Übernimmt jede Zeile als Buchung und als Postingcontainer ihres Kontos in das Ergebnis.
   */
  void addBookingsToResult() {
    // Raw list; each element is cast to Row, which holds for rows made through createRow.
    List rows = getRowList();
    
    for (int i = 0; i < rows.size(); i++) {
      Row row = (Row) rows.get(i);
      
      result.addExternalBooking(row.externalBooking);
      
      // A new container for each row, keyed with the row key and filled by the row itself, is
      // filed by the result under that row's account ID.
      PostingContainer postingContainer = new PostingContainer();
      postingContainer.setPostingContainerKey(row.rowKey);
      
      result.addPostingContainerToAccount(row.getAccountID(), row.fillPostingContainer(postingContainer));
    }
  }
  
  /**
   * Returns the used columns in registration order rather than set order, and drops used columns
   * that are not in registeredColumns. y always equals results.size(), so add(y, column) appends.
   * Example: registered [Beleg, Belegdatum, Konto] with used {Konto, Beleg} gives [Beleg, Konto].
   */
  private List<BookingBuilderColumnUtil.Column> getUsedColumnList() {
    Set collection = getUsedColumns();
    
    List<BookingBuilderColumnUtil.Column> results = new ArrayList<BookingBuilderColumnUtil.Column>(collection.size());
    
    int y = 0;
    for (int x=0; x < registeredColumns.size(); x++) {
      BookingBuilderColumnUtil.Column column = registeredColumns.get(x);
      
      if (collection.contains(column)) {
        results.add(y, column);
        y++;
      }
    }
    
    return results;
  }

  /**
   * If a column with the same key exists, it is returned and nothing is added; otherwise the
   * column is appended after all columns so far. The cast is unchecked when the stored column has
   * another type.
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
   * Renames the entry creation date column.
   */
  public void renameEntryCreationColumn(@NotNull Data labelData) {
    // setEntryCreationDate reads getLabel() at the time it is called, so a rename should come
    // before the rows are filled if their booking properties are to carry the new label.
    entryCreationDateColumn.rename(labelData);
  }
  
  /**
   * Inner class; besides its table cells, each row owns an ExternalBooking that collects the
   * detail properties from some setters and is handed to the result by addBookingsToResult.
   */
  public class Row extends ValueRow {
    private final ExternalBooking externalBooking;

    public Row(Object rowKey) {
      super(rowKey);
      
      // The booking gets the same key as the row, which also keys the row's PostingContainer.
      externalBooking = new ExternalBooking(UIText.DE("Details zum ausgewählten Beleg"), rowKey);
    }

    /**
     * Hier ist ein Link möglich.
     */
    @Override
    protected boolean useHyperLinkStyle() {
      return true;
    }

    public void setBeleg(String referenceDocumentCode) {
      // A null code returns early, so neither the cell nor the booking property is set.
      if (referenceDocumentCode == null)
        return;

      putStringValue(belegColumn, referenceDocumentCode);
      // The property takes the column's label as its own label.
      externalBooking.addStringProperty(belegColumn.getLabel(), referenceDocumentCode, 0);
    }

    public void setBelegDatum(@NotNull Date date) {
      putDay(belegDateColumn, date);
      externalBooking.addDayProperty(belegDateColumn.getLabel(), date, 1);   
    }

    /**
     * The account, sub-account, local-account, cost-centre, amount, TW and booking-text setters
     * only fill table cells and add nothing to externalBooking.
     */
    public void setFibuAccountName(String accountName) {
      putStringValue(fibuAccountNameColumn, accountName);
    }
    
    public void setFibuAccountDescription(String description) {
      putStringValue(fibuAccountDescriptionColumn, description);
    }
    
    public void setFibuSubAccountName(String accountName) {
      putStringValue(fibuSubAccountNameColumn, accountName);
    }

    public void setFibuSubAccountDescrption(String description) {
      putStringValue(fibuSubAccountDescriptionColumn, description);
    }
    
    public void setFibuGroupAccount(String accountName) {
      putStringValue(fibuGroupAccountColumn, accountName);
    }
    
    public void setProfitCenterName(String profitCenterName) {
      putStringValue(profitCenterNameColumn, profitCenterName);
    }
    
    public void setProfitCenterDescription(String profitCenterDescription) {
      putStringValue(profitCenterDescriptionColumn, profitCenterDescription);
    }
    
    public void setValue(double value) {
      putValue(valueColumn, value);
    }
    
    public void setTransactionCurrency(String transactionCurrency) {
      putStringValue(transactionCurrencyColumn, transactionCurrency);
    }
    
    public void setValueTC(double value) {
      putValue(valueTCColumn, value);
    }
    
    /**
     * Fills the cell and adds the text to the booking; the result's table creation adds this
     * column to the used set even when no row calls this.
     */
    public void setBelegText(String belegText) {
      putStringValue(belegTextColumn, belegText);
      externalBooking.addStringProperty(belegTextColumn.getLabel(), belegText, 13);
    }
    
    public void setBookingText(String bookingText) {
      putStringValue(bookingTextColumn, bookingText);
    }
    
    /**
     * The cell shows only the label text, while the booking gets a hyperlink property carrying the
     * value, the label and the handler; setOriginalBelegAsText writes the same column as plain
     * text.
     */
    public void setOriginalBelegAsHyperlink(@NotNull Data value, String label, ExternalBooking.HyperlinkProperty.HyperLinkHandler hyperlinkHandler) {
      putStringValue(originalBelegColumn, label);
      externalBooking.addHyperlinkProperty(originalBelegColumn.getLabel(), value, label, 18, hyperlinkHandler);   
    }

    public void setOriginalBelegAsText(String belegText) {
      putStringValue(originalBelegColumn, belegText);
      externalBooking.addStringProperty(originalBelegColumn.getLabel(), belegText, 18);
    }
    
    public void setCreator(String creator) {
      putStringValue(creatorColumn, creator);
      externalBooking.addStringProperty(creatorColumn.getLabel(), creator, 10);
    }
    
    public void setEntryCreationDate(@NotNull Date date) {
      putDay(entryCreationDateColumn, date);
      externalBooking.addDayProperty(entryCreationDateColumn.getLabel(), date, 11);   
    }
    
    /**
     * These setters take their column from the caller; registerColumn returns one instance per
     * key, which callers can pass so that all rows fill the same column. Each setter also adds a
     * booking property under that column's label.
     */
    public void setDataSourcePostingCode(BookingBuilderColumnUtil.StringColumn column, String code) {
      putStringValue(column, code);
      externalBooking.addStringProperty(column.getLabel(), code, 13);
    }
    
    public void setDataSourcePostingDate(BookingBuilderColumnUtil.DayColumn column, @NotNull Date date) {
      putDay(column, date);
      externalBooking.addDayProperty(column.getLabel(), date, 14);   
    }
    
    public void setDocumentCode(BookingBuilderColumnUtil.StringColumn column, String code) {
      putStringValue(column, code);
      externalBooking.addStringProperty(column.getLabel(), code, 15);
    }
    
    public void setDocumentDate(BookingBuilderColumnUtil.DayColumn column, @NotNull Date date) {
      putDay(column, date);
      externalBooking.addDayProperty(column.getLabel(), date, 16);   
    }
    
    public void setBCFPLineNumber(BookingBuilderColumnUtil.StringColumn column, String code) {
      putStringValue(column, code);
      externalBooking.addStringProperty(column.getLabel(), code, 17);
    }
    
    /**
     * properties die nicht in SimpleTableReport erscheinen, also nur im detail
     */
    public void addNonViewProperty(String label, String value, int priority) {
      // The label string is both the key and, through Text.valueOf, the shown label of the
      // property; no table cell is written.
      externalBooking.addNonViewProperty(label, new ExternalBooking.StringProperty(Text.valueOf(label), value));
    }
  }
}
