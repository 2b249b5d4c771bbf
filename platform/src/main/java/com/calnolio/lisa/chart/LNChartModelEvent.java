package com.calnolio.lisa.chart;

/**
 * A change of a chart model. Event types: 1 data, 2 values, 3 settings (type, legend,
 * perspective), 4 activated, 5 deactivated, 6 roll-over or highlight, 7 chart closed.
 */
public class LNChartModelEvent {

	public static final byte DATA_CHANGED = 1;
	public static final byte VALUES_CHANGED = 2;
	public static final byte SETTINGS_CHANGED = 3;
	public static final byte ACTIVATED = 4;
	public static final byte DEACTIVATED = 5;
	public static final byte HIGHLIGHT_CHANGED = 6;
	public static final byte CLOSED = 7;

	private final byte eventType;

	public LNChartModelEvent(byte eventType) {
		this.eventType = eventType;
	}

	public byte getEventType() {
		return eventType;
	}

	@Override
	public String toString() {
		return "LNChartModelEvent[" + eventType + "]";
	}
}
