/*
 * A time level named by an id, carrying a replaceable TechnicalConfig. Sorting, equality and hash
 * use the id alone, and compareTo ranks any non-TimeLevel lower.
 */
package com.calnolio.summa.parser.util.datasource;

import com.calnolio.summa.shared.container.TechnicalConfig;

public class TimeLevel implements Comparable {
  private String id;
  private TechnicalConfig technicalConfig;

  public TimeLevel(String id, TechnicalConfig technicalConfig) {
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

  public TechnicalConfig getTechnicalConfig() {
    return technicalConfig;
  }

  public void setTechnicalConfig(TechnicalConfig technicalConfig) {
    this.technicalConfig = technicalConfig;
  }


  @Override
  public int compareTo(Object o) {
    if (!(o instanceof TimeLevel)) {
      return 1;
    } else {
      TimeLevel k = (TimeLevel) o;
      // Throws NullPointerException if this id is null, and also if the other id is null.
      return id.compareTo(k.id);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // An exact class match is required, so a subclass instance never equals a TimeLevel.
    if (o == null || getClass() != o.getClass()) return false;

    TimeLevel timeLevel = (TimeLevel) o;

    return id != null ? id.equals(timeLevel.id) : timeLevel.id == null;

  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }
}
