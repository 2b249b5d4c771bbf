package com.calnolio.lisa.widgets.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNCellContentFormatter;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user order the elements of several lists (e.g. the children of a node in their groups)
 * in one dialog: each list on its own, the selected elements move up, down, to the top or to the
 * bottom, and a list can be sorted alphabetically. On OK the lists given are put into the new
 * order in place; on cancel they stay as they were.
 */
public final class MultipleListSortingDialogCreator {

	private MultipleListSortingDialogCreator() {
	}

	/**
	 * @param title                   the title of the dialog
	 * @param formatter               shows the elements (text and symbol)
	 * @param alphabeticallySortedNow whether the lists are sorted alphabetically when the dialog opens
	 * @param listTitles              a title above each list; null (or too few) for none
	 * @param lists                   the lists to order; changed in place on OK
	 * @return whether the dialog was cancelled
	 */
	@NotNull
	@SafeVarargs
	public static DialogResult showDialog(@NotNull UIContext context, @Nullable Data<?> title, @NotNull LNCellContentFormatter formatter,
			boolean alphabeticallySortedNow, @Nullable List<? extends Data<?>> listTitles, @NotNull List<Object>... lists) {
		List<DefaultListModel<Object>> models = new ArrayList<>();
		JPanel listsPanel = new JPanel(new GridLayout(0, 1, 0, 8));
		for (int i = 0; i < lists.length; i++) {
			DefaultListModel<Object> model = new DefaultListModel<>();
			List<Object> list = lists[i] == null ? new ArrayList<>() : lists[i];
			for (Object element : list) {
				model.addElement(element);
			}
			if (alphabeticallySortedNow) {
				sortAlphabetically(model, formatter);
			}
			models.add(model);
			Data<?> listTitle = listTitles != null && i < listTitles.size() ? listTitles.get(i) : null;
			listsPanel.add(createListPanel(model, formatter, listTitle));
		}
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(lists.length > 2 ? new JScrollPane(listsPanel) : listsPanel, BorderLayout.CENTER);
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(context).title(title == null ? Text.NIL : title).content(content).create();
		dialog.show();
		if (dialog.isCanceled()) {
			return new DialogResult(true);
		}
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == null) {
				continue;
			}
			lists[i].clear();
			DefaultListModel<Object> model = models.get(i);
			for (int j = 0; j < model.getSize(); j++) {
				lists[i].add(model.getElementAt(j));
			}
		}
		return new DialogResult(false);
	}

	@NotNull
	private static JPanel createListPanel(@NotNull DefaultListModel<Object> model, @NotNull LNCellContentFormatter formatter,
			@Nullable Data<?> listTitle) {
		JList<Object> list = new JList<>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(jList, formatter.toString(value), index, isSelected, cellHasFocus);
				setIcon(IconService.get().createIcon(formatter.getSymbol(value)));
				return this;
			}
		});
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(320, 200));

		JButton top = new JButton("Ganz nach oben");
		JButton up = new JButton("Nach oben");
		JButton down = new JButton("Nach unten");
		JButton bottom = new JButton("Ganz nach unten");
		JButton alphabetically = new JButton("Alphabetisch sortieren");
		top.addActionListener(e -> move(list, model, Integer.MIN_VALUE));
		up.addActionListener(e -> move(list, model, -1));
		down.addActionListener(e -> move(list, model, 1));
		bottom.addActionListener(e -> move(list, model, Integer.MAX_VALUE));
		alphabetically.addActionListener(e -> {
			sortAlphabetically(model, formatter);
			list.clearSelection();
		});
		JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
		for (JButton button : new JButton[] { top, up, down, bottom, alphabetically }) {
			buttons.add(button);
		}
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);

		JPanel panel = new JPanel(new BorderLayout(8, 4));
		if (listTitle != null && !listTitle.isNIL()) {
			panel.setBorder(BorderFactory.createTitledBorder(DisplayDataFormatContextManager.toDisplayString(listTitle)));
		}
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(east, BorderLayout.EAST);
		return panel;
	}

	/** Moves the selected block by the steps; MIN_VALUE and MAX_VALUE move it to the top and bottom. */
	private static void move(@NotNull JList<Object> list, @NotNull DefaultListModel<Object> model, int steps) {
		int first = list.getMinSelectionIndex();
		int last = list.getMaxSelectionIndex();
		if (first < 0) {
			return;
		}
		int count = last - first + 1;
		int target;
		if (steps == Integer.MIN_VALUE) {
			target = 0;
		} else if (steps == Integer.MAX_VALUE) {
			target = model.getSize() - count;
		} else {
			target = Math.max(0, Math.min(model.getSize() - count, first + steps));
		}
		if (target == first) {
			return;
		}
		List<Object> block = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			block.add(model.remove(first));
		}
		for (int i = 0; i < count; i++) {
			model.add(target + i, block.get(i));
		}
		list.setSelectionInterval(target, target + count - 1);
		list.ensureIndexIsVisible(target);
	}

	private static void sortAlphabetically(@NotNull DefaultListModel<Object> model, @NotNull LNCellContentFormatter formatter) {
		List<Object> elements = new ArrayList<>();
		for (int i = 0; i < model.getSize(); i++) {
			elements.add(model.getElementAt(i));
		}
		elements.sort(Comparator.comparing(element -> String.valueOf(formatter.toString(element)), String.CASE_INSENSITIVE_ORDER));
		model.clear();
		for (Object element : elements) {
			model.addElement(element);
		}
	}
}
