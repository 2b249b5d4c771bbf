package com.calnolio.adam.shared.develop;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;

/**
 * This class provides fields and methods every {@link BackLogEntryContainer} should or may have.
 *
 */
public abstract class AbstractBackLogEntryContainer implements BackLogEntryContainer {

  private long objectID;

  private NameData name;

  private boolean newFlag;

  public AbstractBackLogEntryContainer(long objectID, NameData name, boolean newFlag) {
    this.objectID = objectID;
    this.name = name;
    this.newFlag = newFlag;
  }


  @Override
  public long getObjectID() {
    return objectID;
  }

  public AbstractBackLogEntryContainer setObjectID(long objectID) {
    this.objectID = objectID;
    return this;
  }

  /**
   * The argument must be a NameData; any other Name implementation fails the cast with a
   * ClassCastException.
   */
  public AbstractBackLogEntryContainer setName(Name name){
    this.name = (NameData)name;
    return this;
  }

  /**
   * Represents {@link BackLogEntryContainer} as a string in tool. Formats Name with the current data format context and returns a string
   */
  @Override
  public String getName() {
    // Requires a name to be set; a null name throws a NullPointerException here. The text depends
    // on the current data format context, so it can differ between calls.
    return name.format(BaseLocaleManager.getDataFormatContext()).stringValue();
  }

  @Override
  public boolean isNew() {
    return newFlag;
  }

  /**
   * Sets {@link #newFlag}
   *
   * @param isNew
   * @return this container
   */
  @Override
  public AbstractBackLogEntryContainer setIsNew(boolean isNew) {
    this.newFlag = isNew;
    return this;
  }

  @Override
  public String toString() {
    return getName();
  }
}
