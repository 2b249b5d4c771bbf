package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that asks for one month out of a range.
 */
public final class MonthInputDialogCreator {

	/** The outcome: cancelled, or the month chosen. */
	public static final class Result extends DialogResult {

		private final Object selectedItem;

		Result(boolean canceled, @Nullable Object selectedItem) {
			super(canceled);
			this.selectedItem = selectedItem;
		}

		/** The month chosen; null when the dialog was cancelled. */
		@Nullable
		public Object getSelectedItem() {
			return selectedItem;
		}
	}

	private MonthInputDialogCreator() {
	}

	/**
	 * @param owner   the window or container the dialog belongs to
	 * @param range   the months offered
	 * @param marked  the month selected at first; the first month of the range when it is outside
	 */
	@NotNull
	public static Result showDialog(@Nullable Object owner, @NotNull UIContext context, @Nullable Data<?> title, @Nullable Data<?> message,
			@NotNull MonthRange range, @Nullable Month marked) {
		JComboBox<Month> comboBox = new JComboBox<>(range.toArray());
		comboBox.setMaximumRowCount(12);
		comboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value instanceof Month ? ((Month) value).getName() : value, index, isSelected,
						cellHasFocus);
			}
		});
		if (marked != null && range.contains(marked)) {
			comboBox.setSelectedItem(marked);
		}
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		if (message != null) {
			content.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(message)), BorderLayout.NORTH);
		}
		content.add(comboBox, BorderLayout.CENTER);
		OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(context);
		if (owner instanceof XWindow) {
			builder.owner((XWindow) owner);
		}
		XOKCancelDialog dialog = builder.title(title == null ? Text.NIL : title).content(content).focusedComponentOnShow(comboBox).create();
		dialog.show();
		return new Result(dialog.isCanceled(), dialog.isCanceled() ? null : comboBox.getSelectedItem());
	}
}
