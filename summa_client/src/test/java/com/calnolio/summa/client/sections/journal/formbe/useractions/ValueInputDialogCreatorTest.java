/*
 * Checks that the value input dialogs read a typed number in the client's display format rather
 * than the JVM's default locale, and that a minus sign is accepted while negatives are displayed
 * in brackets. Each test starts a Swing Timer before opening a dialog inside invokeAndWait. The
 * timer finds the showing JDialog, fills its first text field and clicks its first button. The
 * result is read right after showDialog returns, so the timer has to answer the dialog while it is
 * open. Readings go into a list that is compared at the end, and finally blocks restore the global
 * locale and format settings.
 */
package com.calnolio.summa.client.sections.journal.formbe.useractions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.util.FormattedNumber;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_locale.UINegativeNumberFormat;

/**
 * A Formular-Beleg's "Werte prozentual ändern" and "Werte absolut ändern" read what is typed in the client's display
 * format (German: "12,5" is twelve and a half), not in the machine's locale.
 */
class ValueInputDialogCreatorTest {

	@Test
	void twelveCommaFiveIsTwelveAndAHalfOnAnEnglishMachine() throws Exception {
		// A JDialog can't be created in a headless environment, so the test is skipped there
		// instead of failing.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		Locale machine = Locale.getDefault();
		// Under Locale.US a comma is a grouping separator, so a parse by the machine locale would
		// turn "12,5" into 125; this makes the two readings differ.
		Locale.setDefault(Locale.US);
		List<Double> read = new ArrayList<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				// The timer is scheduled before the dialog exists and fires 500 ms later, when the
				// dialog is showing.
				typeAndOk("12,5");
				// The percentage dialog is expected to deliver 12,5 as 12.5 divided by 100, that
				// is 0.125.
				read.add(ValueInputDialogCreator.showDialog(null, UIText.DE("Werte prozentual ändern"), UIText.DE("%"), null).getResult().doubleValue());
				typeAndOk("12,5");
				// The absolute dialog, opened with the extra argument 0, is expected to deliver
				// 12.5 unchanged.
				read.add(ValueInputDialogCreator.showDialog(null, UIText.DE("Werte absolut ändern"), UIText.DE("+"), null, 0).getResult().doubleValue());
			});
		} finally {
			Locale.setDefault(machine);
		}
		// Both readings are compared together, percentage first: 0.125, then 12.5.
		assertEquals(List.of(0.125, 12.5), read);
	}

	/** With negatives in brackets chosen ("(1234)"), "-5" is read as the number fields read it, as "(5,00)" is. */
	@Test
	void aMinusIsReadWhereNegativesAreShownInBrackets() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		// The display format context and the negative format are saved first so that the finally
		// block can put both back.
		DataFormatContext shown = DisplayDataFormatContextManager.getDisplayDataFormatContext();
		UINegativeNumberFormat negatives = UILocaleManager.getUINegativeNumberFormat();
		UILocaleManager.getInstance().setUINegativeNumberFormat(UINegativeNumberFormat.BRACKETED);
		List<Object> read = new ArrayList<>();
		// "-5" and OK; a refusal is noted and closed, and the dialog asking again is closed (cancelled)
		Timer answer = new Timer(500, event -> {
			for (Window window : Window.getWindows()) {
				JTextField field = window instanceof JDialog && window.isShowing() ? find(window, JTextField.class) : null;
				if (window instanceof JDialog && window.isShowing() && (field == null || read.isEmpty())) {
					if (field == null) {
						read.add("refused");
					} else {
						field.setText("-5");
					}
					find(window, JButton.class).doClick();
				} else if (field != null) {
					window.dispose();
				}
			}
		});
		try {
			answer.start();
			SwingUtilities.invokeAndWait(() -> {
				FormattedNumber value = ValueInputDialogCreator.showDialog(null, UIText.DE("Werte absolut ändern"), UIText.DE("+"), null, 0).getResult();
				// A cancelled dialog yields a null result, and null is recorded as it is.
				read.add(value == null ? null : value.doubleValue());
				// The timer is stopped on the event thread as soon as the result is in, so it
				// doesn't tick again. The finally block stops it as well, in case invokeAndWait
				// throws.
				answer.stop();
			});
		} finally {
			answer.stop();
			UILocaleManager.getInstance().setUINegativeNumberFormat(negatives);
			DisplayDataFormatContextManager.setDisplayDataFormatContext(shown);
		}
		// Only the single reading -5.0 passes; any "refused" entry or null result fails.
		assertEquals(List.of(-5.0), read);
	}

	/** Types the text into the next dialog's field and clicks its first button, OK. */
	private static void typeAndOk(String text) {
		// The timer fills every showing JDialog. find returns null where a dialog has no text
		// field or no button, and then the call on it throws inside the timer.
		Timer ok = new Timer(500, event -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					find(window, JTextField.class).setText(text);
					find(window, JButton.class).doClick();
				}
			}
		});
		// One-shot, so each typeAndOk call answers exactly one tick; the second dialog gets its
		// own timer.
		ok.setRepeats(false);
		ok.start();
	}

	/**
	 * Depth-first search in component order that returns the first component of the given type, or
	 * null when there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
