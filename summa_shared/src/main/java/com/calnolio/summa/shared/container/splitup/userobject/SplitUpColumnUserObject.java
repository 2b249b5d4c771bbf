package com.calnolio.summa.shared.container.splitup.userobject;

/**
 * This class specifies attributes whose values are used for creating and displaying a split-up column, i.e.
 * column alignment
 */
public class SplitUpColumnUserObject
{

  /** left-alignment */
  public static final int LEFT_ALIGNENT = 2;

  /** right-alignment */
  public static final int RIGHT_ALIGNMENT = 3;

  /** center-alignment */
  public static final int CENTER_ALIGNMENT = 1;

  /** the alignment of this instance */
  private int alignment;

  /**
   * Constructs an instance for the given alignment
   * @param alignment the alignment of the column of this instance
   */
  public SplitUpColumnUserObject(int alignment)
  {
    // The value is stored unchecked; nothing limits it to CENTER_ALIGNMENT (1), LEFT_ALIGNENT (2)
    // or RIGHT_ALIGNMENT (3).
    this.alignment = alignment;
  }

  /**
   * Gets the alignment
   * @return the alignment
   */
  public int getAlignment()
  {
    return alignment;
  }

}
