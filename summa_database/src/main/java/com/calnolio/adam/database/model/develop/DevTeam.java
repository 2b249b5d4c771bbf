/*
 * Persistent record of one development team, holding a state name, an optional planned time and an
 * ordered list of member users. Each value lives in a slot that is read and written through the
 * current transaction's change manager via readField and writeField, and the _ln_ methods expose
 * the same three slots by index. Teams can be built from explicit values or from XML, written back
 * to XML, compared by content, and read as user lists, views or login-name sets.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.shared.develop.TeamState;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class DevTeam extends DefaultPersistentObject implements DefaultObjectGraphMember
{
	private String teamState;
	private Double planTime;
	private PersistentArrayList<User> team;
	
	/**
	 * Slot numbers passed to readField and writeField; they must match the case labels in the _ln_
	 * methods.
	 */
	private static int TEAM_STATE_INDEX = 0;
	private static int PLAN_TIME_INDEX = 1;
	private static int TEAM_INDEX = 2;
	private static int SPARE_INDEX = 3;
	
	protected DevTeam()
	{
		super();
		Transaction tx = Transaction.current();
		
		writeField(TeamState.OPEN.name(), TEAM_STATE_INDEX, tx);
		writeField(null, PLAN_TIME_INDEX, tx);
		writeField(new PersistentArrayList<User>(), TEAM_INDEX, tx);
	}
	/**
	 * The defaults are written first so that the member list exists before addMembers appends to
	 * it; state and plan are then overwritten with the arguments.
	 */
	protected DevTeam(TeamState teamState, Double plan, List<UserTreeDataNode> team)
	{
		super();
		Transaction tx = Transaction.current();
		
		writeField(TeamState.OPEN.name(), TEAM_STATE_INDEX, tx);
		writeField(null, PLAN_TIME_INDEX, tx);
		writeField(new PersistentArrayList<User>(), TEAM_INDEX, tx);
		
		writeField(teamState.name(), TEAM_STATE_INDEX, tx);
		writeField(plan, PLAN_TIME_INDEX, tx);
		
		addMembers(team);
	}
	/**
	 * The empty member list must be in place before loadFromXML appends to it; the plan stays null
	 * when the XML has no plan attribute.
	 */
	public DevTeam(LNElement xmlElement)
	{
		super();
		Transaction tx = Transaction.current();
		
		writeField(TeamState.OPEN.name(), TEAM_STATE_INDEX, tx);
		writeField(null, PLAN_TIME_INDEX, tx);
		writeField(new PersistentArrayList<User>(), TEAM_INDEX, tx);
		
		loadFromXML (xmlElement);
	}
	
	/**
	 * Compares content: state names and plans must be equal, sizes must match, and each member of
	 * this team must appear in t's list, so member order is ignored. Teams with members [a, b] and
	 * [b, a] and the same state and plan match.
	 */
	public boolean isSameTeamAs(DevTeam t)
	{
		Transaction tx = Transaction.current();
		if (!((String)readField(TEAM_STATE_INDEX, tx)).equals(t.getTeamStateName())) {
			return false;
		}
		if (!Util.equals((Double)readField(PLAN_TIME_INDEX, tx), t.getPlanTime())) {
			return false;
		}
		if (((PersistentArrayList)readField(TEAM_INDEX, tx)).size() != t.getTeam().size()) {
			return false;
		}
		for(User u : ((PersistentArrayList<User>)readField(TEAM_INDEX, tx)))
		{
			if (!t.getTeam().contains(u)) {
				return false;
			}
		}
		return true;
	}
	
	public void setTeamState(String teamState)
	{
		Transaction tx = Transaction.current();
		writeField(teamState, TEAM_STATE_INDEX, tx);
	}
	
	String getTeamStateName()
	{
		Transaction tx = Transaction.current();
		return (String)readField(TEAM_STATE_INDEX, tx);
	}
	
	Double getPlanTime()
	{
		Transaction tx = Transaction.current();
		return (Double)readField(PLAN_TIME_INDEX, tx);
	}
	
	void removeMember(User u)
	{
		Transaction tx = Transaction.current();
		( (PersistentArrayList<User>) readField(TEAM_INDEX, tx)).remove(u);
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the persistent member list.
	 */
	List<User> getTeam()
	{
		Transaction tx = Transaction.current();
		return new ArrayList<User>((PersistentArrayList<User>) readField(TEAM_INDEX, tx));
	}
	
	/**
	 * Builds a new view for each member, in list order.
	 */
	List<UserTreeDataNode> getTeamAsViews()
	{
		Transaction tx = Transaction.current();
		List<UserTreeDataNode> ret = new ArrayList<UserTreeDataNode>();
		for (User u : ((PersistentArrayList<User>)readField(TEAM_INDEX, tx))) {
			ret.add((UserTreeDataNode) u.createIdentifiableView());
		}
		return ret;
	}
	
	/**
	 * Login names are collected into a set, so repeated names appear only once.
	 */
	Set<String> getLoginNames()
	{
		Set<String> ret = new HashSet<String>();
		for (UserTreeDataNode u : getTeamAsViews()) {
			ret.add(u.getLoginName());
		}
		return ret;
	}
	
	/**
	 * Resolves each view's object ID to its User through IdentifiableManager and appends it,
	 * keeping the order of team.
	 */
	private void addMembers(List<UserTreeDataNode> team)
	{
		Transaction tx = Transaction.current();
		for (IdentifiableView iv : team)
		{
			( (PersistentArrayList<User>)readField(TEAM_INDEX, tx)).add((User)IdentifiableManager.current().getIdentifiableThrowRuntimeException(iv.getObjectID()));
		}
	}
	
	/**
	 * The plan attribute is written only when a plan is set, teamState is always written, and each
	 * member becomes one User child carrying its objectID, in list order.
	 */
	LNElement toXMLElement(String elementName)
	{
		Transaction tx = Transaction.current();
		LNElement ret = new LNElement(elementName);
		
		if ((Double)readField(PLAN_TIME_INDEX, tx) != null) {
			ret.setAttribute("plan", XMLUtil.toString(((Double)readField(PLAN_TIME_INDEX, tx)).doubleValue()));
		}
		
		ret.setAttribute("teamState", (String)readField(TEAM_STATE_INDEX, tx));
		
		
		for (User u : ((PersistentArrayList<User>)readField(TEAM_INDEX, tx)))
		{
			LNElement currentUserElement = new LNElement("User");
			currentUserElement.setAttribute("objectID", XMLUtil.toString(u.getObjectID()));
			ret.addChild(currentUserElement);
		}
		
		return ret;
	}
	
	/**
	 * Reverses toXMLElement: members come from the User children in order, plan is read only if
	 * present, and teamState is read unconditionally. A leader attribute, when present, is
	 * appended as one more member after the User children.
	 */
	private void loadFromXML(LNElement xmlElement)
	{
		Transaction tx = Transaction.current();
		for (LNElement userE : (List<LNElement>) (List) xmlElement.getChildren("User"))
		{
			((PersistentArrayList<User>)readField(TEAM_INDEX, tx)).add((User)IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(userE, "objectID")));
		}
		
		if (XMLUtil.containsAttribute(xmlElement, "plan"))
		{
			writeField(XMLUtil.getDouble(xmlElement, "plan"), PLAN_TIME_INDEX, tx);
		}
		writeField(XMLUtil.getString(xmlElement, "teamState"), TEAM_STATE_INDEX, tx);

		if (XMLUtil.containsAttribute(xmlElement, "leader"))
		{
			((PersistentArrayList<User>)readField(TEAM_INDEX, tx)).add((User)IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(xmlElement, "leader")));
		}
	}
	
	/**
	 * Slot 0 maps to teamState, 1 to planTime and 2 to team; any other index throws
	 * IllegalStateException.
	 */
	@Override
	public Object _ln_getFieldValue(int index)
	{
		switch (index)
		{
		case 0:
			return this.teamState;
		case 1:
			return this.planTime;
		case 2:
			return this.team;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
	
	/**
	 * Uses the same index mapping as _ln_getFieldValue and casts value to the slot's type.
	 */
	@Override
	public void _ln_setFieldValue(int index, Object value)
	{
		switch (index)
		{
		case 0:
			this.teamState = (String)value;
			return;
		case 1:
			this.planTime = (Double)value;
			return;
		case 2:
			this.team = (PersistentArrayList<User>)value;
			return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
	
	public int _ln_getFieldCount()
	{
		return 3;
	}
	
	public String _ln_getFieldName(int index)
	{
		switch (index)
		{
		case 0:
			return "teamState";
		case 1:
			return "planTime";
		case 2:
			return "team";
		}
		throw new IllegalStateException("wrong index: " + index);
	}
	
	/**
	 * None of the three slots is swapped, so they are served by readField and writeField.
	 */
	public boolean _ln_isSwappedField(int index)
	{
		switch (index)
		{
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
	
	/**
	 * The offset added is zero, so slot numbers here equal the _ln_ indices.
	 */
	private Object readField(int index, Transaction tx)
	{
		return this._ln_getChangeManager(tx).getFieldValue(this, index + 0, tx);
	}

	private void writeField(Object item, int index, Transaction tx)
	{
		this._ln_getChangeManager(tx).setFieldValue(this, index + 0, item, tx);
	}

	private Object readSwapField (int index, Transaction tx)
	{
		return tx.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField (Object item, int index, Transaction tx)
	{
		tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) item);
	}

	public DevTeam (LogConstructorElement ignored) { super (ignored); }
	public DevTeam (InstanceConstructorElement ignored) { super (ignored); }
}
