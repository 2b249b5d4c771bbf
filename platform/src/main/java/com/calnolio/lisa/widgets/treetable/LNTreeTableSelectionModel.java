package com.calnolio.lisa.widgets.treetable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calnolio.lisa.widgets.table.SelectionVetoException;

/**
 * The selection of a tree table. Listeners may veto a change before it happens.
 */
public class LNTreeTableSelectionModel {

	/** Nothing can be selected. */
	public static final int SELECTION_NONE = 0;
	/** One cell (or row) at a time. */
	public static final int SELECTION_SINGLE = 1;
	/** One coherent range. */
	public static final int SELECTION_SINGLE_RANGE = 2;
	/** Any number of ranges. */
	public static final int SELECTION_MULTIPLE = 3;

	private final Object source;
	private final List<LNTreeTableSelectionListener> listeners = new CopyOnWriteArrayList<>();
	private LNTreeTableSelection selection = LNTreeTableSelection.EMPTY;
	private int selectionPolicy = SELECTION_MULTIPLE;
	private int columnSelectionPolicy = SELECTION_MULTIPLE;
	private ScrollRequest scrollRequest;

	/** Lets the table scroll to the focused cell when a selection asks for it. */
	interface ScrollRequest {
		void scrollToFocusedCell(LNTreeTableSelection selection);
	}

	LNTreeTableSelectionModel(Object source) {
		this.source = source;
	}

	void setScrollRequest(ScrollRequest scrollRequest) {
		this.scrollRequest = scrollRequest;
	}

	public LNTreeTableSelection getSelection() {
		return selection;
	}

	/**
	 * Changes the selection unless a listener vetoes it.
	 *
	 * @return false when vetoed
	 */
	public boolean setSelection(LNTreeTableSelection newSelection) {
		return setSelection(newSelection, false, true);
	}

	/**
	 * @param scrollToVisible scroll the table to the focused cell
	 * @param askListeners    give listeners the chance to veto; without it the change is forced
	 * @return false when vetoed
	 */
	public boolean setSelection(LNTreeTableSelection newSelection, boolean scrollToVisible, boolean askListeners) {
		LNTreeTableSelection target = newSelection == null ? LNTreeTableSelection.EMPTY : newSelection;
		if (selectionPolicy == SELECTION_NONE) {
			target = LNTreeTableSelection.EMPTY;
		}
		if (target.equals(selection)) {
			return true;
		}
		LNTreeTableSelectionEvent event = new LNTreeTableSelectionEvent(source, selection, target);
		if (askListeners) {
			try {
				for (LNTreeTableSelectionListener listener : listeners) {
					listener.selectionWillChange(event);
				}
			} catch (SelectionVetoException e) {
				return false;
			}
		}
		selection = target;
		for (LNTreeTableSelectionListener listener : listeners) {
			listener.selectionChanged(event);
		}
		if (scrollToVisible && scrollRequest != null) {
			scrollRequest.scrollToFocusedCell(target);
		}
		return true;
	}

	public void clearSelection() {
		setSelection(LNTreeTableSelection.EMPTY, false, false);
	}

	/** Clears the selection; the listeners may veto it when asked. */
	public void clearSelection(boolean askListeners) {
		setSelection(LNTreeTableSelection.EMPTY, false, askListeners);
	}

	public int getSelectionPolicy() {
		return selectionPolicy;
	}

	/** One of the SELECTION_ constants, for rows. */
	public void setSelectionPolicy(int selectionPolicy) {
		this.selectionPolicy = selectionPolicy;
	}

	/** Policies for rows and for columns. */
	public void setSelectionPolicy(int selectionPolicy, int columnSelectionPolicy) {
		this.selectionPolicy = selectionPolicy;
		this.columnSelectionPolicy = columnSelectionPolicy;
	}

	public int getColumnSelectionPolicy() {
		return columnSelectionPolicy;
	}

	public void addSelectionListener(LNTreeTableSelectionListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionListener(LNTreeTableSelectionListener listener) {
		listeners.remove(listener);
	}
}
