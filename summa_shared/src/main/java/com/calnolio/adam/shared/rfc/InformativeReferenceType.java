package com.calnolio.adam.shared.rfc;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Types of informative references an Auftrag can have.
 */
public enum InformativeReferenceType {
  /**
   * Reference within this database
   */
  ADAM_LINK(UIText.DE("Verweis innerhalb dieser Datenbank")), 
  
  /**
   * Reference outside this database
   */
  EXTERNAL_LINK(UIText.DE("Verweis außerhalb dieser Datenbank")), 
  
  /**
   * Free text
   */
  FREESTYLE(UIText.DE("Text")),
  

  /**
   * This lone semicolon ends the constant list, so the trailing comma after FREESTYLE stays legal.
   */
  ;
  
  InformativeReferenceType(@NotNull UIText displayName) {
    this.displayName = displayName;
  }

  private UIText displayName;
  
  @Override
  public String toString() {
    // Returns the localized label, so use name() rather than this value as a stable key.
    return DisplayDataFormatContextManager.toDisplayString((Data) displayName);
  }
  
}
