package com.calnolio.sarah.database.model.spi;

/**
 * A part of the model that a plugged-in module adds below the model root; the root keeps one per
 * class (see ModelRoot#getSubModelRoot).
 */
public interface SubModelRoot {
}
