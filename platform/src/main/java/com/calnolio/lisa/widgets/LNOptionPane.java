package com.calnolio.lisa.widgets;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.ui.UIContext;

import java.awt.Component;

import javax.swing.JOptionPane;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.optionpane.Answer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Message boxes and questions with data values for title and message. The parent may be a component, a window
 * ({@link XWindow}), a UI container or context, or null; the box is centred on the window it stands for.
 */
public final class LNOptionPane {

	private LNOptionPane() {
	}

	/** An error message under the title "Fehler". */
	public static void showErrorMessage(@Nullable Object parent, @Nullable Data<?> message) {
		showErrorMessage(parent, ln.base_data.i18n.UIText.DE("Fehler"), message);
	}

	public static void showErrorMessage(@Nullable Object parent, @Nullable Data<?> title, @Nullable Data<?> message) {
		showMessage(parent, title, message, JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarningMessage(@Nullable Object parent, @Nullable Data<?> title, @Nullable Data<?> message) {
		showMessage(parent, title, message, JOptionPane.WARNING_MESSAGE);
	}

	public static void showInformationMessage(@Nullable Object parent, @Nullable Data<?> title, @Nullable Data<?> message) {
		showMessage(parent, title, message, JOptionPane.INFORMATION_MESSAGE);
	}

	/** @return whether the user answered yes */
	public static boolean showYesNoDialog(@Nullable Object parent, @Nullable Data<?> title, @Nullable Data<?> message) {
		return JOptionPane.showConfirmDialog(toComponent(parent), text(message), text(title), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/** @return the answer; closing the box counts as cancel */
	@NotNull
	public static Answer showYesNoCancelDialog(@Nullable Object parent, @Nullable Data<?> title, @Nullable Data<?> message) {
		int answer = JOptionPane.showConfirmDialog(toComponent(parent), text(message), text(title), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		return answer == JOptionPane.YES_OPTION ? Answer.YES : answer == JOptionPane.NO_OPTION ? Answer.NO : Answer.CANCEL;
	}

	/** @return YES when the user pressed OK, else CANCEL */
	public static Answer showOKCancelDialog(@Nullable Object parent, @Nullable Data<?> title, @Nullable Data<?> message) {
		return JOptionPane.showConfirmDialog(toComponent(parent), text(message), text(title), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION ? Answer.YES : Answer.CANCEL;
	}

	/**
	 * Asks for a line of text.
	 *
	 * @return the text entered, or null when the user cancelled
	 */
	@Nullable
	public static String showInputDialog(@Nullable Object parent, @Nullable Data<?> title, @Nullable Data<?> message,
			@Nullable Data<?> initialValue) {
		Object input = JOptionPane.showInputDialog(toComponent(parent), text(message), text(title), JOptionPane.QUESTION_MESSAGE, null,
				null, text(initialValue));
		return input == null ? null : input.toString();
	}

	private static void showMessage(@Nullable Object parent, @Nullable Data<?> title, @Nullable Data<?> message, int type) {
		JOptionPane.showMessageDialog(toComponent(parent), text(message), text(title), type);
	}

	private static String text(@Nullable Data<?> data) {
		return DisplayDataFormatContextManager.toDisplayString(data);
	}

	/** The component a box for the parent is centred on; null centres it on the screen. */
	@Nullable
	static Component toComponent(@Nullable Object parent) {
		if (parent instanceof Component) {
			return (Component) parent;
		}
		if (parent instanceof XWindow) {
			return ((XWindow) parent).getWindow();
		}
		if (parent instanceof UIContainer) {
			XWindow window = ((UIContainer) parent).getXWindow();
			return window == null ? null : window.getWindow();
		}
		if (parent instanceof UIContext) {
			XWindow window = ((UIContext) parent).getXWindow();
			return window == null ? null : window.getWindow();
		}
		if (parent instanceof XComponent) {
			XWindow window = ((XComponent) parent).getXWindowOrNull();
			return window == null ? null : window.getWindow();
		}
		return null;
	}
}
