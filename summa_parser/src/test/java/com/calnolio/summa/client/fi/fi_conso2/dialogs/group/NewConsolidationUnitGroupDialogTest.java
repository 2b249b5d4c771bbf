package com.calnolio.summa.client.fi.fi_conso2.dialogs.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.accountingarea.BusinessUnitDialogCreator;
import com.calnolio.summa.client.sections.journal.wizard.BusinessEventWizard;
import com.calnolio.summa.client.sections.journal.wizard.FinalConsolidationWizard;
import com.calnolio.summa.client.sections.journal.wizard.WizardChooserDialogCreator;

import ln.ui_x.XWindow;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

/**
 * Neu › Konsolidierungseinheitengruppe: the "Element anlegen" dialog, whose fields are built as it is shown, opens at
 * least as large as they ask, Kostenstellen anlegen's with its whole hint; Neu › Transaktionswährung's takes the decimal places typed when OK is clicked at once (a
 * display is needed to show them).
 */
class NewConsolidationUnitGroupDialogTest {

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
	void theDialogOpensShowingItsFields() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		Dimension[] shown = new Dimension[2];
		// where no window manager runs (as under a bare Xvfb), the X toolkit now and then gives a window that was packed
		// before it showed the size of its first pack again as it opens: a dialog laid out too small each time fails
		for (int tries = 0; tries < 3 && (shown[0] == null || shown[0].height < shown[1].height); tries++) {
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
				NewConsolidationUnitGroupDialogCreator.showDialog(CONTEXT, null);
			});
		}
		assertTrue(shown[0].width >= shown[1].width && shown[0].height >= shown[1].height && shown[0].height > 100,
				shown[0] + " for " + shown[1]);
	}

	/**
	 * Kostenstellen anlegen shows its whole hint (a wrapping label at least 450 wide) at its opening size, on a Buchungskreis
	 * with bookings its red warning too; Assistent's choice its whole description, at least 300 wide.
	 */
	@Test
	void kostenstellenAnlegenAndTheWizardChoiceShowTheirWholeTexts() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		List<String> shown = new ArrayList<>();
		javax.swing.JFrame frame = new javax.swing.JFrame();
		XWindow owner = () -> frame;
		BusinessEventWizard wizard = new FinalConsolidationWizard();
		Runnable[] dialogs = {() -> BusinessUnitDialogCreator.showDialog(CONTEXT, false), () -> BusinessUnitDialogCreator.showDialog(CONTEXT, true),
				() -> WizardChooserDialogCreator.showDialog(() -> owner, CONTEXT, new BusinessEventWizard[] {wizard})};
		for (Runnable dialog : dialogs) {
			SwingUtilities.invokeAndWait(() -> {
				Timer close = new Timer(1500, event -> { // after the dialog's second packing, also in a loaded run
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							labels(window, shown);
							window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
						}
					}
				});
				close.setRepeats(false);
				close.start();
				dialog.run();
			});
		}
		assertEquals(List.of("450 whole", "450 whole", "450 whole", "300 whole"), shown);
	}

	/** Each shown label's minimum width (if it is as wide), and whether it is as high as its text wraps there. */
	private static void labels(Container container, List<String> shown) {
		for (Component child : container.getComponents()) {
			if (child instanceof MultiLineLabel && child.isShowing()) {
				javax.swing.text.View view = ((MultiLineLabel) child).getUI().getRootView((MultiLineLabel) child);
				view.setSize(child.getWidth(), Integer.MAX_VALUE);
				int minimum = child.isMinimumSizeSet() ? child.getMinimumSize().width : 450;
				shown.add((child.getWidth() >= minimum ? minimum : child.getWidth()) + (child.getHeight() >= view.getPreferredSpan(javax.swing.text.View.Y_AXIS) ? " whole" : " cut"));
			} else if (child instanceof Container) {
				labels((Container) child, shown);
			}
		}
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	void decimalPlacesTypedAndOkayedAtOnceAreTakenAndOnesTheFieldRefusesGoBack() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		UIController.install(new UIController(new UserViewConfig(), stored -> { }));
		String dialog = "com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions.TransactionCurrencyDialog";
		Method show = Class.forName(dialog).getMethod("showDialog", UIContext.class, String[].class, int.class);
		show.setAccessible(true);
		Enum digitsKey = Enum.valueOf((Class) Class.forName(dialog + "$TransactionCurrencyResultKey"), "DECIMAL_DIGITS");
		// OK is clicked with the typed number still in the field: no Tab took the focus from it
		FormattedNumberField[] digits = new FormattedNumberField[1];
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
			@Override
			public Component getFocusOwner() {
				return digits[0];
			}
		});
		List<Object> taken = new ArrayList<>();
		try {
			for (String typed : new String[] {"4", "11"}) {
				SwingUtilities.invokeAndWait(() -> {
					Timer ok = new Timer(500, event -> {
						for (Window window : Window.getWindows()) {
							if (window instanceof JDialog && window.isShowing()) {
								digits[0] = field(window);
								digits[0].setText(typed);
								((XOKCancelDialog) ((JDialog) window).getRootPane().getClientProperty(XWindow.class)).getOkButton().doClick();
							}
						}
					});
					ok.setRepeats(false);
					ok.start();
					try {
						ResultMap result = (ResultMap) show.invoke(null, CONTEXT, new String[] {"USD"}, 2);
						taken.add(result.wasDialogCanceled() ? "canceled" : result.get(digitsKey));
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				});
			}
		} finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
		}
		// 11 is over the field's maximum of 10: it goes back to 2
		assertEquals(List.of(4, 2), taken);
	}

	private static FormattedNumberField field(Container container) {
		return find(container, FormattedNumberField.class);
	}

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
