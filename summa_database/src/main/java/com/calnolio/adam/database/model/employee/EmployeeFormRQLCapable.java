package com.calnolio.adam.database.model.employee;

/**
 * The REST resource side of an employee form: the interview form resource typed to the employee form.
 */
public interface EmployeeFormRQLCapable extends InterviewFormRQLCapable<EmployeeForm> {
}
