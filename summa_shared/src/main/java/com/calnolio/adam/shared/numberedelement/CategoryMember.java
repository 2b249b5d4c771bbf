package com.calnolio.adam.shared.numberedelement;

import java.io.Serializable;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Takes care of elements that can be a part of a category.
 */
public interface CategoryMember {

  /**
   * export this structural element to a serializable implementation
   *
   * @return the serializable structural element
   */
  Serializable toSerializable();

  /**
   * This method returns the back-end name. WARNING! This is the name of the object, not its text! Use this method only if you know what you are doing!
   *
   * @return back-end name of this object
   */
  Name getName();

  /**
   * @return the display name of this structural element
   */
  @NotNull
  NameData getNameData();

}
