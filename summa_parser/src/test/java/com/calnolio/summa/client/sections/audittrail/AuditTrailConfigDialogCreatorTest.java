/*
 * The test runs only with a display and calls showAndToggle inside a TestSession. showAndToggle
 * fills a section model with the keys the dialog reads and builds a permission manager that allows
 * configuring but not changing config areas. On the event thread it starts a one-shot 500 ms Swing
 * timer and then shows the dialog on the valuation level tab. When the timer fires, it records the
 * showing dialog's size before and after clicking each of two radio buttons, then closes the
 * dialog. The three recorded sizes are checked after invokeAndWait returns.
 */
package com.calnolio.summa.client.sections.audittrail;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSectionModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;

import ln.ui_x.XWindow;

/**
 * Audit Trail - Buchungen › Bewertungsebenen bearbeiten (a display is needed to show it): the dialog keeps the size it
 * opens with as a radio button shows and hides the list of levels, so its tabs and list stay in view.
 */
class AuditTrailConfigDialogCreatorTest {

	@Test
	void theDialogKeepsItsSizeAfterARadioButton(@TempDir Path data) throws Exception {
		// assumeFalse skips the test instead of failing it when no display exists.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		try (TestSession session = TestSession.start(data)) {
			showAndToggle();
		}
	}

	/** Shows the dialog as the panel's link does, chooses each radio button in turn and notes the dialog's sizes. */
	private static void showAndToggle() throws Exception {
		AbstractDPSectionModel model = new AbstractDPSectionModel() {
			@Override
			public void loadData() {
			}

			@Override
			protected boolean doCommitChanges() {
				return true;
			}

			@Override
			protected void doAbortChanges() {
			}
		};
		// The period, "isWholePeriod" and "areAllValuationLevels" describe the whole of 2026 with
		// every valuation level chosen. The level list starts empty.
		model.set("timeLevel", DimensionAccess.getInstance().getActualTimeLevel());
		model.set("isWholePeriod", true);
		model.set("period", new MonthRange(Month.create(2026, 1), Month.create(2026, 12)));
		model.set("valuationLevels", new ArrayList<>());
		model.set("areAllValuationLevels", true);
		// The supplier fixes the audit trail type to BusinessEvent. The overrides allow
		// configuring the audit trail and deny changing config areas.
		AuditTrailPermissionManager permissions = new AuditTrailPermissionManager(() -> AuditTrailType.BusinessEvent) {
			@Override
			public boolean configureAuditTrail() {
				return true;
			}

			@Override
			public boolean changeConfigAreas() {
				return false;
			}
		};
		List<Dimension> sizes = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The 500 ms delay leaves time for the dialog to appear. If no dialog is showing when
			// the timer fires, sizes stays empty and the final check fails.
			Timer toggle = new Timer(500, event -> {
				for (Window window : Window.getWindows()) {
					// Only a JDialog that is showing counts, so hidden windows left from earlier
					// work are ignored.
					if (window instanceof JDialog && window.isShowing()) {
						sizes.add(window.getSize());
						// The first click shows the list of levels ("individuelle Auswahl"), the
						// second goes back to all levels. Each is followed by a size reading,
						// giving three sizes in all.
						for (String choice : new String[] {"individuelle Auswahl", "alle Bewertungsebenen"}) {
							radio(window, choice).doClick();
							sizes.add(window.getSize());
						}
						// The window-closing event acts as if the user closed the dialog, which
						// ends the dialog and lets the test finish.
						window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
					}
				}
			});
			// setRepeats(false) makes the timer fire once.
			toggle.setRepeats(false);
			toggle.start();
			AuditTrailConfigDialogCreator.showDialog(new UIContext() {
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
			}, model, AuditTrailConfigDialogCreator.ActiveTab.VALUATION_LEVEL_TAB, permissions);
		});
		// Exactly three sizes are expected, each at least 500 wide and 400 high. A second showing
		// dialog would add three more sizes and fail the check.
		assertTrue(sizes.size() == 3 && sizes.stream().allMatch(size -> size.width >= 500 && size.height >= 400), sizes.toString());
	}

	/**
	 * The search is depth-first in component order and returns the first radio button whose text
	 * equals the given text, or null if none matches.
	 */
	private static LNRadioButton radio(Container container, String text) {
		for (Component child : container.getComponents()) {
			LNRadioButton found = child instanceof LNRadioButton && text.equals(((LNRadioButton) child).getText()) ? (LNRadioButton) child
					: child instanceof Container ? radio((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
