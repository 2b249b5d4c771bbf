package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.chart.AbstractLNChartModel;
import com.calnolio.lisa.chart.LNChartModelEvent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.util.PercentageNumber;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.MonthOfYear;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the ChartModel for the seasonality assistant
 */
public class SeasonalAssistentChartModel extends AbstractLNChartModel {
	/**
	 * Values are shares that sum to 1, and the chart works in percent, so a share of 0.25 is shown
	 * and edited as 25.
	 */
	public static final int MULTIPLIER = 100;
	private SeasonalAssistentModel model;
	private boolean valid;
    private double[] values;
	private int rollOverColumn = -1;
	private int rollOverRow = -1;
	private boolean usePerspective;
	private boolean showLegend;
	
	/**
	 * listens for changes of the model's values or periodicity,
	 * reloads the values and notifies the ChartModelListeners
	 */
	private PropertyChangeListener listener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName() == "values" || evt.getPropertyName() == "periodicity") {
				// Reload before firing, so chart listeners read the new values.
				refresh();
				fireChartModelChange(new LNChartModelEvent((byte) 1));
			} 
		}
	};
	
	public SeasonalAssistentChartModel(SeasonalAssistentModel model) {
		this.model = model;
		refresh();
	}
	 
	public int getRowCount() {return values.length;}
	/**
	 * Only layer 0 has data, with one column.
	 */
	public int getColumnCount(byte chartLayer) {return  chartLayer == 0 ?  1 : 0;}

	public Object getValueAt(int row, int col, byte layer) {
		return values[row] * MULTIPLIER;
	}
	 
	public String getTextAt(int row, int col, byte layer){
		// formats the value as a percentage
		PercentageNumber num = new PercentageNumber(values[row], 4, true);
		return num.toString();
	}
	
	/**
	 * returns: short month names starting at the first month of the
	 * calendar year (e.g. Jan, Feb, ... or Apr, May, ..., Mar) for periodicity type 6,
	 * otherwise 1,2,3,...
	 */
	public String getTextForRow(int row) {
		
		String columnCaption = "";
		if (model.getPeriodicity().getType() == 6) {
			// Wraps past December: with a first month of 4, row 9 gives 13, which becomes 1
			// (January).
			int month = model.getPeriodicity().getDeviantYear().getFirstMonthOfCalenderYear() + row;
			if (month > 12) 
				month -= 12;
			
			columnCaption = MonthOfYear.valueOf(month).format(UILocaleManager.getTranslationService().getDataFormatContext().with(MonthOfYear.SHORT_NAME)).stringValue();
		} else {
			columnCaption += row +1;
		}
		
		return columnCaption;
	}
	
	public String getTextForColumn(int col, byte layer) {
		return null;
	}
	 
	/**
	 * defines the texts for the keys
	 * key=KEY_yLeft: caption of the percentage distribution
	 * key=KEY_error is used when the model is invalid
	 */
	@NotNull
	public Data getTextForKey(String key) {
		if (key.equals("KEY_yLeft"))
			return UIText.DE("Prozentuale Verteilung");
		
		if (key.equals("KEY_error"))
			return UIText.DE("Das Datenmodel ist ungültig!");
		return Text.NIL;
	}

  public byte getChartType() {
    return 1;
  }
	 
	/**
	 * true if the number of values matches the month count of the periodicity
	 */
	public boolean isValid() {
		return valid;
	}
	 
	public void activate() {
		// Must be paired with deactivate so the listener is not left registered on the model.
		model.addPropertyChangeListener(listener);
		fireChartModelChange(new LNChartModelEvent((byte) 4));
	}
	 
	public void deactivate() {
		model.removePropertyChangeListener(listener);
		fireChartModelChange(new LNChartModelEvent((byte) 5));
	}

	/**
	 * is notifying the ChartModelListeners
	 */
	public void setShowLegend(boolean showLegend) {
		if (showLegend != this.showLegend) {
			this.showLegend = showLegend;
			fireChartModelChange(new LNChartModelEvent((byte) 6));
		}
	}

	/**
	 * is notifying the ChartModelListeners
	 */
	public void setUsePerspective(boolean usePerspective) {
		if (this.usePerspective != usePerspective) {
			this.usePerspective = usePerspective;
			fireChartModelChange(new LNChartModelEvent((byte) 6));
		}
	}
	public boolean isUsePerspective() {
		return usePerspective;
	}	
	 
	public boolean isShowLegend() {
		return false;
	}
	public boolean isShowTooltip() {
		return true;
	}

	public boolean isRollOver(int row, int col, byte layer) {
		return row == this.rollOverRow && col == this.rollOverColumn;
	}

	public Color getRollOverColor() {
		return Color.ORANGE;
	}
	 
	/**
	 * is notifying the ChartModelListeners
	 */
	public void setRollOver(int row, int col, byte layer) {
		if (row != this.rollOverRow || col != this.rollOverColumn) {
			this.rollOverRow = row;
			this.rollOverColumn = col;
			fireChartModelChange(new LNChartModelEvent((byte) 2));
		}
	}

	/**
	 * is notifying the ChartModelListeners
	 */
	public void clearRollOver() {
		// -1/-1 means no roll-over; returning early avoids firing an event when nothing changes.
		if (this.rollOverColumn == -1 && this.rollOverRow == -1)
			return;
		
		this.rollOverColumn = -1;
		this.rollOverRow = -1;
		fireChartModelChange(new LNChartModelEvent((byte) 2));
	}

	/**
	 * sets the value and redistributes the remaining share over the other values
	 */
	public void setValueAt(int row, int col, double value, byte layer) {
		// The incoming value is in percent.
		redistribute(row, value / MULTIPLIER);
		fireChartModelChange(new LNChartModelEvent((byte) 2));
	}

	public boolean isEditable() {
		return true;
	}

	public boolean isColumnEditable(int col, int row, byte Layer) {
		return true;
	}
	
	public double[] getValues(){
		return values;
	}

	/**
	 * reloads the values from the model
	 * checks their validity
	 */
	private void refresh() {
		// Valid only with one value per month of the periodicity; rows are still served when
		// invalid.
		values = model.getColumnValues();
		
		valid = (model.getPeriodicity().getMonthCount() == model
				.getColumnValues().length);
	}
	
	// the last value receives whatever remains up to 1
	private void redistribute(int currentIndex, double newValue) {
		// If the shares summed to 1, every other value before the last is scaled by
		// (1-new)/(1-old). For [0.5, 0.25, 0.25] with index 0 set to 0.2, the factor is 1.6,
		// giving [0.2, 0.4, 0.4]. If the edited value was exactly 1, the others were 0 and each
		// gets (1-new)/(n-1) instead. With a single value both loops do nothing and it is reset to
		// 1.
		double remainder = 1;
		double sumAll = (1 - newValue) / ( values.length - 1);
		double delta = newValue - values[currentIndex];
		if (values[currentIndex] != 1) {
			for (int i = 0; i < values.length - 1; i++) {
				if (i != currentIndex) {
					values[i] -= (delta * values[i] / (1 - values[currentIndex]));
					remainder -= values[i];
				} else {
					remainder -= newValue;
				}
			}
		} else {
			for (int i = 0; i < values.length - 1; i++) {
				if (i != currentIndex) {
					values[i] = sumAll;
					remainder -= sumAll;
				} else {
					remainder -= newValue;
				}
			}
		}
		
		// When the edited value is the last one, the next line overwrites it with the remainder,
		// which equals newValue when the sum was 1.
		values[currentIndex] = newValue;
		values[values.length - 1] = remainder;
	}

}
