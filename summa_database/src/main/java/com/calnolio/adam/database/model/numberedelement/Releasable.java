/*
 * Lets an element report the release it belongs to.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;

public interface Releasable {

  SimpleCategoryMember getRelease();

}
