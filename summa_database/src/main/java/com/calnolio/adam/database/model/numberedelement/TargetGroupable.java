/*
 * Lets an element report its target group as strings.
 */
package com.calnolio.adam.database.model.numberedelement;

import java.util.List;

public interface TargetGroupable {

	List<String> getTargetGroup();

}
