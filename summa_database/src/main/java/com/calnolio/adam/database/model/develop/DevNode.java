/*
 * Extends the backlog entry contract with develop-node operations: a state and a category and, for
 * each team type, the team list, team state, assigned users as entities or views, actual time, a
 * state update, and removal of a user.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.shared.develop.DevState;
import com.calnolio.adam.shared.develop.DevTeamType;
import com.calnolio.adam.shared.develop.TeamState;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.List;
import java.util.Set;

public interface DevNode extends BackLogEntry
{
	public void removeUser(User user);
	public DevState getState();
	public SimpleCategoryMember getCategory();
	public List<User> getDevTeam(DevTeamType teamType);
	public TeamState getTeamState(DevTeamType teamType);
	public Set<User> getAssignedUsers(DevTeamType teamType);
	public List<UserTreeDataNode> getAssignedUsersAsIdentifiableViews(DevTeamType teamType);
	public double getActualTime(DevTeamType teamType);
	
	public void updateState(DevTeamType teamType);
}
