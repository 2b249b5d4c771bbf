/*
 * Persistent contract for a video: a numbered element keyed by RFC category members that also
 * takes on the target group, print, release and duration contracts, with no members of its own.
 */
package com.calnolio.adam.database.model.video;

import com.calnolio.adam.database.model.numberedelement.Durationable;
import com.calnolio.adam.database.model.numberedelement.NumberedElement;
import com.calnolio.adam.database.model.numberedelement.Printable;
import com.calnolio.adam.database.model.numberedelement.Releasable;
import com.calnolio.adam.database.model.numberedelement.TargetGroupable;
import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;

import ln.imdb.Persistent;

@Persistent
public interface Video extends NumberedElement<RFCCategorySimpleCategoryMember>, TargetGroupable, Printable, Releasable, Durationable {

}
