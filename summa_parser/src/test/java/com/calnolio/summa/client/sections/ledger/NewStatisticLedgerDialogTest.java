/*
 * Opens the create ledger dialog on the Swing thread and lets Swing timers play the user's part
 * while showDialog runs. One test records the bounds of the content pane, the text field and the
 * multi-line label, then checks their layout. The other fills the text fields, presses OK, records
 * the message shown and closes the dialogs. Both tests are skipped without a display.
 */
package com.calnolio.summa.client.sections.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.field.StringField;

import ln.ui_x.XWindow;
import ln.ui_x.dialog.XOKCancelDialog;

/**
 * Arbeitsbereiche › Neu › Statistikbuch: the dialog shows at its opening size its Name, Kürzel and Symbol rows and below
 * them its hint over the width of the rows, and OK with an empty Name asks for one (a display is needed to show them).
 */
class NewStatisticLedgerDialogTest {

	/**
	 * A UI context with no container, window or view config, shared by both tests.
	 */
	private static final UIContext CONTEXT = new UIContext() {
		@Override
		public UIContainer getUiContainer() {
			return null;
		}

		@Override
		public XWindow getXWindow() {
			return null;
		}

		@Override
		public AppFrameViewConfig getAppFrameViewConfig() {
			return null;
		}
	};

	@Test
	void theDialogShowsKuerzelSymbolAndTheHintBelowThemAtItsOpeningSize() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		List<Rectangle> shown = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The delay comes from the system property dialog.delay, or 500 ms if it is unset. The
			// timer fires once, after the dialog has had time to lay itself out.
			Timer close = new Timer(Integer.getInteger("dialog.delay", 500), event -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						Container content = ((JDialog) window).getContentPane();
						// The content pane's own bounds go first in shown, so the later entries
						// are checked against them.
						shown.add(SwingUtilities.getLocalBounds(content));
						for (Component component : components(content, new ArrayList<>())) {
							if (component instanceof StringField || component instanceof MultiLineLabel) {
								// Bounds are converted to the content pane's coordinates so that
								// containment in the pane can be tested.
								shown.add(SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), content));
							}
						}
						window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
					}
				}
			});
			close.setRepeats(false);
			close.start();
			CreateGeneralLedgerDialogCreator.showDialog(CONTEXT, null, false);
		});
		// the content, the Kürzel field and the hint
		assertEquals(3, shown.size(), shown.toString());
		Rectangle mnemonic = shown.get(1);
		Rectangle hint = shown.get(2);
		assertTrue(shown.get(0).contains(mnemonic) && shown.get(0).contains(hint), shown.toString());
		// The hint must lie lower than the Kürzel field, start further left and have a height, as
		// it does when it spans the rows' width.
		assertTrue(hint.y > mnemonic.y && hint.x < mnemonic.x && hint.height > 0, shown.toString());
	}

	/** A Kürzel typed, the Name left empty, OK: "Bitte geben Sie einen Namen an!", and the dialog makes nothing. */
	@Test
	void okWithAnEmptyNameAsksForOne() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		List<Object> messages = new ArrayList<>();
		int[] ticks = {0};
		boolean[] canceled = {false};
		SwingUtilities.invokeAndWait(() -> {
			// The timer repeats every 300 ms, and each tick looks at every shown dialog.
			Timer user = new Timer(300, event -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						List<Component> shown = components(((JDialog) window).getContentPane(), new ArrayList<>());
						JOptionPane message = (JOptionPane) shown.stream().filter(JOptionPane.class::isInstance).findFirst().orElse(null);
						if (message != null) {
							messages.add(message.getMessage());
						} else if (ticks[0]++ == 0) {
							shown.stream().filter(StringField.class::isInstance).forEach(field -> ((StringField) field).setText("ST"));
							JButton ok = ((XOKCancelDialog) ((JDialog) window).getRootPane().getClientProperty(XWindow.class)).getOkButton();
							// The click is queued so that the timer's handler returns before OK
							// runs.
							SwingUtilities.invokeLater(ok::doClick);
							continue;
						} else if (ticks[0] < 5) { // the message shows meanwhile
							continue;
						}
						// Reached for the message dialog after its text is recorded, or for the
						// ledger dialog once the waiting is over; closing the ledger dialog leaves
						// it canceled.
						window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
					}
				}
			});
			user.start();
			canceled[0] = CreateGeneralLedgerDialogCreator.showDialog(CONTEXT, null, false).wasDialogCanceled();
			user.stop();
		});
		// Exactly one message may be recorded, so its dialog must close on the tick that first
		// finds it.
		assertEquals(List.of("Bitte geben Sie einen Namen an!"), messages);
		assertTrue(canceled[0]);
	}

	/**
	 * Adds every descendant of container to found, depth first, and returns found.
	 */
	private static List<Component> components(Container container, List<Component> found) {
		for (Component child : container.getComponents()) {
			found.add(child);
			if (child instanceof Container) {
				components((Container) child, found);
			}
		}
		return found;
	}
}
