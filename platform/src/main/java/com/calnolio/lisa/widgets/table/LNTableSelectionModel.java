package com.calnolio.lisa.widgets.table;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The selection of a table. Listeners may veto a change before it happens.
 */
public class LNTableSelectionModel {

	/** Nothing can be selected. */
	public static final int SELECTION_NONE = 0;
	/** One cell (or row) at a time. */
	public static final int SELECTION_SINGLE = 1;
	/** One coherent range. */
	public static final int SELECTION_SINGLE_RANGE = 2;
	/** Any number of ranges. */
	public static final int SELECTION_MULTIPLE = 3;

	private final Object source;
	private final List<LNTableSelectionListener> listeners = new CopyOnWriteArrayList<>();
	private LNTableSelection selection = LNTableSelection.EMPTY;
	private int selectionPolicy = SELECTION_MULTIPLE;
	private int columnSelectionPolicy = SELECTION_MULTIPLE;
	private Consumer<LNTableSelection> scrollRequest;

	public LNTableSelectionModel(Object source) {
		this.source = source;
	}

	/** Lets the table scroll to the focused cell when a selection asks for it. */
	public void setScrollRequest(Consumer<LNTableSelection> scrollRequest) {
		this.scrollRequest = scrollRequest;
	}

	public LNTableSelection getSelection() {
		return selection;
	}

	public boolean setSelection(LNTableSelection newSelection) {
		return setSelection(newSelection, false, true);
	}

	/**
	 * @param scrollToVisible scroll the table to the focused cell
	 * @param askListeners    give listeners the chance to veto; without it the change is forced
	 * @return false when vetoed
	 */
	public boolean setSelection(LNTableSelection newSelection, boolean scrollToVisible, boolean askListeners) {
		LNTableSelection target = newSelection == null || selectionPolicy == SELECTION_NONE ? LNTableSelection.EMPTY : newSelection;
		if (target.equals(selection)) {
			return true;
		}
		LNTableSelectionEvent event = new LNTableSelectionEvent(source, selection, target);
		if (askListeners) {
			try {
				for (LNTableSelectionListener listener : listeners) {
					listener.selectionWillChange(event);
				}
			} catch (SelectionVetoException e) {
				return false;
			}
		}
		selection = target;
		for (LNTableSelectionListener listener : listeners) {
			listener.selectionChanged(event);
		}
		if (scrollToVisible && scrollRequest != null) {
			scrollRequest.accept(target);
		}
		return true;
	}

	public void clearSelection() {
		setSelection(LNTableSelection.EMPTY, false, false);
	}

	/** Clears the selection; the listeners may veto it when asked. */
	public void clearSelection(boolean askListeners) {
		setSelection(LNTableSelection.EMPTY, false, askListeners);
	}

	public int getSelectionPolicy() {
		return selectionPolicy;
	}

	public void setSelectionPolicy(int selectionPolicy) {
		this.selectionPolicy = selectionPolicy;
	}

	public void setSelectionPolicy(int selectionPolicy, int columnSelectionPolicy) {
		this.selectionPolicy = selectionPolicy;
		this.columnSelectionPolicy = columnSelectionPolicy;
	}

	public int getColumnSelectionPolicy() {
		return columnSelectionPolicy;
	}

	public void addSelectionListener(LNTableSelectionListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionListener(LNTableSelectionListener listener) {
		listeners.remove(listener);
	}
}
