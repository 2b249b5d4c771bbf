package com.calnolio.summa.parser.util.datasource;

import org.jetbrains.annotations.NotNull;

/**
 * Ordered by id; equal when of the same class with the same id (see TechnicalConfigHolder).
 */
public final class ProfitCenter extends TechnicalConfigHolder implements Comparable<ProfitCenter> {
  ProfitCenter(String id) {
    super(id);
  }

  @Override
  public int compareTo(@NotNull ProfitCenter o) {
    return getId().compareTo(o.getId());
  }
}
