/*
 * Driller-result builder that also lets callers register a column at a given position in the
 * inherited column list, reaching the package-private registeredColumns and columnsByKey directly.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

public class LNFWHExternalBookingDrillerResultSimpleTableReportBuilder extends
    ExternalBookingDrillerResultSimpleTableReportBuilder {

  public LNFWHExternalBookingDrillerResultSimpleTableReportBuilder(ExternalBookingDrillerContext context) {
    super(context);
  }
  
  /**
   * Skips duplicate keys like registerColumn; index 0 puts the column before Beleg, and index 2
   * puts it between Belegdatum and Konto.
   */
  @SuppressWarnings("unchecked")
  public <C extends BookingBuilderColumnUtil.Column> C registerColumnAtIndex(C column, int index) {
    String key = column.getKey();
    if (columnsByKey.containsKey(key))
      return (C) columnsByKey.get(key);

    columnsByKey.put(key, column);
    registeredColumns.add(index, column);

    return column;
  }

}
