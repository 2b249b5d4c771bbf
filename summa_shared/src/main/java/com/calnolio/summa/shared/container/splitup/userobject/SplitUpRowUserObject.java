package com.calnolio.summa.shared.container.splitup.userobject;

import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;

/**
 * This class specifies attributes whose values are used for creating and displaying a split-up row, i.e.
 * row type, underlying entry and whether the row is the first one of a company
 */
public final class SplitUpRowUserObject
{

  /** different row types */
  public enum RowUserObjectType
  {
    TOTAL_FIRST_DAY, RAW_ENTRY, CORRECTED_ENTRY, ACTUAL_PLANNING_DIFFERENCE, TOTAL_LAST_DAY
  }

  /** the row type */
  private final RowUserObjectType rowUserObjectType;

  /** the entry represented by this instance */
  private final SplitUpEntry entry;

  /** the flag specifies wheter the row of this instance is the first row of a company or not */
  private final boolean firstRowOfCompany;

  /**
   * Constructs a row of an arbitrary type
   * @param rowUserObjectType the row type
   */
  public SplitUpRowUserObject(RowUserObjectType rowUserObjectType)
  {
    // Rows built this way have no entry, so getEntry returns null, and they never count as the
    // first row of a company.
    this(rowUserObjectType, null, false);
  }

  /**
   *
   * @param rowUserObjectType the row type
   * @param entry the entry of this instance
   * @param firstRowOfCompany if the row specified by this argument is the first row of a company then the value
   * of this argument must be <code>true</code> otherwise <code>false</code>
   */
  public SplitUpRowUserObject(RowUserObjectType rowUserObjectType,
                              SplitUpEntry entry,
                              boolean firstRowOfCompany)
  {
    // All fields are final, so an instance cannot change after construction.
    this.rowUserObjectType = rowUserObjectType;
    this.entry = entry;
    this.firstRowOfCompany = firstRowOfCompany;
  }

  /**
   * Gets the row type of this instance
   * @return the row type
   */
  public RowUserObjectType getRowUserObjectType()
  {
    return rowUserObjectType;
  }

  /**
   * Gets the flag specifying if a  row is the first one of a company
   * @return the flag
   */
  public boolean isFirstRowOfCompany()
  {
    return firstRowOfCompany;
  }

  /**
   * Gets the entry of this instance
   * @return the entry
   */
  public SplitUpEntry getEntry()
  {
    // Null for rows created with the single-argument constructor.
    return entry;
  }

}
