/*
 * A numbered element in the RFC category that knows its owning revision.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;

public interface Translation extends NumberedElement<RFCCategorySimpleCategoryMember> {

	Revision<RFCCategorySimpleCategoryMember> getOwningRevision();

}
