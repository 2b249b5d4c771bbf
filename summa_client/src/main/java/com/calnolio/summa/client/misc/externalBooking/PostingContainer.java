/*
 * Holds the cell values of one posting row, keyed by report column, plus a key that is set on the
 * report row. fillBelegeValuesMapForKeyColumn fills the values, either by overwriting or by
 * merging several postings into one row. fillBelegeRow writes the selected columns into a report
 * row and returns the amount of the sum column. ExternalBookingDrillerResult reads the same values
 * per column through getBelegValue.
 */
package com.calnolio.summa.client.misc.externalBooking;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.other.Symbol;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

import org.jetbrains.annotations.Nullable;

public class PostingContainer {
  /**
   * A column with no entry reads as null.
   */
  private Map<BookingBuilderColumnUtil.Column, Object> belegValues = new HashMap<BookingBuilderColumnUtil.Column, Object>();
  private Object postingContainerKey;

  public Object getBelegValue(BookingBuilderColumnUtil.Column column) {
    return belegValues.get(column);
  }

  public void setPostingContainerKey(Object postingContainerKey) {
    this.postingContainerKey = postingContainerKey;
  }

  public Object getPostingContainerKey() {
    return postingContainerKey;
  }

  public boolean belegeValuesMapIsEmpty() {
    return this.belegValues.isEmpty();
  }

  /**
   * When aggregating, number values are added up and differing text values are replaced by "*".
   */
  public void fillBelegeValuesMapForKeyColumn(BookingBuilderColumnUtil.Column column, boolean aggregate, @Nullable Object val) {
    if (aggregate) {
      // Number columns are summed as longs and stored as a new FormattedNumber, so null on either
      // side counts as 0; for example, a stored 5 and an incoming 3 become 8.
      if ((Object) column instanceof BookingBuilderColumnUtil.NumberValueColumn) {
        FormattedNumber currentNumber = (FormattedNumber) getBelegValue(column);
        long current = (currentNumber == null) ? 0 : currentNumber.longValue();
        long next = (val == null) ? 0 : ((FormattedNumber) val).longValue();

        this.belegValues.put(column, new FormattedNumber(current + next, 2, false));
      } else {
        // Text is compared after trim and null counts as empty, so "A" and " A " are equal and
        // leave the value unchanged, while "A" against "B" stores "*"; once "*" is stored it
        // stays.
        String currentString = (belegValues.get(column) != null) ? belegValues.get(column).toString().trim() : "";
        String nextString = (val != null) ? val.toString().trim() : "";
        if (!currentString.equals(nextString)) {
          this.belegValues.put(column, "*");
        }
      }
    } else {
      // Without aggregation the value is overwritten, a null included.
      this.belegValues.put(column, val);
    }
  }

  /**
   * Fills the row with the values of the detail columns and returns the sum of the number column at sumColumnIndex.
   */
  public double fillBelegeRow(final SimpleTableReport.Row row, Set<BookingBuilderColumnUtil.Column> detailColumns,
      final List<BookingBuilderColumnUtil.Column> allColumns, int sumColumnIndex, boolean setKeyMarkerAsTooltipText) {
    // Only columns in detailColumns get a cell, in allColumns order; i stays the index into
    // allColumns, so sumColumnIndex refers to that list.
    double sum = 0.0;

    row.setKey(this.postingContainerKey);

    for (int i = 0; i < allColumns.size(); i++) {
      BookingBuilderColumnUtil.Column column = allColumns.get(i);

      if (detailColumns.contains(column)) {
        Object value = getBelegValue(column);

        if (value != null) {
          // Only the non-null number at sumColumnIndex adds to the returned sum; other number
          // columns are written but not summed.
          if (((Object) column instanceof BookingBuilderColumnUtil.NumberValueColumn) && (i == sumColumnIndex)) {
            FormattedNumber number = (FormattedNumber) value;
            sum += number.doubleValue();
            String tooltipText = setKeyMarkerAsTooltipText && (postingContainerKey != null) ? value.toString() : null; // wenn posting NICHT "as is", marker setzen; als tooltip

            row.addValue(number, Symbol.NIL, tooltipText, false);
          } else {
            String tooltipText = setKeyMarkerAsTooltipText && (postingContainerKey != null) ? value.toString() : null; // wenn posting NICHT "as is", marker setzen; als tooltip

            row.addValue(value, Symbol.NIL, tooltipText, false);
          }
        } else {
          // Null still adds a cell so the following values stay under their own columns.
          row.addValue(null);
        }
      }
    }

    return sum;
  }
}
