package com.calnolio.sarah.server.session;

import com.calnolio.lisa.util.status.Status;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Reports the progress of a long request to the session's progress bar. The work consists of a
 * number of top level elements; each sector of the work stands for some of them and is divided
 * into its own number of elements, so fine grained progress inside a sector moves the bar
 * proportionally.
 */
public class ScaledProgressBarStatusUpdater {

	@NotNull
	private final LNFCSession session;
	private final int totalElements;
	private final int maxValue;
	@NotNull
	private final String statusKey;

	private double finishedElements;
	private int sectorElements = 1;
	private int sectorWeight = 1;
	private int sectorProgress;
	private int lastReported = -1;

	public ScaledProgressBarStatusUpdater(@NotNull LNFCSession session, int totalElements, int maxValue, @NotNull String statusKey) {
		this.session = session;
		this.totalElements = Math.max(1, totalElements);
		this.maxValue = maxValue;
		this.statusKey = statusKey;
	}

	/**
	 * Starts a sector of the given number of elements that stands for the given number of top
	 * level elements.
	 */
	public void setCurrentScale(int elements, int weight) {
		this.sectorElements = Math.max(1, elements);
		this.sectorWeight = weight;
		this.sectorProgress = 0;
	}

	public void progressedElements(int count) {
		sectorProgress = Math.min(sectorElements, sectorProgress + count);
		report();
	}

	/**
	 * Completes the current sector, whatever its progress, and starts the next with one element.
	 */
	public void finishSector() {
		finishedElements += sectorWeight;
		sectorElements = 1;
		sectorWeight = 1;
		sectorProgress = 0;
		report();
	}

	private void report() {
		double done = finishedElements + (double) sectorProgress / sectorElements * sectorWeight;
		int value = (int) Math.min(maxValue, Math.round(done / totalElements * maxValue));
		if (value != lastReported) {
			lastReported = value;
			session.statusChanged(new Status(statusKey, Text.NIL, value, maxValue, Text.NIL));
		}
	}
}
