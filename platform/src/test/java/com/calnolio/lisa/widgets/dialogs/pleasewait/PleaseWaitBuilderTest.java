package com.calnolio.lisa.widgets.dialogs.pleasewait;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PleaseWaitBuilderTest {

	/** A job that told by its status that it has finished (its dialog closed) still shows its last status on the event thread. */
	@Test
	void aTaskThatNeedsTheEventThreadEndsAfterItsDialogWasClosed() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		PleaseWaitCloser closer = new PleaseWaitCloser();
		closer.close();
		CountDownLatch ended = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			new PleaseWaitBuilder().setCloser(closer).setTask(() -> {
				try {
					SwingUtilities.invokeAndWait(() -> { });
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).buildAndShow();
			ended.countDown();
		});
		assertTrue(ended.await(10, TimeUnit.SECONDS), "the event thread waits for the task");
	}
}
