package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks which of several objects the others are merged into, and optionally whether the others are deleted
 * afterwards.
 */
public final class MergeDialogCreator {

	/** The outcome: cancelled, or the target chosen and whether the others are to be deleted. */
	public static final class Result extends DialogResult {

		private final Object selectedItem;
		private final boolean killOther;

		Result(boolean canceled, @Nullable Object selectedItem, boolean killOther) {
			super(canceled);
			this.selectedItem = selectedItem;
			this.killOther = killOther;
		}

		/** The target chosen (one of the objects offered); null when the dialog was cancelled. */
		@SuppressWarnings("unchecked")
		@Nullable
		public <T> T getSelectedItem() {
			return (T) selectedItem;
		}

		/** Whether the other objects are to be deleted after the merge. */
		public boolean isKillOther() {
			return killOther;
		}
	}

	private MergeDialogCreator() {
	}

	/**
	 * @param items            the objects to merge
	 * @param killOtherOption  whether the option to delete the others is offered
	 * @param title            the dialog title
	 * @param killOtherText    the text of the delete option
	 * @param chooseText       the text above the list of targets
	 * @param noSelectionText  the message shown when OK is pressed without a target
	 * @param notTargetFilter  objects for which it holds are not offered as target (they are still merged); null for
	 *                         none
	 * @param killOtherLocked  whether the delete option is shown but cannot be chosen
	 */
	@NotNull
	public static Result showDialog(@NotNull UIContext context, @NotNull List<?> items, boolean killOtherOption, @Nullable Data<?> title,
			@Nullable Data<?> killOtherText, @Nullable Data<?> chooseText, @Nullable Data<?> noSelectionText,
			@Nullable Predicate<Object> notTargetFilter, boolean killOtherLocked) {
		List<Object> targets = new ArrayList<>();
		for (Object item : items) {
			if (notTargetFilter == null || !notTargetFilter.test(item)) {
				targets.add(item);
			}
		}
		JList<Object> list = new JList<>(targets.toArray());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(l, displayText(value), index, isSelected, cellHasFocus);
			}
		});
		if (targets.size() == 1) {
			list.setSelectedIndex(0);
		}
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(320, Math.min(300, Math.max(80, targets.size() * 20 + 8))));

		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JLabel(chooseText == null ? "" : DisplayDataFormatContextManager.toDisplayString(chooseText)), BorderLayout.NORTH);
		content.add(scrollPane, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		JCheckBox killOtherBox = new JCheckBox(killOtherText == null ? "" : DisplayDataFormatContextManager.toDisplayString(killOtherText));
		killOtherBox.setEnabled(!killOtherLocked);
		if (killOtherOption) {
			south.add(killOtherBox, BorderLayout.NORTH);
		}
		JLabel errorLabel = new JLabel(" ");
		errorLabel.setForeground(new Color(0xB0, 0x20, 0x20));
		south.add(errorLabel, BorderLayout.SOUTH);
		content.add(south, BorderLayout.SOUTH);

		XOKCancelDialog dialog = DialogBuilder.forOKCancel(context).title(title == null ? Text.NIL : title).content(content)
				.focusedComponentOnShow(list).onCommit(close -> {
					if (list.getSelectedValue() == null) {
						errorLabel.setText(noSelectionText == null ? " " : DisplayDataFormatContextManager.toDisplayString(noSelectionText));
						return;
					}
					close.run();
				}).create();
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				errorLabel.setText(" ");
			}
		});
		dialog.show();
		if (dialog.isCanceled()) {
			return new Result(true, null, false);
		}
		return new Result(false, list.getSelectedValue(), killOtherOption && !killOtherLocked && killOtherBox.isSelected());
	}

	private static String displayText(Object value) {
		if (value instanceof Data) {
			return DisplayDataFormatContextManager.toDisplayString((Data<?>) value);
		}
		if (value instanceof Translatable) {
			return DisplayDataFormatContextManager.toDisplayString((Translatable) value);
		}
		return String.valueOf(value);
	}
}
