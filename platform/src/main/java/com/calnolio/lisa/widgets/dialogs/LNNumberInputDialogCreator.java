package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that asks for one number within bounds. OK is accepted only when the field holds a valid number.
 */
public final class LNNumberInputDialogCreator {

	/** The outcome: cancelled, or the number entered. */
	public static final class FormattedNumberResult extends DialogResult {

		private final FormattedNumber number;

		FormattedNumberResult(boolean canceled, @Nullable FormattedNumber number) {
			super(canceled);
			this.number = number;
		}

		/** The number entered; null when the dialog was cancelled. */
		@Nullable
		public FormattedNumber getNumber() {
			return number;
		}
	}

	private LNNumberInputDialogCreator() {
	}

	/**
	 * @param owner the window or container the dialog belongs to; the context's window when it is none
	 * @param label the text in front of the field
	 * @param width the width of the field
	 */
	@NotNull
	public static FormattedNumberResult showDialog(@Nullable Object owner, @NotNull UIContext context, @Nullable Data<?> title,
			@Nullable Data<?> label, @NotNull FormattedNumber initialValue, double minValue, double maxValue, int width) {
		return showDialog(owner, context, title, label, null, initialValue, minValue, maxValue, width);
	}

	/**
	 * @param message a text above the field, or null for none
	 */
	@NotNull
	public static FormattedNumberResult showDialog(@Nullable Object owner, @NotNull UIContext context, @Nullable Data<?> title,
			@Nullable Data<?> label, @Nullable Data<?> message, @NotNull FormattedNumber initialValue, double minValue, double maxValue,
			int width) {
		JLabel errorLabel = new JLabel(" ");
		Data<?> rangeMessage = UIText.DE("Bitte geben Sie eine Zahl zwischen " + format(minValue) + " und " + format(maxValue) + " ein.");
		// a number refused as the edit ends (Enter, or the focus moving to OK, which shows the value before) is told at
		// once, and OK keeps the dialog open until the user types again or clicks OK once more
		boolean[] refused = new boolean[1];
		FormattedNumberField field = new FormattedNumberField(width, initialValue, minValue, maxValue) {
			@Override
			public void commitEdit() throws java.text.ParseException {
				try {
					super.commitEdit();
				} catch (java.text.ParseException e) {
					refused[0] = true;
					errorLabel.setText(DisplayDataFormatContextManager.toDisplayString(rangeMessage));
					throw e;
				}
			}

			/** The value shown anew as the field gains the focus stays selected, so a number typed replaces it (not "53" for 3 typed over 5). */
			@Override
			protected void processFocusEvent(java.awt.event.FocusEvent e) {
				super.processFocusEvent(e);
				if (e.getID() == java.awt.event.FocusEvent.FOCUS_GAINED && !e.isTemporary()) {
					selectAll();
				}
			}
		};
		field.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyTyped(java.awt.event.KeyEvent e) {
				refused[0] = false;
			}
		});
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		if (message != null) {
			content.add(new JLabel("<html>" + escape(DisplayDataFormatContextManager.toDisplayString(message)) + "</html>"), BorderLayout.NORTH);
		}
		if (label != null) {
			content.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(label)), BorderLayout.WEST);
		}
		JPanel fieldPanel = new JPanel(new BorderLayout());
		fieldPanel.add(field, BorderLayout.WEST);
		content.add(fieldPanel, BorderLayout.CENTER);
		errorLabel.setForeground(new Color(0xB0, 0x20, 0x20));
		content.add(errorLabel, BorderLayout.SOUTH);

		OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(context);
		if (owner instanceof XWindow) {
			builder.owner((XWindow) owner);
		}
		XOKCancelDialog dialog = builder.title(title == null ? Text.NIL : title).content(content).focusedComponentOnShow(field)
				.onCommit(close -> {
					if (refused[0]) {
						refused[0] = false;
						return;
					}
					try {
						field.commitEdit();
					} catch (java.text.ParseException e) {
						return;
					}
					if (field.getFormattedNumber() == null) {
						errorLabel.setText(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Bitte geben Sie eine Zahl ein.")));
						return;
					}
					close.run();
				}).create();
		// Enter on a typed number ends its edit in the field, which keeps the key from the default button: it presses OK too
		field.addActionListener(e -> dialog.commit());
		field.selectAll();
		dialog.show();
		return new FormattedNumberResult(dialog.isCanceled(), dialog.isCanceled() ? null : field.getFormattedNumber());
	}

	private static String format(double value) {
		return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}
}
