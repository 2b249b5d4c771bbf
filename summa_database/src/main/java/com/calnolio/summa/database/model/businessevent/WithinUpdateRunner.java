package com.calnolio.summa.database.model.businessevent;

/**
 * Runs the booking of a business event, optionally storing the current values beforehand.
 */
public interface WithinUpdateRunner {

  /**
   * Executes the update.
   */
  public void run();

  /**
   * Whether the current values are stored before executing the update.
   */
  public boolean storeValuesBeforeExecuting();
}
