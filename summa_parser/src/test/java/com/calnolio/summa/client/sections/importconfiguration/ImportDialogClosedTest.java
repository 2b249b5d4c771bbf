/*
 * The test needs a display and installs a frame before starting an LNTD import on the event thread
 * with invokeLater. The test thread meanwhile polls up to 100 times at 50 ms, about five seconds,
 * for a showing JDialog and clicks its Schließen button on the event thread. The future holds
 * either parseDocument's result or the class of what it threw, and it must be UserAbortedException
 * within ten seconds.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.sarah.client.start.GeneralLedgerSectionTest;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;

/** An LNTD import's dialog (a display needed to show it) closed with Schließen, without Starten: the import ends as aborted by the user. */
class ImportDialogClosedTest {

	/** Read before the TestSession switches the JVM to headless (AWT keeps the first answer). */
	private static final boolean HEADLESS = GraphicsEnvironment.isHeadless();

	@Test
	void aDialogClosedWithoutStartenEndsTheImportAsAborted(@TempDir Path data) throws Exception {
		// HEADLESS was read when the class loaded, before TestSession.start runs.
		assumeFalse(HEADLESS, "the dialog needs a display");
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.installFrame();
			CompletableFuture<Object> outcome = new CompletableFuture<>();
			// invokeLater returns at once, leaving the test thread free to find and close the
			// dialog while parseDocument runs on the event thread.
			SwingUtilities.invokeLater(() -> {
				try {
					UIContainer container = UIController.getInstance().getCurrentUIContainer();
					SuSaParser parser = ParserService.get().createParserBuilder(SuSaParserMetaInfo.LUCA_NET_TRANSPORT_DOCUMENT_PARSER_META_INFO.getJavaClassName())
							.createSuSaParser();
					parser.setSuSaParserContext(new SuSaParserAssignmentTableContext());
					// A normal return completes the future with the returned value, which can
					// never equal the exception class expected below.
					outcome.complete(new ImportController(parser, null, container, container.getUIContext()).parseDocument());
				} catch (Throwable e) {
					// Catching Throwable turns any failure into its class, so the assertion below
					// reports which exception ended the import.
					outcome.complete(e.getClass());
				}
			});
			JDialog dialog = null;
			// The loop stops as soon as a dialog is found, or after 100 tries.
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(50);
				for (Window window : Window.getWindows()) {
					// The last showing JDialog in Window.getWindows() wins, and dialog keeps its
					// earlier value when a window does not match.
					dialog = window.isShowing() && window instanceof JDialog ? (JDialog) window : dialog;
				}
			}
			// The copy is effectively final, so the lambda below may use it.
			JDialog shown = dialog;
			SwingUtilities.invokeAndWait(() -> button(shown.getContentPane(), "Schließen").doClick());
			// get with a timeout throws TimeoutException if the import has not ended within ten
			// seconds.
			assertEquals(UserAbortedException.class, outcome.get(10, TimeUnit.SECONDS));
		}
	}

	/**
	 * This is a depth-first search in component order for the first JButton whose text equals the
	 * given text. It returns null if none matches.
	 */
	private static JButton button(Container container, String text) {
		for (Component child : container.getComponents()) {
			JButton button = child instanceof JButton && text.equals(((JButton) child).getText()) ? (JButton) child
					: child instanceof Container ? button((Container) child, text) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}
}
