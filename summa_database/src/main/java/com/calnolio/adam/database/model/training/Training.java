/*
 * Declares the persistent contract shared by training nodes: a numbered element keyed by a
 * training category member, printable as a media document.
 */
package com.calnolio.adam.database.model.training;

import com.calnolio.adam.database.model.numberedelement.NumberedElement;
import com.calnolio.adam.database.model.numberedelement.Printable;
import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;

import ln.imdb.Persistent;

@Persistent
public interface Training extends NumberedElement<RFCCategorySimpleCategoryMember>, Printable {

}
