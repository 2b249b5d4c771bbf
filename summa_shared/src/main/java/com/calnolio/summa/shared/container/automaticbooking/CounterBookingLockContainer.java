package com.calnolio.summa.shared.container.automaticbooking;

import java.io.Serializable;

/**
 * <code>CounterBookingLockContainer</code> is a serializable container holding lock information for
 * counter booking handlers.
 */
public class CounterBookingLockContainer implements Serializable {

  /**
   * Both OIDs are fixed at construction; the container cannot change after it is built.
   */
  private final long journalCounterBookingHandlerOID;
  private final long editModeLockObjectOID;

  /**
   * Constructor with the OIDs of the lock objects required.
   * 
   * @param journalCounterBookingHandlerOID
   *          OID of the journal counter booking handler
   * @param editModeLockObjectOID
   *          OID of the edit mode lock object
   */
  public CounterBookingLockContainer(long journalCounterBookingHandlerOID, long editModeLockObjectOID) {
    this.journalCounterBookingHandlerOID = journalCounterBookingHandlerOID;
    this.editModeLockObjectOID = editModeLockObjectOID;
  }

  /**
   * @return OID of the counter booking handler lock
   */
  public long getJournalCounterBookingHandlerOID() {
    return journalCounterBookingHandlerOID;
  }

  /**
   * @return OID of the edit mode lock
   */
  public long getEditModeLockObjectOID() {
    return editModeLockObjectOID;
  }

}
