/*
 * Gives a tree node a task handler, kept as one extra persistent field in the slot right after the
 * fields of Node. Reads and writes of that slot go through the current transaction's change
 * manager, while the _ln_ methods map slot indexes to the raw field. The handler is made at
 * construction or lazily by getTaskableHandler when the first task is added. The read-only methods
 * treat a missing handler as no tasks and never create one, and the log and instance constructors
 * make no handler.
 */
package com.calnolio.sarah.database.model.tree;

import java.util.List;
import java.util.Set;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.task.TaskableHandler;

import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A node that tasks can be attached to. Adds one persistent field to Node: its task handler.
 */
public abstract class TaskableNode extends Node implements Taskable {

	/**
	 * Raw slot backing the handler, set through _ln_setFieldValue; this class's other methods read
	 * it via the change manager instead.
	 */
	private TaskableHandler taskableHandler;

	protected TaskableNode() {
		super();
		initHandler();
	}

	protected TaskableNode(@NotNull LNElement element) {
		super(element);
		initHandler();
	}

	/** createHandler: whether the task handler is made now; else it is made with the first task. */
	protected TaskableNode(boolean createHandler) {
		super();
		if (createHandler) {
			initHandler();
		}
	}

	protected TaskableNode(@NotNull LNElement element, boolean createHandler) {
		super(element);
		if (createHandler) {
			initHandler();
		}
	}

	protected TaskableNode(LogConstructorElement element) {
		super(element);
	}

	protected TaskableNode(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Stores a new handler at index super._ln_getFieldCount(), the first slot past Node's fields,
	 * in the current transaction. It is called from constructors and from getTaskableHandler, so a
	 * current transaction is needed.
	 */
	private void initHandler() {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), new TaskableHandler(this), txn);
	}

	/** The task handler, made in this (write) transaction if the node has none yet. */
	@NotNull
	protected TaskableHandler getTaskableHandler() {
		// Read first so an existing handler is never replaced; only when none exists is one
		// stored, then read back through the same change manager.
		TaskableHandler handler = readTaskableHandler();
		if (handler == null) {
			initHandler();
			handler = readTaskableHandler();
		}
		return handler;
	}

	@org.jetbrains.annotations.Nullable
	private TaskableHandler readTaskableHandler() {
		Transaction txn = Transaction.current();
		return (TaskableHandler) _ln_getChangeManager(txn).getFieldValue(this, super._ln_getFieldCount(), txn);
	}

	/** The node's symbol, marked while open tasks are attached. */
	@Override
	public Symbol getSymbol() {
		// Without a handler the node has no tasks, so the plain symbol is returned; otherwise the
		// handler derives its symbol from the plain one.
		TaskableHandler handler = readTaskableHandler();
		return handler == null ? super.getSymbol() : handler.getSymbol(super.getSymbol());
	}

	@Override
	public void addTaskNode(@NotNull TaskNode taskNode) {
		// Unlike the getters, adding a task creates the handler on demand.
		getTaskableHandler().addTaskNode(this, taskNode);
	}

	@NotNull
	@Override
	public Set<TaskNode> getTaskNodes() {
		// An empty result stands for a node without a handler, so reading never creates one.
		TaskableHandler handler = readTaskableHandler();
		return handler == null ? java.util.Collections.emptySet() : handler.getTaskNodes();
	}

	@NotNull
	@Override
	public List<NavigationPoint> getTaskNodeNavigationPoints() {
		TaskableHandler handler = readTaskableHandler();
		return handler == null ? java.util.Collections.emptyList() : handler.getTaskNodeNavigationPoints();
	}

	@Override
	public void scheduleTaskNodeModelEditEvent() {
		TaskableHandler handler = readTaskableHandler();
		if (handler != null) {
			handler.scheduleTaskNodeModelEditEvent();
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// The handler is killed before super.doKill runs; a node without a handler has nothing to
		// kill.
		TaskableHandler handler = readTaskableHandler();
		if (handler != null) {
			handler.kill();
		}
		super.doKill(hints);
	}

	/**
	 * Each class in the chain adds its own count: with n fields in Node this returns n + 1, and
	 * the handler sits at index n.
	 */
	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indexes below the parent's count belong to the parent and exactly the parent's count is
		// the handler; anything above is an error here, because subclasses resolve their higher
		// indexes before delegating.
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		if (index == super._ln_getFieldCount()) {
			return taskableHandler;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else if (index == super._ln_getFieldCount()) {
			taskableHandler = (TaskableHandler) value;
		} else {
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldName(index);
		}
		if (index == super._ln_getFieldCount()) {
			return "taskableHandler";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		if (index == super._ln_getFieldCount()) {
			// The handler slot is never swapped.
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
