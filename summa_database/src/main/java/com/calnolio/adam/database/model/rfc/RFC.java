/*
 * Declares the persistent RFC type as a numbered element categorized by
 * RFCCategorySimpleCategoryMember that can also be target grouped, referenced and printed, adding
 * no members of its own.
 */
package com.calnolio.adam.database.model.rfc;

import com.calnolio.adam.database.model.numberedelement.NumberedElement;
import com.calnolio.adam.database.model.numberedelement.Printable;
import com.calnolio.adam.database.model.numberedelement.Referenceable;
import com.calnolio.adam.database.model.numberedelement.TargetGroupable;

import ln.imdb.Persistent;

@Persistent
public interface RFC extends NumberedElement<RFCCategorySimpleCategoryMember>, TargetGroupable, Referenceable<RFC>, Printable {
}
