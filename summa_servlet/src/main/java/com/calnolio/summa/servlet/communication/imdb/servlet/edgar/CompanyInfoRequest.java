package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;

/**
 * Edgar-spezifischer Request, um Informationen über eine Konzerneinheit abzufragen.
 */
public class CompanyInfoRequest extends EdgarRequest {

  /**
   * Used only for the permission check. The result is the company name as passed in, which may be
   * null.
   */
  private long consolidatableOID;
  private String companyName;
  
  /**
   * Instanziiert ein neues Request-Objekt.
   * 
   * @param consolidatableOID OID des Konsolidierungskreises.
   * @param companyName Name 
   */
  public CompanyInfoRequest( long consolidatableOID, String companyName ) {
    this.consolidatableOID = consolidatableOID;
    this.companyName = companyName;
  }

  
  @Override
  String getResult() {
    return this.companyName;
  }


  @Override
  protected void checkPermissions(EdgarPermissionChecker checker) throws EdgarPermissionChecker.NoPermissionException {
    checker.checkConsolidatablePermission(this.consolidatableOID);
  }


  
}
