/*
 * Declares the contract for an identifiable, listener-aware form that belongs to an employee user
 * and accepts supervisor rating statistics through addSuperVisorRatingStatistics, which returns a
 * boolean.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.shared.employee.FormularRatingStatistics;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.user.database.model.User;

public interface TeamMemberForm extends Identifiable, PersistentListenerSubject {
	public User getEmployee();

	public boolean addSuperVisorRatingStatistics(FormularRatingStatistics stats);
}
