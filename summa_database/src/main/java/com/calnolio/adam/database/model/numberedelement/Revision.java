package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.shared.numberedelement.CategoryMember;

/**
 * Represents a Revision of the RFC
 *
 * @param <C>
 *          The category enum
 */
public interface Revision<C extends CategoryMember> extends NumberedElement<C> {

  /**
   * @return the {@link NumberedElementRoot} it refers to
   */
  NumberedElementRoot<C> getNumberedElementRoot();

  /**
   * Number of this revision within the version tree of its root element.
   */
  int getRevisionNumber();

}
