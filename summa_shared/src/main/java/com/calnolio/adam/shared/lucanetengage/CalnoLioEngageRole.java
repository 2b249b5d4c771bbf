package com.calnolio.adam.shared.lucanetengage;

/**
 * Enum for roles
 */
public enum CalnoLioEngageRole {
  /**
   * Reordering the constants changes ordinal() and compareTo for each role.
   */
  NONE, EMPLOYEE, TEAM_LEADER, DEPT_HEAD
}
