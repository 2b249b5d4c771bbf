/*
 * A valuation level named by an id, with a TechnicalConfig that may be given at construction, set
 * later or stay null, as hasTechnicalConfig reports. Sorting, equality and hash depend on the id
 * alone.
 */
package com.calnolio.summa.parser.util.datasource;

import com.calnolio.summa.shared.container.TechnicalConfig;

public class ValuationLevel implements Comparable {
  private String id;
  private TechnicalConfig technicalConfig;

  /**
   * Leaves the technical config null until setTechnicalConfig is called.
   */
  public ValuationLevel(String id) {
    this.id = id;
  }

  public ValuationLevel(String id, TechnicalConfig technicalConfig) {
    this.id = id;
    this.technicalConfig = technicalConfig;
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return id;
  }

  public boolean hasTechnicalConfig() {
    return technicalConfig != null;
  }

  public TechnicalConfig getTechnicalConfig() {
    return technicalConfig;
  }

  public void setTechnicalConfig(TechnicalConfig technicalConfig) {
    this.technicalConfig = technicalConfig;
  }


  @Override
  public int compareTo(Object o) {
    // Any other kind of object sorts below this one; a null id on either side makes
    // String.compareTo throw NullPointerException.
    if (!(o instanceof ValuationLevel)) {
      return 1;
    } else {
      ValuationLevel k = (ValuationLevel) o;
      return id.compareTo(k.id);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ValuationLevel valuationLevel = (ValuationLevel) o;

    return id != null ? id.equals(valuationLevel.id) : valuationLevel.id == null;

  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

}
