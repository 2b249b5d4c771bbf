package com.calnolio.adam.shared.develop;

import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * State, assigned users and scheduled Time of a team.
 * You can access this object from {@link DevOrderContainer} by its teams
 *
 */
public class DevTeamContainer implements Serializable {

    private TeamState teamState;
    private List<UserTreeDataNode> team;
    private Double planTime;
    private double actualTime;

    /**
     *
     * @param teamState {@link TeamState}
     * @param team List of {@link com.calnolio.user.shared.datamodel.UserTreeDataNode}
     * @param planTime
     * @param actualTime
     */
    public DevTeamContainer(TeamState teamState, List<UserTreeDataNode> team, Double planTime, Double actualTime) {
        // Stores the list without copying, unlike setTeam. A null actualTime throws a
        // NullPointerException on unboxing; planTime may be null.
        this.teamState = teamState;
        this.team = team;
        this.planTime = planTime;
        this.actualTime = actualTime;
    }

    public void setTeamState(TeamState teamState) {
        this.teamState = teamState;
    }

    public TeamState getTeamState() {
        return teamState;
    }

    public void setTeam(List<UserTreeDataNode> list) {
        // Copies the argument, so later changes to it do not reach this team; a null list throws a
        // NullPointerException.
        team = new ArrayList<>(list);
    }

    public List<UserTreeDataNode> getTeam() {
        // Returns the stored list itself; caller edits change this container.
        return team;
    }

    public void setPlanTime(Double planTime){
        this.planTime = planTime;
    }
    public Double getPlanTime() {
        return  planTime;
    }

    public Double getActualTime() {
        return actualTime;
    }
}
