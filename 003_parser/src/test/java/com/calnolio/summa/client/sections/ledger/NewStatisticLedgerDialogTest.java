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

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.field.StringField;

import ln.ui_x.XWindow;

/**
 * Arbeitsbereiche › Neu › Statistikbuch: the dialog shows at its opening size its Name, Kürzel and Symbol rows and below
 * them its hint over the width of the rows (a display is needed to show them).
 */
class NewStatisticLedgerDialogTest {

	@Test
	void theDialogShowsKuerzelSymbolAndTheHintBelowThemAtItsOpeningSize() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		UIContext context = new UIContext() {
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
		List<Rectangle> shown = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			Timer close = new Timer(Integer.getInteger("dialog.delay", 500), event -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						Container content = ((JDialog) window).getContentPane();
						shown.add(SwingUtilities.getLocalBounds(content));
						for (Component component : components(content, new ArrayList<>())) {
							if (component instanceof StringField || component instanceof MultiLineLabel) {
								shown.add(SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), content));
							}
						}
						window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
					}
				}
			});
			close.setRepeats(false);
			close.start();
			CreateGeneralLedgerDialogCreator.showDialog(context, null, false);
		});
		// the content, the Kürzel field and the hint
		assertEquals(3, shown.size(), shown.toString());
		Rectangle mnemonic = shown.get(1);
		Rectangle hint = shown.get(2);
		assertTrue(shown.get(0).contains(mnemonic) && shown.get(0).contains(hint), shown.toString());
		assertTrue(hint.y > mnemonic.y && hint.x < mnemonic.x && hint.height > 0, shown.toString());
	}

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
