package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.AbstractLNTableModelAndFormatModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user put elements into an order: the selected rows move up and down (or to the top and bottom), the list
 * can be sorted alphabetically at once, and, where offered, kept sorted alphabetically for good. The result holds
 * the order under "sortedChildren" and the choice of permanent alphabetical order under
 * "isAlwaysAlphabeticallySortingActive". Subclasses may move rows in steps of several (blocks) and adjust selections.
 */
public class SortingDialogCreator<T extends IdentifiableView> {

	public static final String SORTED_CHILDREN = "sortedChildren";
	public static final String ALWAYS_ALPHABETICALLY = "isAlwaysAlphabeticallySortingActive";

	private final UIContext uiContext;
	private final boolean alwaysAlphabeticallySortingAvailable;
	private final List<T> elements = new ArrayList<>();
	private final ElementModel model = new ElementModel();
	private final LNTable table = new LNTable();
	private final JCheckBox alwaysAlphabeticallyBox = new JCheckBox("Immer alphabetisch sortieren");
	private Comparator<? super T> comparator = (Comparator<Object>) (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(nameOf(a), nameOf(b));
	private Data<?> title = Text.NIL;
	private boolean adjustingSelection;

	protected SortingDialogCreator(@NotNull UIContext uiContext, boolean alwaysAlphabeticallySortingAvailable) {
		this.uiContext = uiContext;
		this.alwaysAlphabeticallySortingAvailable = alwaysAlphabeticallySortingAvailable;
	}

	private static String nameOf(Object element) {
		return element == null ? "" : DisplayDataFormatContextManager.toDisplayString(dataOf(element));
	}

	/** What a row shows: a view's name, else the element's data (e.g. a number range's name) or its text. */
	private static Data<?> dataOf(Object element) {
		return element instanceof IdentifiableView ? ((IdentifiableView) element).getNameData()
				: element instanceof Translatable ? ((Translatable) element).toData() : Text.safeValueOf(String.valueOf(element));
	}

	// ------------------------------------------------------------------ for subclasses

	/** The elements in the current order. */
	@NotNull
	protected List<T> getElementList() {
		return elements;
	}

	/** The format of the element's row; null for the plain one. */
	@Nullable
	protected LNCellFormat getRowCellFormat(T element) {
		return null;
	}

	/** How many rows the row moves when moved up one step. */
	protected int getMoveUpCount(int row) {
		return 1;
	}

	/** How many rows the row moves when moved down one step. */
	protected int getMoveDownCount(int row) {
		return 1;
	}

	/** Adjusts a selection the user made, e.g. to whole blocks; returned as it is by default. */
	@NotNull
	protected LNTableSelection validateSelection(@NotNull LNTableSelection selection) {
		return selection;
	}

	/** The elements sorted by the comparator. */
	@NotNull
	protected List<T> sortListAlphabetically(@NotNull Comparator<T> comparator) {
		List<T> sorted = new ArrayList<>(elements);
		sorted.sort(comparator);
		return sorted;
	}

	@NotNull
	protected UIContext getUIContext() {
		return uiContext;
	}

	// ------------------------------------------------------------------ dialog

	@SuppressWarnings("unchecked")
	private ResultMap<String> show() {
		table.setModel(model);
		table.getSelectionModel().addSelectionListener(new LNTableSelectionListener() {
			@Override
			public void selectionWillChange(LNTableSelectionEvent event) {
			}

			@Override
			public void selectionChanged(LNTableSelectionEvent event) {
				if (!adjustingSelection) {
					LNTableSelection adjusted = validateSelection(event.getNewSelection());
					if (!adjusted.equals(event.getNewSelection())) {
						adjustingSelection = true;
						try {
							table.getSelectionModel().setSelection(adjusted, false, false);
						} finally {
							adjustingSelection = false;
						}
					}
				}
			}
		});
		JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
		JButton top = new JButton("Ganz nach oben");
		JButton up = new JButton("Nach oben");
		JButton down = new JButton("Nach unten");
		JButton bottom = new JButton("Ganz nach unten");
		JButton alphabetically = new JButton("Alphabetisch sortieren");
		top.addActionListener(e -> moveSelected(Integer.MIN_VALUE));
		up.addActionListener(e -> moveSelected(-1));
		down.addActionListener(e -> moveSelected(1));
		bottom.addActionListener(e -> moveSelected(Integer.MAX_VALUE));
		alphabetically.addActionListener(e -> {
			List<T> sorted = sortListAlphabetically((Comparator<T>) comparator);
			elements.clear();
			elements.addAll(sorted);
			model.changed();
		});
		for (JButton button : new JButton[] { top, up, down, bottom, alphabetically }) {
			buttons.add(button);
		}
		alwaysAlphabeticallyBox.addActionListener(e -> {
			boolean always = alwaysAlphabeticallyBox.isSelected();
			for (JButton button : new JButton[] { top, up, down, bottom, alphabetically }) {
				button.setEnabled(!always);
			}
			if (always) {
				alphabetically.doClick();
			}
		});
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		JPanel content = new JPanel(new BorderLayout(8, 8));
		table.setPreferredSize(new Dimension(320, 300));
		content.add(table, BorderLayout.CENTER);
		content.add(east, BorderLayout.EAST);
		if (alwaysAlphabeticallySortingAvailable) {
			content.add(alwaysAlphabeticallyBox, BorderLayout.SOUTH);
			if (alwaysAlphabeticallyBox.isSelected()) {
				for (JButton button : new JButton[] { top, up, down, bottom, alphabetically }) {
					button.setEnabled(false);
				}
			}
		}
		content.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext).title(title).content(content).create();
		dialog.show();
		ResultMap<String> result = new ResultMap<>(dialog.isCanceled());
		result.set(SORTED_CHILDREN, new ArrayList<>(elements));
		result.set(ALWAYS_ALPHABETICALLY, alwaysAlphabeticallySortingAvailable && alwaysAlphabeticallyBox.isSelected());
		return result;
	}

	/**
	 * Moves the selected rows as one group.
	 *
	 * @param direction -1 up, 1 down, MIN_VALUE to the top, MAX_VALUE to the bottom
	 */
	@SuppressWarnings("unchecked")
	private void moveSelected(int direction) {
		LNTableSelection selection = table.getSelectionModel().getSelection();
		TreeSet<Integer> rows = new TreeSet<>();
		for (int i = 0; i < selection.getRangeCount(); i++) {
			LNTableCellRange range = selection.getRangeAt(i);
			for (int row = range.getFirstRow(); row <= range.getLastRow() && row < elements.size(); row++) {
				rows.add(row);
			}
		}
		if (rows.isEmpty()) {
			return;
		}
		int first = rows.first();
		int last = rows.last();
		int shift;
		if (direction == Integer.MIN_VALUE) {
			shift = -first;
		} else if (direction == Integer.MAX_VALUE) {
			shift = elements.size() - 1 - last;
		} else if (direction < 0) {
			shift = first == 0 ? 0 : -getMoveUpCount(first);
		} else {
			shift = last >= elements.size() - 1 ? 0 : getMoveDownCount(last);
		}
		if (shift == 0) {
			return;
		}
		// moved as plain objects: the elements need not be views (e.g. number ranges)
		List<Object> all = (List<Object>) (List<?>) elements;
		List<Object> moved = new ArrayList<>();
		for (int row : rows.descendingSet()) {
			moved.add(0, all.remove(row));
		}
		int insertAt = Math.max(0, Math.min(elements.size(), first + shift));
		all.addAll(insertAt, moved);
		model.changed();
		LNTableSelection newSelection = new LNTableSelection(new LNTableCellRange[] {
				new LNTableCellRange(new LNTableCell(insertAt, 0), new LNTableCell(insertAt + moved.size() - 1, 0)) },
				new LNTableCell(insertAt, 0), null, null);
		table.getSelectionModel().setSelection(newSelection, true, false);
	}

	/** The elements as one column. */
	private final class ElementModel extends AbstractLNTableModelAndFormatModel {

		void changed() {
			fireTableTotalReset();
		}

		@Override
		public int getRowCount() {
			return elements.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getDataItem(int row, int column) {
			return dataOf(((List<?>) elements).get(row));
		}

		@Override
		public LNCellFormat getRowCellFormat(int row) {
			Object element = row >= 0 && row < elements.size() ? ((List<?>) elements).get(row) : null;
			return element instanceof IdentifiableView ? SortingDialogCreator.this.getRowCellFormat((T) element) : null;
		}

		@Override
		public double getColumnAdjustingWeight(int column) {
			return 1.0;
		}
	}

	/**
	 * Sets up and shows a sorting dialog. Subclasses of the dialog come with a builder subclass that makes them.
	 */
	public static class Builder<E extends IdentifiableView> {

		protected UIContext uiContext;
		private boolean alwaysAlphabeticallySortingAvailable;
		private boolean alwaysAlphabeticallySortingActive;
		private Comparator<? super E> comparator;
		private List<? extends E> elements = new ArrayList<>();
		private Data<?> title = Text.NIL;

		public Builder<E> setUiContext(@NotNull UIContext uiContext) {
			this.uiContext = uiContext;
			return this;
		}

		/** Whether the user can choose to keep the elements sorted alphabetically for good. */
		public Builder<E> setAlwaysAlphabeticallySortingAvailable(boolean available) {
			this.alwaysAlphabeticallySortingAvailable = available;
			return this;
		}

		/** Whether permanent alphabetical order is chosen at first. */
		public Builder<E> setAlwaysAlphabeticallySortingActive(boolean active) {
			this.alwaysAlphabeticallySortingActive = active;
			return this;
		}

		/** Whether permanent alphabetical order is chosen at first, and the order it means. */
		public Builder<E> setAlwaysAlphabeticallySortingActive(boolean active, @Nullable Comparator<? super E> comparator) {
			this.alwaysAlphabeticallySortingActive = active;
			this.comparator = comparator;
			return this;
		}

		/** The elements to order; they must be of the builder's element type. */
		@SuppressWarnings("unchecked")
		public Builder<E> setElements(@NotNull List<?> elements) {
			this.elements = (List<? extends E>) elements;
			return this;
		}

		public Builder<E> setTitle(@NotNull Data<?> title) {
			this.title = title;
			return this;
		}

		/** Makes the dialog; subclasses make their own kind. */
		@NotNull
		protected SortingDialogCreator<E> createDialog() {
			return new SortingDialogCreator<>(uiContext, alwaysAlphabeticallySortingAvailable);
		}

		/** Shows the dialog; returns when it is closed. */
		@NotNull
		public ResultMap<String> show() {
			if (uiContext == null) {
				throw new IllegalStateException("no UI context set");
			}
			SortingDialogCreator<E> dialog = createDialog();
			dialog.elements.addAll(elements);
			dialog.title = title;
			if (comparator != null) {
				dialog.comparator = comparator;
			}
			dialog.alwaysAlphabeticallyBox.setSelected(alwaysAlphabeticallySortingActive);
			return dialog.show();
		}
	}
}
