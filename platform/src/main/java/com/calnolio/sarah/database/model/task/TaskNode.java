/*
 * Keeps a task in a tree: the element it is about, the users assigned to it and watching it, and
 * whether it is done or removed. These five values live as persistent fields in the transaction's
 * change manager, after the Node fields, and all access goes through read and write with the
 * current transaction. When read from XML, the task resolves its element and users by object ID in
 * a finalizer that runs after the whole model is read; fillXMLElement2 writes those IDs. Changes
 * to users, done or removal schedule a model edit event. Copy and kill keep the taskable link and
 * the removed flag in step.
 */
package com.calnolio.sarah.database.model.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.workspace.NodeIDs;
import com.calnolio.user.database.model.User;

import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task in a task project: it refers to the element it is about (its taskable), has users it is
 * assigned to, users watching it, and is open or done.
 */
public class TaskNode extends Node {

	/**
	 * Indices of the own fields, relative to the first index after the Node fields. For example,
	 * if the superclass had 7 fields, DONE would sit at absolute index 10.
	 */
	private static final int TASKABLE = 0;
	private static final int ASSIGNED = 1;
	private static final int WATCHING = 2;
	private static final int DONE = 3;
	private static final int REMOVED = 4;
	/**
	 * Must equal the number of own indices above, because _ln_getFieldCount and _ln_isSwappedField
	 * both rely on it.
	 */
	private static final int OWN_FIELD_COUNT = 5;

	private static final String DONE_ATTRIBUTE = "done";
	private static final String TASKABLE_ATTRIBUTE = "taskable";
	private static final String ASSIGNED_ELEMENT = "AssignedUser";
	private static final String WATCHING_ELEMENT = "WatchingUser";

	/**
	 * Backing fields that only _ln_setFieldValue assigns; normal code reads the values through
	 * read() in the current transaction.
	 */
	private Taskable taskable;
	private PersistentHashSet<User> assignedUsers;
	private PersistentHashSet<User> watchingUsers;
	private Boolean done;
	private Boolean removed;

	/**
	 * A new task starts with empty user sets, not done and not removed, and with no taskable until
	 * a handler attaches it.
	 */
	public TaskNode() {
		Transaction txn = Transaction.current();
		write(new PersistentHashSet<User>(), ASSIGNED, txn);
		write(new PersistentHashSet<User>(), WATCHING, txn);
		write(Boolean.FALSE, DONE, txn);
		write(Boolean.FALSE, REMOVED, txn);
	}

	/**
	 * Reads the task written by getLNXMLElement; its element and users are looked up once the whole model is
	 * read.
	 */
	public TaskNode(@NotNull LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		write(new PersistentHashSet<User>(), ASSIGNED, txn);
		write(new PersistentHashSet<User>(), WATCHING, txn);
		// A missing done attribute reads as false, so the task is open.
		write(XMLUtil.getBoolean(element, DONE_ATTRIBUTE, false), DONE, txn);
		write(Boolean.FALSE, REMOVED, txn);
		// A missing attribute yields 0. The finalizer attaches the task only if the object it
		// finds is a Taskable.
		long taskableOID = XMLUtil.getLong(element, TASKABLE_ATTRIBUTE, 0L);
		List<Long> assigned = readOIDs(element, ASSIGNED_ELEMENT);
		List<Long> watching = readOIDs(element, WATCHING_ELEMENT);
		// The element and users may be read after this task, so they are looked up only once the
		// import is complete.
		XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
			IdentifiableManager manager = IdentifiableManager.current();
			Object taskable = manager.getIdentifiableOptional(taskableOID).orElse(null);
			if (taskable instanceof Taskable) {
				((Taskable) taskable).addTaskNode(this);
			}
			for (long oid : assigned) {
				// An ID that doesn't resolve to a User is skipped. assignUser also schedules an
				// edit event for each user it adds.
				manager.getIdentifiableOptional(oid).filter(User.class::isInstance).ifPresent(user -> assignUser((User) user));
			}
			for (long oid : watching) {
				manager.getIdentifiableOptional(oid).filter(User.class::isInstance).ifPresent(user -> setUserWatching((User) user, true));
			}
		});
	}

	public TaskNode(LogConstructorElement element) {
		super(element);
	}

	public TaskNode(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.TASK;
	}

	@Override
	protected Symbol getDefaultSymbol() {
		return Symbol.DAILYTASKS_16;
	}

	@Nullable
	public Taskable getTaskable() {
		// Null until a taskable attaches the task.
		return (Taskable) read(TASKABLE, Transaction.current());
	}

	/** Set by the taskable's handler when the task is attached. */
	void setTaskable(@Nullable Taskable taskable) {
		write(taskable, TASKABLE, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private Set<User> users(int index) {
		return (Set<User>) read(index, Transaction.current());
	}

	public boolean isUserAssigned(@Nullable User user) {
		// A null user is never assigned and needs no set lookup.
		return user != null && users(ASSIGNED).contains(user);
	}

	public boolean isUserWatching(@Nullable User user) {
		return user != null && users(WATCHING).contains(user);
	}

	public void assignUser(@NotNull User user) {
		// add returns false for a user already assigned, so repeated calls schedule no event.
		if (users(ASSIGNED).add(user)) {
			scheduleModelEditEvent();
		}
	}

	public void unassignUser(@NotNull User user) {
		if (users(ASSIGNED).remove(user)) {
			scheduleModelEditEvent();
		}
	}

	public void setUserWatching(@NotNull User user, boolean watching) {
		// The event fires only if the set changed; for example, marking an already watching user
		// as watching does nothing.
		if (watching ? users(WATCHING).add(user) : users(WATCHING).remove(user)) {
			scheduleModelEditEvent();
		}
	}

	public boolean isDone() {
		return Boolean.TRUE.equals(read(DONE, Transaction.current()));
	}

	public void setDone(boolean done) {
		// Writes and schedules the event even if the value doesn't change. The taskable is then
		// asked to notify its task nodes, because its symbol depends on open tasks.
		write(done, DONE, Transaction.current());
		scheduleModelEditEvent();
		Taskable t = getTaskable();
		if (t != null) {
			t.scheduleTaskNodeModelEditEvent();
		}
	}

	/** Whether the task was killed; a killed task no longer counts for its taskable. */
	public boolean isRemoved() {
		// Set by doKill, so the handler can leave this node out of its lists.
		return Boolean.TRUE.equals(read(REMOVED, Transaction.current()));
	}

	/** Writes whether the task is done, its element and its users (by object ID). */
	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		element.setAttribute(DONE_ATTRIBUTE, XMLUtil.toString(isDone()));
		Taskable taskable = getTaskable();
		if (taskable != null) {
			// Without a taskable the attribute is left out, and reading it back gives 0.
			element.setAttribute(TASKABLE_ATTRIBUTE, XMLUtil.toString(taskable.getObjectID()));
		}
		// Each user becomes one child element holding its object ID.
		writeOIDs(element, ASSIGNED_ELEMENT, users(ASSIGNED));
		writeOIDs(element, WATCHING_ELEMENT, users(WATCHING));
	}

	private static void writeOIDs(@NotNull LNElement element, @NotNull String tagName, @NotNull Set<User> users) {
		for (User user : users) {
			// Read back by readOIDs with the same tag name and the attribute "oid".
			element.addChild(new LNElement(tagName).setAttribute("oid", XMLUtil.toString(user.getObjectID())));
		}
	}

	@NotNull
	private static List<Long> readOIDs(@NotNull LNElement element, @NotNull String tagName) {
		List<Long> oids = new ArrayList<>();
		for (LNElement child : element.getChildren(tagName)) {
			oids.add(XMLUtil.getLong(child, "oid"));
		}
		return oids;
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// The copy starts with empty sets and open. configureNode copies only the users and the
		// taskable link, so the done flag is not carried over.
		return new TaskNode();
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		TaskNode task = (TaskNode) copy;
		// Adds the same User objects to the copy's own sets.
		task.users(ASSIGNED).addAll(users(ASSIGNED));
		task.users(WATCHING).addAll(users(WATCHING));
		Taskable t = getTaskable();
		if (t != null) {
			// Attaches the copy to the same taskable, which lists it beside the original.
			t.addTaskNode(task);
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Marked before super.doKill so that the taskable stops counting the task as soon as the
		// kill starts.
		write(Boolean.TRUE, REMOVED, Transaction.current());
		// the open task lists (AbstractUserTasksDMG) hear of the removal under the task's key
		scheduleModelEditEvent();
		super.doKill(hints);
	}

	private Object read(int index, Transaction txn) {
		// Own indices are shifted past the Node fields. write() uses the same offset.
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		// Appends the own fields after those of Node.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		// Own fields are switched on the relative index, in the order of the index constants.
		switch (index - base) {
			case TASKABLE: return taskable;
			case ASSIGNED: return assignedUsers;
			case WATCHING: return watchingUsers;
			case DONE: return done;
			case REMOVED: return removed;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - base) {
			case TASKABLE: taskable = (Taskable) value; return;
			case ASSIGNED: assignedUsers = (PersistentHashSet<User>) value; return;
			case WATCHING: watchingUsers = (PersistentHashSet<User>) value; return;
			case DONE: done = (Boolean) value; return;
			case REMOVED: removed = (Boolean) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		switch (index - base) {
			case TASKABLE: return "taskable";
			case ASSIGNED: return "assignedUsers";
			case WATCHING: return "watchingUsers";
			case DONE: return "done";
			case REMOVED: return "removed";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		// The relative indices 0 to 4 are the five own fields, and none of them is swapped.
		if (index - base < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
