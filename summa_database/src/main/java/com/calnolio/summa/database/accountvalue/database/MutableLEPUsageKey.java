/*
 * Keys the cache of booked legal entity partners by one value holder. Every key shares a single
 * cache part dimension, and fillCachePartIdentifierPath supplies the value holder as its
 * identifier. setValueHolder mutates a key in place, while cloneKey returns a new key holding the
 * same value holder.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.ArrayList;
import java.util.List;

import ln.imdb.caching.CacheKey;
import ln.imdb.caching.CachePartDimension;
import ln.imdb.caching.CachePartIdentifier;

public final class MutableLEPUsageKey implements CacheKey {

  /**
   * Static and shared by all instances, filled once by the static block.
   */
  private static List<CachePartDimension> cachePartDimensions = new ArrayList<>(1);

  static {
    cachePartDimensions.add(new CachePartDimension<ValueHolder>() {
    });
  }

  private ValueHolder valueHolder;

  public MutableLEPUsageKey(ValueHolder valueHolder) {
    this.valueHolder = valueHolder;
  }

  public MutableLEPUsageKey() {
  }

  public MutableLEPUsageKey setValueHolder(ValueHolder valueHolder) {
    this.valueHolder = valueHolder;
    return this;
  }

  @Override
  public void fillCachePartIdentifierPath(List<CachePartIdentifier> cachePartIdentifierBuffer) {
    // Adds exactly one entry, matching the single dimension; a null value holder is added as null.
    cachePartIdentifierBuffer.add(valueHolder);
  }

  @Override
  public List<CachePartDimension> getCachePartDimensions() {
    return cachePartDimensions;
  }

  public ValueHolder getValueHolder() {
    return valueHolder;
  }


  @Override
  public CacheKey cloneKey() {
    return new MutableLEPUsageKey(valueHolder);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MutableLEPUsageKey)) {
      return false;
    }

    final MutableLEPUsageKey key = (MutableLEPUsageKey) o;

    // Keys are equal when both value holders are null or are equal, matching hashCode's 0 for
    // null.
    if (valueHolder != null ? !valueHolder.equals(key.valueHolder) : key.valueHolder != null) {
      return false;
    }

    return true;
  }


  @Override
  public int hashCode() {
    return valueHolder != null ? valueHolder.hashCode() : 0;
  }

}
