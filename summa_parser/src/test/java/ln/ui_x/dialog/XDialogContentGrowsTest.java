package ln.ui_x.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.field.StringField;

/**
 * A report dialog (e.g. Hilfethemen in Arbeit, a display needed to show it): Bericht erzeugen fills the report and
 * shows it in place of its button, in the same cell, and the dialog, sized before, grows to show the report whole.
 */
class XDialogContentGrowsTest {

	@Test
	void theReportShownInPlaceOfItsButtonIsShownWhole() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		JPanel report = new JPanel();
		report.setPreferredSize(new Dimension(100, 50));
		report.setVisible(false);
		JButton generate = new JButton("Bericht erzeugen");
		FormPanel result = new FormPanel(true);
		result.add(0, 0, report, FormPanel.BOTH_FILL);
		result.add(0, 0, generate, FormPanel.BOTH_FILL);
		XOKCancelDialog[] dialog = new XOKCancelDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new OKCancelDialogBuilder(null).content(result).notModal().create();
			dialog[0].show();
			// the report generated fills the viewer, which is then shown in place of the button
			report.setPreferredSize(new Dimension(600, 400));
			generate.setVisible(false);
			report.setVisible(true);
		});
		try {
			for (int wait = 0; wait < 50 && !report.getVisibleRect().getSize().equals(report.getPreferredSize()); wait++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> { });
			}
			assertEquals(new Dimension(600, 400), report.getVisibleRect().getSize());
		} finally {
			SwingUtilities.invokeAndWait(() -> dialog[0].getWindow().dispose());
		}
	}

	/**
	 * Hilfethemen in Arbeit: the report's viewer, filled while hidden, knows its whole height only once it was laid
	 * out in the dialog (as a text wraps at its width, and then lays the dialog out again); the dialog keeps growing until the report shows whole.
	 */
	@Test
	void aReportWhoseHeightSettlesOnlyOnceLaidOutIsShownWhole() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		JPanel report = new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(100, getWidth() > 0 ? 300 : 150);
			}

			@Override
			public void setBounds(int x, int y, int width, int height) {
				boolean wrapped = getWidth() == 0 && width > 0;
				super.setBounds(x, y, width, height);
				if (wrapped) {
					SwingUtilities.invokeLater(this::revalidate);
				}
			}
		};
		report.setVisible(false);
		JButton generate = new JButton("Bericht erzeugen");
		FormPanel result = new FormPanel(true);
		result.add(0, 0, report, FormPanel.BOTH_FILL);
		result.add(0, 0, generate, FormPanel.BOTH_FILL);
		XOKCancelDialog[] dialog = new XOKCancelDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new OKCancelDialogBuilder(null).content(result).notModal().create();
			dialog[0].show();
		});
		try {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				generate.setVisible(false);
				report.setVisible(true);
			});
			for (int wait = 0; wait < 50 && report.getVisibleRect().height < 300; wait++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> { });
			}
			assertEquals(300, report.getVisibleRect().height);
		} finally {
			SwingUtilities.invokeAndWait(() -> dialog[0].getWindow().dispose());
		}
	}

	@Test
	void aLongTextTypedIntoAFieldDoesNotWidenTheDialogWhenItsFormIsLaidOutAgain() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		StringField name = new StringField();
		FormPanel form = new FormPanel(true);
		form.add(0, 0, name, FormPanel.HORIZONTAL_FILL);
		XOKCancelDialog[] dialog = new XOKCancelDialog[1];
		Dimension[] size = new Dimension[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new OKCancelDialogBuilder(null).content(form).notModal().create();
			dialog[0].show();
		});
		try {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				size[0] = dialog[0].getWindow().getSize();
				name.setText("Bewirtung Kasse ".repeat(40));
			});
			// e.g. a box ticked in the form lays it out again
			SwingUtilities.invokeAndWait(form::revalidate);
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> { });
			SwingUtilities.invokeAndWait(() -> assertEquals(size[0], dialog[0].getWindow().getSize()));
		} finally {
			SwingUtilities.invokeAndWait(() -> dialog[0].getWindow().dispose());
		}
	}

	/** A Buchung's new-element dialog: its panel sized below its content's minimum width opens at least that wide, its fields whole. */
	@Test
	void aContentSizedBelowItsMinimumOpensAtItsMinimum() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		JPanel fields = new JPanel();
		fields.setMinimumSize(new Dimension(661, 100));
		JPanel content = new JPanel(new java.awt.BorderLayout());
		content.add(fields);
		content.setPreferredSize(new Dimension(600, 200));
		XOKCancelDialog[] dialog = new XOKCancelDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new OKCancelDialogBuilder(null).content(content).notModal().create();
			dialog[0].show();
		});
		try {
			// the window's new size is laid out once the display has taken it
			int[] width = new int[1];
			for (int i = 0; i < 50 && width[0] != 661; i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> width[0] = fields.getWidth());
			}
			assertEquals(661, width[0]);
		} finally {
			SwingUtilities.invokeAndWait(() -> dialog[0].getWindow().dispose());
		}
	}

	/**
	 * The Import-Statusbericht's "Anzahl der Importe" (0 to 10, 5 preset): 3 typed and Enter give 3 (the 3 went after the 5, and
	 * Enter only ended the edit, not pressing OK).
	 */
	@Test
	void aCountTypedOverThePresetAndEnterGiveTheCount() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		com.calnolio.lisa.ui.UIContext context = (com.calnolio.lisa.ui.UIContext) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { com.calnolio.lisa.ui.UIContext.class }, (proxy, method, args) -> null);
		Object[] result = { "open" };
		SwingUtilities.invokeLater(() -> result[0] = com.calnolio.lisa.widgets.dialogs.LNNaturalNumberInputDialogCreator.showDialog(context,
				ln.base_data.i18n.UIText.DE("Anzahl der Importe"), ln.base_data.i18n.UIText.DE("Anzahl"),
				new com.calnolio.lisa.util.NaturalFormattedNumber(5L, true), 0.0, 10.0, 60));
		javax.swing.JTextField[] field = new javax.swing.JTextField[1];
		for (int wait = 0; wait < 50 && field[0] == null; wait++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				if (java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof javax.swing.JTextField) {
					field[0] = (javax.swing.JTextField) java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				}
			});
		}
		SwingUtilities.invokeAndWait(() -> {
			field[0].replaceSelection("3");
			field[0].dispatchEvent(new java.awt.event.KeyEvent(field[0], java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					java.awt.event.KeyEvent.VK_ENTER, '\n'));
		});
		try {
			for (int wait = 0; wait < 20 && "open".equals(result[0]); wait++) {
				Thread.sleep(100);
			}
			assertEquals(3, result[0] instanceof Number ? ((Number) result[0]).intValue() : result[0]);
		} finally {
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(field[0]).dispose());
		}
	}
}
