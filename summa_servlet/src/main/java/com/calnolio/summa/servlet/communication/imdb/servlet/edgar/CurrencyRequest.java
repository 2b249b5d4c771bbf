package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;

/** 
 * Request für eine abzufragende Währung.
 */
public class CurrencyRequest extends DoubleValueRequest {

  /**
   * Returned unchanged. Any inversion has already been applied by CurrencyRequestHandler.
   */
  private double rate;
  
  /**
   * Erzeugt ein neues Objekt.
   * @param rate Abgefragter Kurs
   */
  public CurrencyRequest(String decimalSeparator, double rate) {
    super(decimalSeparator);
    this.rate = rate;
  }


  @Override
  double computeValue() {
    return this.rate;
  }
  
  /**
   * Exchange rates carry no permission check.
   */
  @Override
  protected void checkPermissions(EdgarPermissionChecker checker) { }
}
