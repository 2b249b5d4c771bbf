package com.calnolio.lisa.chart;

import java.awt.Color;

import javax.swing.event.EventListenerList;

import com.calnolio.lisa.widgets.table.LNCellBackground;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data of a chart: categories (rows, the x axis) and series (columns) per axis, texts by key
 * ("KEY_title", "KEY_subTitle", "KEY_x", "KEY_yLeft", "KEY_error") and how it is drawn. Chart
 * types: 1 bars, 2 stacked bars, 3 lines, 6 areas, 7 pie. The defaults describe a chart that
 * cannot be edited, has no roll-over and shows a legend.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractLNChartModel {

	public static final byte TYPE_BAR = 1;
	public static final byte TYPE_STACKED_BAR = 2;
	public static final byte TYPE_LINE = 3;
	public static final byte TYPE_AREA = 6;
	public static final byte TYPE_PIE = 7;

	private final EventListenerList listeners = new EventListenerList();

	/** The number of categories. */
	public abstract int getRowCount();

	/** The number of series on the axis (0 the main one). */
	public abstract int getColumnCount(byte axis);

	/** The value of category x in series y, a Number or null. */
	@Nullable
	public abstract Object getValueAt(int x, int y, byte axis);

	/** The value as shown in a tooltip. */
	public abstract String getTextAt(int x, int y, byte axis);

	/** The label of category x. */
	public abstract String getTextForRow(int x);

	/** The label of series y. */
	public abstract String getTextForColumn(int y, byte axis);

	@NotNull
	public abstract Data getTextForKey(String key);

	public abstract byte getChartType();

	/** Whether there is something to draw; if not, the text of "KEY_error" is shown. */
	public abstract boolean isValid();

	public void setChartType(byte chartType) {
		throw new IllegalStateException(getClass().getSimpleName() + " has a fixed chart type " + getChartType());
	}

	public void activate() {
	}

	public void deactivate() {
	}

	public boolean isShowLegend() {
		return true;
	}

	public boolean isUsePerspective() {
		return false;
	}

	public boolean isShowTooltip() {
		return true;
	}

	public boolean isEditable() {
		return false;
	}

	public boolean isColumnEditable(int x, int y, byte axis) {
		return false;
	}

	public void setValueAt(int x, int y, double value, byte axis) {
		throw new IllegalStateException("The chart cannot be edited");
	}

	public boolean isHighlighted(int x, int y, byte axis) {
		return false;
	}

	public Color getHightLightColor() {
		return Color.ORANGE;
	}

	public boolean isRollOver(int x, int y, byte axis) {
		return false;
	}

	public Color getRollOverColor() {
		return Color.ORANGE;
	}

	public void setRollOver(int x, int y, byte axis) {
	}

	public void clearRollOver() {
	}

	/** The background behind category x, or null for none. */
	@Nullable
	public LNCellBackground getBackground(int x) {
		return null;
	}

	/** The actions of a data point's popup, or null for none. */
	@Nullable
	public com.calnolio.lisa.useraction.UserActionList getUserActionList(int x, int y, byte axis) {
		return null;
	}

	/** Whether a vertical line separates category x from the next. */
	public boolean drawVerticalLineAfter(int x) {
		return false;
	}

	public void addChartModelListener(LNChartModelListener listener) {
		listeners.add(LNChartModelListener.class, listener);
	}

	public void removeChartModelListener(LNChartModelListener listener) {
		listeners.remove(LNChartModelListener.class, listener);
	}

	protected void fireChartModelChange(LNChartModelEvent event) {
		for (LNChartModelListener listener : listeners.getListeners(LNChartModelListener.class)) {
			listener.chartModelChanged(event);
		}
	}
}
