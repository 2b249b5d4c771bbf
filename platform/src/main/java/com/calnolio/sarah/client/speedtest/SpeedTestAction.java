/*
 * A user action that measures the server connection: doExecute runs measure behind a please-wait
 * dialog, turns its two nanosecond sums into a mean response time and a data rate, and shows both
 * in an information dialog. measure times ten empty echoes together, then one echo of a 1 MiB
 * random block, and fails if less or more comes back.
 */
package com.calnolio.sarah.client.speedtest;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;

import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.concurrent.ThreadLocalRandom;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * Measures the connection to the server: the mean time of small round trips and the rate at which
 * a larger block travels to the server and back, and shows both.
 */
public class SpeedTestAction extends ClientUserAction {

	/**
	 * The empty echoes timed together; their sum is divided by this count for the mean response
	 * time.
	 */
	private static final int ROUND_TRIPS = 10;
	/**
	 * 1 MiB, i.e. 1,048,576 bytes, sent once to the server and echoed back.
	 */
	private static final int BLOCK_SIZE = 1024 * 1024;

	public SpeedTestAction(@Nullable UIContext uiContext) {
		super(uiContext, UIText.DE("Verbindungstest"));
	}

	@Override
	protected void doExecute(ActionEvent event) throws ServerAccessException {
		// The result holds the nanoseconds of all empty round trips first and of the block round
		// trip second.
		long[] result = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
				UIText.DE("Die Verbindung zum Server wird gemessen..."), SpeedTestAction::measure);
		// E.g. 250,000,000 ns over ten round trips gives 250,000,000 / 1,000,000 / 10 = 25.0 ms.
		double latencyMillis = result[0] / 1_000_000.0 / ROUND_TRIPS;
		// At least 1 ns, so a zero duration cannot divide by zero in the rate.
		double seconds = Math.max(result[1], 1) / 1_000_000_000.0;
		// The block travels twice, so 2 × 1,048,576 × 8 = 16,777,216 bits, i.e. about 16.78 Mbit
		// (decimal); in 0.5 s that is about 33.6 MBit/s.
		double megabitPerSecond = 2.0 * BLOCK_SIZE * 8 / 1_000_000.0 / seconds;
		DecimalFormat format = DisplayDataFormatContextManager.getDisplayDataFormatContext().getNumberFormat();
		format.setMinimumFractionDigits(1);
		format.setMaximumFractionDigits(1);
		// Without a UI context the dialog gets no parent window.
		LNOptionPane.showInformationMessage(getUIContext() == null ? null : getUIContext().getXWindow(), UIText.DE("Verbindungstest"),
				Text.safeValueOf(String.format("Antwortzeit: %s ms%nDatenrate: %s MBit/s", format.format(latencyMillis), format.format(megabitPerSecond))));
	}

	/** The nanoseconds of all small round trips and of the block's round trip. */
	private static long[] measure() throws ServerAccessException {
		// One servlet proxy is fetched for all calls, so its lookup is outside the timed spans.
		SessionServlet servlet = ServletAccess.get(SessionServlet.class);
		long start = System.nanoTime();
		for (int i = 0; i < ROUND_TRIPS; i++) {
			// An empty payload keeps the data size out of the timing, leaving mostly the round
			// trip itself.
			servlet.readEcho(new byte[0]);
		}
		long latency = System.nanoTime() - start;
		byte[] block = new byte[BLOCK_SIZE];
		ThreadLocalRandom.current().nextBytes(block);
		start = System.nanoTime();
		byte[] echoed = servlet.readEcho(block);
		long transfer = System.nanoTime() - start;
		// A block of other length would make the computed rate wrong, so the measurement fails;
		// the cause is wrapped in a ServerAccessException to fit measure's throws clause.
		if (echoed.length != block.length) {
			throw new ServerAccessException(new IllegalStateException("the server sent " + echoed.length + " of " + block.length + " bytes back"));
		}
		return new long[] { latency, transfer };
	}
}
