/*
 * Collects the results of one drill so the client can display them: external bookings by key, the
 * posting containers of each account, the columns in use, and two optional report tables. Callers
 * fill it through the add and set methods. createDetailReportForAccount then turns one account's
 * containers into a table, with one column per used column. hasDetails decides whether each cell
 * also gets a text detail value. setUsedColumns must be called before any report is built, because
 * the column list starts as null.
 */
package com.calnolio.summa.client.misc.externalBooking;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Contains all result data elements of the drill e.g. ExternalBookings, BelegeTable (Optional)
 */
public class ExternalBookingDrillerResult {
  /**
   * Returned unchanged by getFormPanelTitle; the constructor requires it to be non-null.
   */
  private final Data data;
  /**
   * Adding again with an existing key replaces the earlier booking.
   */
  private Map<Object, ExternalBooking> bookings = new HashMap<Object, ExternalBooking>();

  /**
   * Each account key maps to its containers in the order they were added; a key has an entry only
   * after at least one container was added for it.
   */
  private Map<Object, List<PostingContainer>> accountPostings = new HashMap<Object, List<PostingContainer>>();
  private List<BookingBuilderColumnUtil.Column> usedColumns;
  private SimpleTableReport belegeTable;
  private SimpleTableReport accountTable;

  /**
   * Creates a new instance of ExternalBookingDrillerResult object.
   */
  public ExternalBookingDrillerResult(@NotNull Data data) {
    this.data = data;
  }

  /**
   * Keys the booking by its own ID, so two bookings with equal IDs keep only the later one.
   */
  public void addExternalBooking(ExternalBooking ex) {
    this.bookings.put(ex.getID(), ex);
  }

  public void addExternalBooking(Object key, ExternalBooking externalBooking) {
    this.bookings.put(key, externalBooking);
  }

  /**
   * Creates the list on the first container for a key and appends after that.
   */
  public void addPostingContainerToAccount(Object key, PostingContainer postingContainer) {
    if (accountPostings.containsKey(key)) {
      accountPostings.get(key).add(postingContainer);
    } else {
      List<PostingContainer> containerList = new ArrayList<PostingContainer>();
      containerList.add(postingContainer);
      accountPostings.put(key, containerList);
    }
  }

  public void setBelegeTable(SimpleTableReport belegeTable) {
    this.belegeTable = belegeTable;
  }

  public void setAccountTable(SimpleTableReport accountTable) {
    this.accountTable = accountTable;
  }

  @NotNull
  public Data getFormPanelTitle() {
    return data;
  }

  public SimpleTableReport getBelegeTable() {
    return belegeTable;
  }

  public SimpleTableReport getAccountTable() {
    return accountTable;
  }

  public ExternalBooking getExternalBooking(Object accountKey) {
    return bookings.get(accountKey);
  }

  /**
   * Precondition: the account must have at least one container and usedColumns must be set; either
   * null makes the loops below throw.
   */
  public SimpleTableReport createDetailReportForAccount(Object account) {
    List<PostingContainer> containersAndRows = accountPostings.get(account);
    SimpleTableReport ret = new SimpleTableReport();
    // Fixed leading index column, filled per row by addRowIndex.
    ret.addFixedRightColumn((Data) Text.valueOf("#"));

    for (BookingBuilderColumnUtil.Column column : usedColumns) {
      // alignment: 1 = center, 2 = right, 3 = left
      switch (column.getAlignment()) {
        case 3:
          ret.addLeftColumn(column.getLabel());

          break;

        case 2:
          ret.addRightColumn(column.getLabel());

          break;

        case 1:
          ret.addCenterColumn(column.getLabel());

          break;

        default:
          // Any alignment code other than 1, 2 or 3 aborts the report instead of building a table
          // with misaligned columns.
          throw new IllegalStateException("snh: wrong ColumnType!");
      }
    }

    // One row per container, with cells in the same order as the header columns built above.
    for (PostingContainer containerAndRow : containersAndRows) {
      SimpleTableReport.Row row = ret.addRow();
      row.addRowIndex();
      row.setKey(containerAndRow.getPostingContainerKey());
      for (BookingBuilderColumnUtil.Column column : usedColumns) {
        Object columnValue = containerAndRow.getBelegValue(column);
        if (hasDetails()) {
          // A null value gets an empty detail text so a detail value is still passed for every
          // cell.
          String detailValue = (columnValue == null) ? "" : columnValue.toString();

          row.addValue(columnValue, Symbol.NIL, detailValue, false);
        } else {
          row.addValue(columnValue);
        }
      }
    }

    // Adds the sum row after all data rows.
    ret.addSumRow();

    return ret;
  }

  public void setUsedColumns(List<BookingBuilderColumnUtil.Column> usedColumns) {
    this.usedColumns = usedColumns;
  }

  //@Note: detaillierte Anzeige, wenn mind. eine Booking eine ID hat
  public boolean hasDetails() {
    // Returns true at the first booking with a non-null ID; an empty map gives false.
    for (ExternalBooking ext : bookings.values()) {
      if (ext.getID() != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * True as soon as any account has two or more containers; false when no containers were added at
   * all.
   */
  public boolean hasAccountsWithMultipleEntries() {
    for (List<PostingContainer> containers : accountPostings.values()) {
      if (containers.size() > 1) {
        return true;
      }
    }

    return false;
  }
}
