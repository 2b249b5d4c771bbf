package com.calnolio.lisa.widgets.listeditor;

/**
 * Told of changes of a list editor model.
 */
@FunctionalInterface
public interface ListEditorModelListener {

	/** Rows or values changed. */
	void modelChanged();

	/** Values of the column changed, the rows stayed. */
	default void columnValueChanged(int column) {
		modelChanged();
	}

	/** The model holds back or passes on its changes from now on. */
	default void setViewModeState(ListEditorModel.ViewModeState state) {
		if (state == ListEditorModel.ViewModeState.RUNNING) {
			modelChanged();
		}
	}
}
