/*
 * Marks a type that can report a non-null duration.
 */
package com.calnolio.adam.database.model.numberedelement;

import ln.base_data.time.period.Time;

import org.jetbrains.annotations.NotNull;

public interface Durationable {

    @NotNull Time getDuration();

}
