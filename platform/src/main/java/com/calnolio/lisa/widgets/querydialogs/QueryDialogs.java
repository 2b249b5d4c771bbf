package com.calnolio.lisa.widgets.querydialogs;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Small dialogs that ask the user for one value.
 */
public final class QueryDialogs {

	/** Turns the password typed into what the caller needs (e.g. its hash); the password itself isn't kept. */
	@FunctionalInterface
	public interface PasswordProcessor<T> {
		T process(@NotNull CharSequence password) throws ServerAccessException;
	}

	private QueryDialogs() {
	}

	/**
	 * Asks for a text; the dialog stays open while the validator returns a message that isn't NIL.
	 *
	 * @return the text entered, empty when the user cancelled
	 */
	@NotNull
	public static Optional<String> queryString(@Nullable XWindow owner, @NotNull UIContext context, @NotNull Data<?> title,
			@NotNull Data<?> message, @Nullable Data<?> initialValue, @Nullable Function<String, ? extends Data<?>> validator) {
		JTextField field = new JTextField(DisplayDataFormatContextManager.toDisplayString(initialValue), 24);
		return show(owner, context, title, message, field, validator) ? Optional.of(field.getText()) : Optional.empty();
	}

	/**
	 * Asks for a password and hands it to the processor; the characters typed are wiped afterwards.
	 *
	 * @return what the processor made of the password, empty when the user cancelled or the processor failed
	 */
	@NotNull
	public static <T> Optional<T> querySecurePassword(@Nullable XWindow owner, @NotNull UIContext context, @NotNull Data<?> title,
			@NotNull Data<?> message, @NotNull PasswordProcessor<T> processor) {
		JPasswordField field = new JPasswordField(24);
		if (!show(owner, context, title, message, field, null)) {
			return Optional.empty();
		}
		char[] password = field.getPassword();
		try {
			return Optional.ofNullable(processor.process(java.nio.CharBuffer.wrap(password)));
		} catch (ServerAccessException e) {
			LNOptionPane.showErrorMessage(field, title, UIText.DE(e.getMessage() == null ? e.toString() : e.getMessage()));
			return Optional.empty();
		} finally {
			Arrays.fill(password, '\0');
			field.setText("");
		}
	}

	private static boolean show(@Nullable XWindow owner, UIContext context, Data<?> title, Data<?> message, JTextComponent field,
			@Nullable Function<String, ? extends Data<?>> validator) {
		JLabel errorLabel = new JLabel(" ");
		errorLabel.setForeground(new Color(0xB0, 0x20, 0x20));
		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
		if (!message.isNIL()) {
			content.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(message)), BorderLayout.NORTH);
		}
		content.add(field, BorderLayout.CENTER);
		content.add(errorLabel, BorderLayout.SOUTH);
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(context).owner(owner != null ? owner : context.getXWindow()).title(title)
				.content(content).focusedComponentOnShow(field).onCommit(close -> {
					Data<?> problem = validator == null ? null : validator.apply(field.getText());
					if (problem != null && !problem.isNIL()) {
						errorLabel.setText(DisplayDataFormatContextManager.toDisplayString(problem));
						return;
					}
					close.run();
				}).create();
		dialog.show();
		return !dialog.isCanceled();
	}
}
