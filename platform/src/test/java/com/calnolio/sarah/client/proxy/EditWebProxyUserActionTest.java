/*
 * Tests the web proxy action against a real display. The dialog is opened, an address with an
 * out-of-range port is typed, OK is pressed, and the error label is checked against its preferred
 * width. Two one-shot timers, started before doExecute, drive the dialog on the event thread while
 * it is up. The first types and clicks OK; the second, half a second later, records the message
 * labels and closes the dialog.
 */
package com.calnolio.sarah.client.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.ui.UIContext;

import ln.ui_x.XWindow;
import ln.ui_x.dialog.XOKCancelDialog;

class EditWebProxyUserActionTest {

	/** Extras › Web-Proxy, "proxy-nord:99999" and OK: the 320 px dialog grows to show its whole message. */
	@Test
	void aMessageWiderThanTheDialogShowsWhole() throws Exception {
		// Skipped rather than failed where there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		// Filled by the second timer on the event thread; the assertion reads it once
		// invokeAndWait has returned.
		List<String> shown = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			Timer ok = new Timer(500, event -> {
				JDialog dialog = showingDialog();
				find(dialog, JTextField.class).get(0).setText("proxy-nord:99999");
				((XOKCancelDialog) dialog.getRootPane().getClientProperty(XWindow.class)).getOkButton().doClick();
				// Waits half a second after OK so the message has been shown and laid out before
				// it is measured.
				Timer look = new Timer(500, later -> {
					for (JLabel label : find(dialog, JLabel.class)) {
						// Only labels starting with "Der Port" are recorded, each tagged whole or
						// cut by comparing its width with its preferred width.
						if (label.getText().startsWith("Der Port")) {
							shown.add(label.getText() + (label.getWidth() >= label.getPreferredSize().width ? " whole" : " cut"));
						}
					}
					// The closing event shuts the dialog so doExecute can finish.
					dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
				});
				look.setRepeats(false);
				look.start();
			});
			ok.setRepeats(false);
			ok.start();
			// A context whose three methods all return null, so the dialog is opened without a
			// parent container or window.
			new EditWebProxyUserAction(new UIContext() {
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
			}).doExecute(null);
		});
		// Exactly one such label, and it is shown whole.
		assertEquals(List.of("Der Port muss zwischen 1 und 65535 liegen. whole"), shown);
	}

	/**
	 * Returns the first showing JDialog among all windows; it throws if none is showing.
	 */
	private static JDialog showingDialog() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return (JDialog) window;
			}
		}
		throw new IllegalStateException("no dialog shown");
	}

	/**
	 * Recursive search; it does not look inside a component that already matches the type.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
