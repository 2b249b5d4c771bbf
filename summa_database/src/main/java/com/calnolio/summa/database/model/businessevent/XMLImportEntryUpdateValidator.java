/*
 * An entry update validator that accepts everything. Each getInstance call returns a new instance,
 * the update type is always IRRELEVANT, and validation and both entry hooks do nothing.
 */
package com.calnolio.summa.database.model.businessevent;

class XMLImportEntryUpdateValidator extends EntryUpdateValidator {
  public static XMLImportEntryUpdateValidator getInstance() {
    return new XMLImportEntryUpdateValidator();
  }

  private XMLImportEntryUpdateValidator() {
    // do nothing;
  }

  @Override
  public UpdateReason getUpdateType() {
    return UpdateReason.IRRELEVANT;
  }

  @Override
  protected void doValidate() {
    // do nothing
  }

  @Override
  protected void doAddEntry(BookingEntry entry) {

  }

  @Override
  protected void doCancelEntry(BookingEntry entry) {

  }
}
