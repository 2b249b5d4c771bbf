/*
 * Keeps the task nodes attached to a taskable, as two persistent fields in the transaction's
 * change manager: the owner at index 0 and the set of nodes at index 1. Attaching a node adds it
 * to the set and points the node back at the owner. Every read path goes through getTaskNodes,
 * which skips nodes marked removed, so navigation points, change events, the symbol and kill all
 * see only live tasks.
 */
package com.calnolio.sarah.database.model.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;

import ln.base_data.other.Symbol;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the task nodes attached to a taskable element. Killed task nodes are left out.
 */
public class TaskableHandler extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/** The section key of the navigation points that lead to a task node. */
	public static final String TASK_SECTION_KEY = "taskSection";

	/**
	 * Filled only by _ln_setFieldValue. Reads go through getField in the current transaction.
	 */
	private Taskable owner;
	private PersistentHashSet<TaskNode> taskNodes;

	/**
	 * The owner is fixed at construction and starts with an empty set.
	 */
	public TaskableHandler(@NotNull Taskable owner) {
		Transaction txn = Transaction.current();
		setField(owner, 0, txn);
		setField(new PersistentHashSet<TaskNode>(), 1, txn);
	}

	public TaskableHandler(LogConstructorElement element) {
		super(element);
	}

	public TaskableHandler(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	public Taskable getOwner() {
		return (Taskable) getField(0, Transaction.current());
	}

	/** Attaches the task node; the owner is given for callers that hold only the handler. */
	public void addTaskNode(@NotNull Taskable owner, @NotNull TaskNode taskNode) {
		// A node already in the set is neither re-pointed nor announced again.
		if (tasks(Transaction.current()).add(taskNode)) {
			taskNode.setTaskable(owner);
			scheduleTaskNodeModelEditEvent();
		}
	}

	public void removeTaskNode(@NotNull TaskNode taskNode) {
		// No node is re-pointed and no event is scheduled.
		tasks(Transaction.current()).remove(taskNode);
	}

	@NotNull
	public Set<TaskNode> getTaskNodes() {
		// Builds a fresh copy that leaves out removed nodes, in the set's iteration order. Callers
		// can't change the stored set through it.
		Set<TaskNode> result = new LinkedHashSet<>();
		for (TaskNode node : tasks(Transaction.current())) {
			if (!node.isRemoved()) {
				result.add(node);
			}
		}
		return Collections.unmodifiableSet(result);
	}

	@NotNull
	public List<NavigationPoint> getTaskNodeNavigationPoints() {
		List<NavigationPoint> points = new ArrayList<>();
		for (TaskNode node : getTaskNodes()) {
			// Each point opens the task section at the node's object ID, labelled with the node's
			// name.
			points.add(new ObjectIDNavigationPoint(TASK_SECTION_KEY, node.getNameData(), node.getObjectID()));
		}
		return points;
	}

	/** Tells the listeners of every attached task node that the taskable changed. */
	public void scheduleTaskNodeModelEditEvent() {
		// Only live nodes are notified.
		for (TaskNode node : getTaskNodes()) {
			node.scheduleModelEditEvent();
		}
	}

	/** The symbol shown for the owner: the task symbol while open tasks are attached. */
	@NotNull
	public Symbol getSymbol(@NotNull Symbol ownSymbol) {
		// Returns the task symbol at the first open node found. If there are no nodes, or all of
		// them are done, the owner's own symbol is returned.
		for (TaskNode node : getTaskNodes()) {
			if (!node.isDone()) {
				return Symbol.DAILYTASKS_16;
			}
		}
		return ownSymbol;
	}

	/** Kills the attached task nodes, which can't stand without their taskable. */
	public void kill() {
		// Kills each live node, which marks it removed.
		for (TaskNode node : new ArrayList<>(getTaskNodes())) {
			node.kill();
		}
		// Empties the set, including nodes that were already removed before.
		tasks(Transaction.current()).clear();
	}

	@SuppressWarnings("unchecked")
	private Set<TaskNode> tasks(Transaction txn) {
		return (Set<TaskNode>) getField(1, txn);
	}

	/**
	 * The indices are absolute because the superclass adds no fields here.
	 */
	private Object getField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void setField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		// Must match the two indices handled by the accessors below.
		return 2;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0: return owner;
			case 1: return taskNodes;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0: owner = (Taskable) value; return;
			case 1: taskNodes = (PersistentHashSet<TaskNode>) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0: return "owner";
			case 1: return "taskNodes";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Any index other than the two own fields throws.
		if (index == 0 || index == 1) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
