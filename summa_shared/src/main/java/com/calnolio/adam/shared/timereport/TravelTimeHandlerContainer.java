package com.calnolio.adam.shared.timereport;

import java.io.Serializable;

/**
 * Interface used to incorporate possible changes in the travel time handler on a {@link TimeReportProjectAssignmentContainer}.
 */
public interface TravelTimeHandlerContainer extends Serializable {

}
