/*
 * An entity partner identified by id alone; it sorts by id, and any other kind of object counts as
 * smaller.
 */
package com.calnolio.summa.parser.util.datasource;

public final class LegalEntityPartner extends TechnicalConfigHolder implements Comparable {
  LegalEntityPartner(String id) {
    super(id);
  }

  @Override
  public int compareTo(Object o) {
    if (!(o instanceof LegalEntityPartner)) {
      return 1;
    } else {
      LegalEntityPartner k = (LegalEntityPartner) o;
      return getId().compareTo(k.getId());
    }
  }
}
