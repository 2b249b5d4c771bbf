/*
 * Immutable holder that pairs a SimpleTableReport with a flag saying whether a permission is
 * missing; both are set in the constructor and only read afterwards.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.lisa.report.SimpleTableReport;

public class ExternalBookingNotPermittedDimensionContainer {

  private final boolean permissionMissing;
  

  private final SimpleTableReport detailReport;
  
  public ExternalBookingNotPermittedDimensionContainer(SimpleTableReport detailReport, boolean permissionMissing) {
    super();
    this.detailReport = detailReport;
    
    this.permissionMissing = permissionMissing;
  }
  /**
   * @return Returns the permissionMissing.
   */
  public boolean isPermissionMissing() {
    return permissionMissing;
  }
  public SimpleTableReport getDetailReport() {
    return detailReport;
  }
}
