/*
 * Base class for projects bound to a development node and a team type. It fills panel data,
 * converts booked time into full-day units, and leaves bookability and status text to subclasses,
 * while isClosed combines bookability with the node's state. Adding or removing a time-report
 * assignment makes the node recompute its state for this team. The object-graph methods place
 * devNode and devTeamType after the seven fields of Project, at indices 7 and 8.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.database.model.develop.DevNode;
import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.shared.develop.DevTeamType;
import com.calnolio.adam.shared.develop.ProductionState;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.user.database.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.TimeUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public abstract class DevProject extends Project<DevNode> implements DefaultObjectGraphMember {

    /**
     * zugehöriger Entwicklungsauftrag oder Merkmal
     */
    private DevNode devNode;
    /**
     * Team-Typ
     */
    private DevTeamType devTeamType;

    /**
     * Anzahl der Sekunden für eine Vollzeit-Stelle
     */
    private static final double FULL_DAY_SECONDS = 8 * 60 * 60d;

    /**
     * Stores the node and team type in the plain fields; the node is also handed to Project.
     */
    DevProject(DevNode devNode, DevTeamType devTeamType) {
        super(devNode);
        this.devNode = devNode;
        this.devTeamType = devTeamType;
    }

    /**
     * Project reads its own data from the element. The node and team type come from the caller,
     * not from the XML.
     */
    DevProject(DevNode devNode, DevTeamType devTeamType, LNElement element) {
        super(devNode, element);
        this.devNode = devNode;
        this.devTeamType = devTeamType;
    }

    @Override
    public void fillPanelData(Map<String, Object> data) {
        // The time-report and assigned-user keys depend on the team type, so projects for
        // different teams write under different keys. "ist" holds the booked time in full days.
        data.put(devTeamType.getLimitedTimeReportKey(), getLimitedTimeReport());
        data.put("ist", getActualDayFraction());
        data.put("status", getState());
        data.put(devTeamType.getAssignedUsersKey(), devNode.getAssignedUsersAsIdentifiableViews(devTeamType));
        data.put("isDevProject", true);
    }

    /**
     * Sums the seconds of every assignment and divides by 28800 (8 hours). For example, 12 hours
     * booked is 43200 s and gives 1.5; no assignments give 0. The result matches
     * getActualDayFraction.
     */
    public double getActualTime() {
        double actualTime = 0d;
        for (TimeReportProjectAssignment zbe : getTimeReportProjectAssignments()) {
            actualTime += TimeUtil.getTotalSeconds(zbe.getTime());
        }
        return actualTime / FULL_DAY_SECONDS;
    }

    @Override
    public SimpleCategoryMember getCategory() {
        return devNode.getCategory();
    }

    @Override
    public boolean isAssigned(User user) {
        // Goes through getAssignedUsers, so a subclass override, such as the feature project's
        // pooled list, decides membership.
        return getAssignedUsers().contains(user);
    }

    @Override
    public List<User> getAssignedUsers() {
        // Returns a new list each call, built from the node's users for this team.
        return new ArrayList<User>(devNode.getAssignedUsers(devTeamType));
    }

    @Override
    public boolean isClosed() {
        // Closed when the subclass reports not bookable, or when the node is CLOSED whatever
        // isBookable says.
        return (!isBookable() || devNode.getState() == ProductionState.CLOSED);
    }

    @Override
    public void subjectKilled(PersistentListenerSubject persistentListenerSubject) {
        super.subjectKilled(persistentListenerSubject);
        // The subject must be a User. Any other subject fails with a ClassCastException after the
        // superclass has already handled it.
        User user = (User) persistentListenerSubject;
        devNode.removeUser(user);
    }

    public void updateAssignedUsers(List<User> users) {
        setAssignedUsers(users);
    }

    @NotNull
    public abstract UIText getState();

    protected abstract boolean isBookable();

    public DevNode getDevNode() {
        return devNode;
    }

    DevTeamType getDevTeamType() {
        return devTeamType;
    }

    /**
     * Liefert Ist-Tag der Zusammenarbeitsbeteiligung
     *
     * @return Ist-Tag
     */
    private double getActualDayFraction() {
        double actualTime = 0d;
        for (TimeReportProjectAssignment zbe : getTimeReportProjectAssignments()) {
            actualTime += TimeUtil.getTotalSeconds(zbe.getTime());
        }
        return actualTime / FULL_DAY_SECONDS;
    }

    /**
     * Weist dem Projekt eine Zusammenarbeitsbeteiligung zu
     *
     * @param zbe Zusammenarbeitsbeteiligung
     */
    @Override
    public void addTimeReportProjectAssignment(TimeReportProjectAssignment zbe) {
        // The node state is recomputed after the assignment is added, so the recomputation sees
        // the new booking.
        super.addTimeReportProjectAssignment(zbe);
        devNode.updateState(devTeamType);
    }

    /**
     * Entfernt die Zusammenarbeitsbeteiligung vom Projekt
     *
     * @param zbe Zusammenarbeitsbeteiligung
     */
    @Override
    public void removeTimeReportProjectAssignment(TimeReportProjectAssignment zbe) {
        // Recomputed after removal, so the removed booking no longer counts.
        super.removeTimeReportProjectAssignment(zbe);
        devNode.updateState(devTeamType);
    }

    @Override
    public LNElement getLNXMLElement(String eleName) {
        // Adds nothing to Project's XML. The node and team type are supplied to the element
        // constructor instead.
        return super.getLNXMLElement(eleName);
    }
    
    
	
//	==============================================================================
//	Object graph support
//				   
	private static int FIELD_DEV_NODE = 0;
	/**
	 * Local index 1 maps to global index 8.
	 */
	private static int FIELD_DEV_TEAM_TYPE = 1;
	private static int FIELD_COUNT = 2;

	@Override
	public java.lang.Object _ln_getFieldValue(int fieldIndex) {
		// Indices below 7 belong to Project; 7 and 8 map to devNode and devTeamType.
		if (fieldIndex < 7) return super._ln_getFieldValue(fieldIndex);
		switch (fieldIndex-7) {
			case 0:
				return this.devNode;
			case 1:
				return this.devTeamType;
			default:
			throw new java.lang.IllegalStateException("wrong index: "+fieldIndex);		}
	}

	@Override
	public void _ln_setFieldValue(int fieldIndex, java.lang.Object value) {
		if (fieldIndex < 7) { super._ln_setFieldValue(fieldIndex, value); return; }
		switch (fieldIndex-7) {
			case 0:
				this.devNode = ( DevNode) value;
				return;
			case 1:
				this.devTeamType = ( DevTeamType) value;
				return;
			default:
			throw new java.lang.IllegalStateException("wrong index: "+fieldIndex);		}
	}

	@Override
	public int _ln_getFieldCount() {
		// 7 inherited fields plus 2 own fields. This count and the offset 7 used throughout must
		// change together if Project's field count changes.
		return 9;
	}

	@Override
	public java.lang.String _ln_getFieldName(int fieldIndex) {
		if (fieldIndex < 7) return super._ln_getFieldName(fieldIndex);
		switch (fieldIndex-7) {
			case 0:
				return "devNode";
			case 1:
				return "devTeamType";
			default:
			throw new java.lang.IllegalStateException("wrong index: "+fieldIndex);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		if (fieldIndex < 7) return super._ln_isSwappedField(fieldIndex);
		switch (fieldIndex-7) {
			case 0:
				return false;
			case 1:
				return false;
			default:
			throw new java.lang.IllegalStateException("wrong index: "+fieldIndex);
		}
	}
		
	private java.lang.Object getPersistentField(int localIndex, Transaction txn) {
		// Shifts local indices by 7 into the global numbering the accessors use.
		return super._ln_getChangeManager(txn).getFieldValue(this, localIndex+7, txn);
	}
	
	private void setPersistentField(java.lang.Object value, int localIndex, Transaction txn) {
		super._ln_getChangeManager(txn).setFieldValue(this, localIndex+7, value, txn);
	}
	
	private java.lang.Object getSwapField(int localIndex, Transaction txn) {
		// Swap slots are numbered after the superclass's field count.
		return txn.readSwapData(this, localIndex+super._ln_getFieldCount());
	}

	private void setSwapField(java.lang.Object value, int localIndex, Transaction txn) {
		txn.writeSwapData(this, localIndex+super._ln_getFieldCount(), (Data) value);
	}
	
	/**
	 * Restore constructors pass the element to Project and set no fields here.
	 */
	public DevProject(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public DevProject(InstanceConstructorElement snapshotElement) {
		super(snapshotElement);
	}

}
