package com.calnolio.summa.client.sections.fi.modelaccess.valueextractor;

/**
 * Utility for the extraction of values from tree nodes.
 */
public interface ValueExtractor<T> {
  /**
   * The parameter is typed Object, so each implementation casts it and fixes which node type it
   * accepts.
   */
  T extractValue(Object from);
}
