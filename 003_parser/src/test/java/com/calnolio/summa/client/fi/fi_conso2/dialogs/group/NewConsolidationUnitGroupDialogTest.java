package com.calnolio.summa.client.fi.fi_conso2.dialogs.group;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;

import ln.ui_x.XWindow;

/**
 * Neu › Konsolidierungseinheitengruppe: the "Element anlegen" dialog, whose fields are built as it is shown, opens at
 * least as large as they ask (a display is needed to show it).
 */
class NewConsolidationUnitGroupDialogTest {

	@Test
	void theDialogOpensShowingItsFields() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		Dimension[] shown = new Dimension[2];
		SwingUtilities.invokeAndWait(() -> {
			Timer close = new Timer(500, event -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						shown[0] = window.getSize();
						shown[1] = window.getPreferredSize();
						window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
					}
				}
			});
			close.setRepeats(false);
			close.start();
			NewConsolidationUnitGroupDialogCreator.showDialog(new UIContext() {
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
			}, null);
		});
		assertTrue(shown[0].width >= shown[1].width && shown[0].height >= shown[1].height && shown[0].height > 100,
				shown[0] + " for " + shown[1]);
	}
}
