/*
 * Builds the body of a search dialog around a search engine: a text field with a search button, a
 * result list, a hit count, and check boxes for the engine's fields when there is more than one.
 * Enter or the button gathers the ticked fields and asks the engine for at most MAX_RESULTS hits
 * of the given types. The list is then replaced with those hits and the first one is selected. The
 * owning dialog reads the selection back; it can also set the search text, preselect a hit by
 * object ID or bind a double-click action.
 */
package com.calnolio.lisa.widgets.selectionsearch;


import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The content of a search dialog: a search text, the fields to look in and the list of hits.
 * Pressing Enter or the search button searches; a double click on a hit runs the default action.
 */
final class AbstractSearchDialogContent<R extends DefaultSearchResult> {

	/** The most hits shown. */
	static final int MAX_RESULTS = 500;

	@NotNull
	private final SearchEngine<R> engine;
	@Nullable
	private final List<Data> types;
	@NotNull
	private final List<FieldContainer> fields;
	private final JTextField searchField = new JTextField(30);
	private final DefaultListModel<R> resultModel = new DefaultListModel<>();
	private final JList<R> resultList = new JList<>(resultModel);
	private final JLabel countLabel = new JLabel(" ");
	private final JPanel panel = new JPanel(new BorderLayout(0, 6));
	@Nullable
	private Runnable doubleClickAction;

	AbstractSearchDialogContent(@NotNull SearchEngine<R> engine, @Nullable List<Data> types, boolean multiSelection) {
		this.engine = engine;
		// Copying the types keeps later changes to the caller's list out of the searches; null
		// stays null and is passed to the engine as it is.
		this.types = types == null ? null : new ArrayList<>(types);
		// The list is copied but holds the same containers the engine returned, so the check
		// boxes' setSelected calls act on those containers.
		this.fields = new ArrayList<>(engine.getAllFields());
		resultList.setSelectionMode(multiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		resultList.setCellRenderer(new ResultRenderer());
		resultList.setVisibleRowCount(14);
		resultList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The action runs only when a row is selected and an action is bound; the press of
				// the first click already selects the row under the mouse.
				if (e.getClickCount() == 2 && resultList.getSelectedIndex() >= 0 && doubleClickAction != null) {
					doubleClickAction.run();
				}
			}
		});

		JButton searchButton = new JButton(DisplayDataFormatContextManager.toDisplayString(ln.base_data.i18n.UIText.DE("Suchen")));
		searchButton.addActionListener(e -> startNewSearch());
		searchField.addActionListener(e -> startNewSearch());
		JPanel searchRow = new JPanel(new BorderLayout(6, 0));
		searchRow.add(searchField, BorderLayout.CENTER);
		searchRow.add(searchButton, BorderLayout.EAST);

		JPanel top = new JPanel(new BorderLayout(0, 4));
		top.add(searchRow, BorderLayout.NORTH);
		// With one field or none there is nothing to choose, so no row is shown and the fields
		// keep their initial selection.
		if (fields.size() > 1) {
			JPanel fieldRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
			fieldRow.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(ln.base_data.i18n.UIText.DE("Suchen in:"))));
			for (FieldContainer field : fields) {
				JCheckBox box = new JCheckBox(field.toString(), field.isSelected());
				box.addItemListener(e -> field.setSelected(box.isSelected()));
				fieldRow.add(box);
			}
			top.add(fieldRow, BorderLayout.SOUTH);
		}
		panel.add(top, BorderLayout.NORTH);
		panel.add(new JScrollPane(resultList), BorderLayout.CENTER);
		panel.add(countLabel, BorderLayout.SOUTH);
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	}

	@NotNull
	JPanel getPanel() {
		return panel;
	}

	void setDoubleClickAction(@Nullable Runnable action) {
		this.doubleClickAction = action;
	}

	@NotNull
	String getSearchString() {
		return searchField.getText();
	}

	void setSearchString(@Nullable String text) {
		searchField.setText(text == null ? "" : text);
	}

	/** Searches for the current text and shows the hits; the first hit is selected. */
	void startNewSearch() {
		// Only the fields ticked at this moment are passed; when none are ticked, the engine
		// receives an empty list.
		List<Fields> chosen = new ArrayList<>();
		for (FieldContainer field : fields) {
			if (field.isSelected()) {
				chosen.add(field.getField());
			}
		}
		// MAX_RESULTS is passed as the limit, and the list shows exactly what the engine returns.
		List<R> hits = engine.search(searchField.getText(), chosen, types, MAX_RESULTS);
		resultModel.clear();
		for (R hit : hits) {
			resultModel.addElement(hit);
		}
		countLabel.setText(hits.size() == 1 ? "1 Treffer" : hits.size() + " Treffer");
		// After a search with hits, the first one is selected, so getSelectedResult isn't null.
		// With no hits, clearing the model has already dropped the old selection.
		if (!hits.isEmpty()) {
			resultList.setSelectedIndex(0);
		}
	}

	@Nullable
	R getSelectedResult() {
		return resultList.getSelectedValue();
	}

	@NotNull
	List<R> getSelectedResults() {
		List<R> selected = resultList.getSelectedValuesList();
		// An empty list is returned in place of null, so callers can iterate without a check.
		return selected == null ? Collections.emptyList() : selected;
	}

	/** Selects the hit of the object, if it is among the hits. */
	void selectObject(long objectID) {
		// The shown hits are scanned in order, and the first with that object ID is selected and
		// scrolled into view. When none matches, the current selection stays as it is.
		for (int i = 0; i < resultModel.size(); i++) {
			if (resultModel.get(i).getObjectID() == objectID) {
				resultList.setSelectedIndex(i);
				resultList.ensureIndexIsVisible(i);
				return;
			}
		}
	}

	void clearSelection() {
		resultList.clearSelection();
	}

	/** Shows a hit with its symbol, its name and (greyed) where it lies. */
	private static final class ResultRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass call sets the colours, font and border for the selection and focus
			// state; only the text and icon are replaced below.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Values that aren't search results keep the text the superclass gave them.
			if (value instanceof DefaultSearchResult) {
				DefaultSearchResult result = (DefaultSearchResult) value;
				String name = DisplayDataFormatContextManager.toDisplayString(result.getName());
				// A NIL path adds nothing, so the text is the name alone; otherwise a name
				// "Invoice" with path "Customers" gives "Invoice  –  Customers".
				String path = result.getPath().isNIL() ? "" : DisplayDataFormatContextManager.toDisplayString(result.getPath());
				setText(path.isEmpty() ? name : name + "  –  " + path);
				setIcon(com.calnolio.lisa.widgets.LNLabel.createIcon(result.getSymbol(), null).getIcon());
			}
			return this;
		}
	}
}
