package com.calnolio.lisa.widgets.listeditor;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * Sorts the rows of a list editor whose model is a {@link ListEditorSortableModel} by the model's
 * row comparator (e.g. by group); usable while the rows are not sorted.
 */
public class SortRowsUserAction extends ListEditorUserAction {

	/** The label of the column the rows are grouped (and sorted) by. */
	public static final UIText COLUMN_LABEL = UIText.DE("Gruppe");

	public SortRowsUserAction(ListEditor listEditor) {
		super(listEditor, UIText.DE("Nach Gruppe sortieren"), Symbol.NIL, null);
	}

	@Override
	public Location getLocation() {
		return Location.POPUP;
	}

	private ListEditorSortableModel<?> sortableModel() {
		ListEditorModel model = getListEditor().getModel();
		return model instanceof ListEditorSortableModel ? (ListEditorSortableModel<?>) model : null;
	}

	@Override
	protected boolean isUsable(ListEditorSelection selection) {
		ListEditorSortableModel<?> model = sortableModel();
		return model != null && model.getRowComparator() != null && !model.isSorted();
	}

	@Override
	protected void execute(ListEditorSelection selection) {
		ListEditorSortableModel<?> model = sortableModel();
		if (model != null) {
			model.sortRows();
		}
	}
}
