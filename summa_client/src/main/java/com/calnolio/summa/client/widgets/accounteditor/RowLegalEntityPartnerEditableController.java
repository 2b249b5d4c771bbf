package com.calnolio.summa.client.widgets.accounteditor;

/**
 * When set on an entry, overrides the default partner editability.
 */
public interface RowLegalEntityPartnerEditableController {
  /**
   * Gets a flag if the legal entity partner dimension element is editable.
   *
   * @return <code>true</code> if it is editable, <code>false</code> otherwise
   */
  boolean isLegalEntityPartnerIsEditable();
}
