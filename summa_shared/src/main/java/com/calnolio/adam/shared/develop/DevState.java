package com.calnolio.adam.shared.develop;

import com.calnolio.lisa.resources.SymbolOwner;

/**
 * Interface having to be implemented by all development states
 */
public interface DevState extends SymbolOwner {
  /**
   * Matches Enum.name(), so an enum implementing this interface satisfies it without extra code.
   */
  String name();

  int getRowFormatID();
}
