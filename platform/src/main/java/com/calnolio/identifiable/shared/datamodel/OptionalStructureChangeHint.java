package com.calnolio.identifiable.shared.datamodel;

/**
 * Extra information passed along with a change of a tree's structure (e.g. where a child was
 * inserted); receivers may use or ignore it.
 */
public interface OptionalStructureChangeHint {
}
