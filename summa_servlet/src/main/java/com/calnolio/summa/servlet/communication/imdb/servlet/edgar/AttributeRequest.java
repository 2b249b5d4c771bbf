/*
 * Returns an attribute value that was already fetched as an Edgar result, with the permission
 * check done against the identifiable the value belongs to.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;

/**
 * Speziell-Request, der den geholten Attributwert direkt als Ergebnis liefert.
 */
public class AttributeRequest extends EdgarRequest {

  private final Object value;
  private final Identifiable identifiable;
  
  /**
   * Instanziiert ein neues Objekt.
   * 
   * @param value Attributwert
   */
  public AttributeRequest(Object value, Identifiable identifiable) {
    this.value = value;
    this.identifiable = identifiable;
  }
 
  @Override
  String getResult() {
    // A null value gives an empty string, so the result is never null.
    return (this.value == null ? "" : this.value.toString());
  }

  @Override
  protected void checkPermissions(EdgarPermissionChecker checker) throws EdgarPermissionChecker.NoPermissionException {
    checker.checkPermission(this.identifiable);
  }
}
