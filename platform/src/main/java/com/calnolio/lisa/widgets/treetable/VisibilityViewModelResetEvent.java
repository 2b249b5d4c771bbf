package com.calnolio.lisa.widgets.treetable;

/**
 * A change of a model after which the rows a visibility filter hides must be found anew.
 */
public class VisibilityViewModelResetEvent extends LNTreeTableModelEvent {

	private static final long serialVersionUID = 1L;

	public VisibilityViewModelResetEvent(Object source, Type type, boolean handleEditingCellMode) {
		super(source, type, handleEditingCellMode);
	}
}
