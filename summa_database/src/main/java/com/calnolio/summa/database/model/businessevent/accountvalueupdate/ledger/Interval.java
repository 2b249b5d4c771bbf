package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import java.util.concurrent.atomic.AtomicInteger;

import ln.imdb.persistent.LongArray;

/**
 * Class for gathering interval information.
 */
class Interval {
  /**
   * Integer.MAX_VALUE means no valid index has been seen yet, and getMin returns it until one is
   * seen.
   */
  private final AtomicInteger minIndex = new AtomicInteger(Integer.MAX_VALUE);
  private final AtomicInteger maxLength = new AtomicInteger(0);

  /**
   * Updates the interval.
   *
   * @param ledgerVector  The vector.
   * @param index         The index.
   */
  void update(LongArray ledgerVector, int index) {
    updateMin(ledgerVector, index);
    updateMax(ledgerVector);
  }

  /**
   * The min index, ie. the start index for the calculation.
   *
   * @return Gets the index.
   */
  int getMin() {
    return minIndex.get();
  }

  /**
   * The maximum length.
   *
   * @return The length.
   */
  int getMax() {
    return maxLength.get();
  }

  private void updateMin(LongArray ledgerVector, int index) {
    // Null vectors leave both bounds unchanged, and negative indices never lower the minimum.
    if (ledgerVector != null) {
      // The lock makes the compare and set a single step, which two separate AtomicInteger calls
      // are not.
      synchronized (minIndex) {
        if (index >= 0 && index < minIndex.get()) {
          minIndex.set(index);
        }
      }
    }
  }

  private void updateMax(LongArray ledgerVector) {
    if (ledgerVector != null) {
      int length = ledgerVector.getLength();
      synchronized (maxLength) {
        if (length > maxLength.get()) {
          maxLength.set(length);
        }
      }
    }
  }
}
