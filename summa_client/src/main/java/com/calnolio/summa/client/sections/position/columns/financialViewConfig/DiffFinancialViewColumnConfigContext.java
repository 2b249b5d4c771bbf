/*
 * Context for a derived column that compares two value columns as an absolute difference, a
 * percentage difference, a traffic light or a currency rate. The constructor fixes the column type
 * once from the configuration's runtime class. Headline, decimal places and highlighting are then
 * chosen by switching on that type, and the type-specific settings are read by casting the stored
 * configuration back.
 */
package com.calnolio.summa.client.sections.position.columns.financialViewConfig;

import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbsDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.CurrencyRateFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.PerDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.TrafficLightDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class DiffFinancialViewColumnConfigContext extends AbstractFinancialViewColumnConfigContext {

	private ColumnType columnType;

	/**
	 * The instanceof checks are tried in order, and the first match sets the type. A configuration
	 * matching none of the four classes is rejected at once, so every constructed instance has a
	 * non-null type.
	 */
	public DiffFinancialViewColumnConfigContext(final ClarkAppFrameViewConfig viewConfig, final AbstractFinancialViewColumnConfig financialViewColumnConfig) {
		super(viewConfig, financialViewColumnConfig);
		if (financialViewColumnConfig instanceof AbsDiffFinancialViewColumnConfig) {
			columnType = ColumnType.ABS;
		} else if (financialViewColumnConfig instanceof PerDiffFinancialViewColumnConfig) {
			columnType = ColumnType.PER;
		} else if (financialViewColumnConfig instanceof TrafficLightDiffFinancialViewColumnConfig) {
			columnType = ColumnType.TRAFIC_LIGHT;
		} else if (financialViewColumnConfig instanceof CurrencyRateFinancialViewColumnConfig) {
			columnType = ColumnType.CURRENCY_RATE;
		} else {
			throw new IllegalArgumentException("unknown config: " + financialViewColumnConfig);
		}
	}

	@Override
	@NotNull
	protected UIText doGetHeadline(final PeriodDimObject actuallyUsedPeriodDimObjectToRender) {
		// The traffic-light type gets an empty headline. The absolute, percentage and
		// currency-rate types get fixed German labels.
		switch (columnType){
			case ABS: return UIText.DE("Diff abs.");
			case PER: return UIText.DE("Diff %");
			case TRAFIC_LIGHT: return UIText.NIL;
			case CURRENCY_RATE: return UIText.DE("Kurs");
			default:
				throw new IllegalArgumentException("unknown columnType: " + getColumnType());
		}
	}

	public ColumnType getColumnType() {
		return columnType;
	}

	/**
	 * This cast requires the stored configuration to be an AbstractDiffFinancialViewColumnConfig.
	 * The same precondition applies to getCompValueColumnConfig.
	 */
	@NotNull
	public ValueFinancialViewColumnConfig getRefValueColumnConfig(){
		return ((AbstractDiffFinancialViewColumnConfig)getFinancialViewColumnConfig()).getRefValueColumnConfig();
	}

	@NotNull
	public ValueFinancialViewColumnConfig getCompValueColumnConfig(){
		return ((AbstractDiffFinancialViewColumnConfig)getFinancialViewColumnConfig()).getCompValueColumnConfig();
	}

	/**
	 * @return -1 = default Anzahl
	 */
	public byte getDecimals() {
		// Only percentage columns carry a decimals setting, so every other type returns -1.
		if (getColumnType() != ColumnType.PER) return -1;
		// NO_DECIMALS maps to 0 and TWO_DECIMALS to 2. Any other constant leaves the switch and
		// returns -1 below.
		switch (((PerDiffFinancialViewColumnConfig)getFinancialViewColumnConfig()).getDecimals()) {
			case NO_DECIMALS:return 0;
			case TWO_DECIMALS:return 2;
		}
		return -1;
	}

	public boolean isHighlightColumn() {
		// Absolute and percentage columns read the flag from their own configuration.
		// Currency-rate columns are never highlighted, and traffic-light columns always are.
		switch (getColumnType()) {
			case ABS:return ((AbsDiffFinancialViewColumnConfig)getFinancialViewColumnConfig()).isHighlightColumn();
			case CURRENCY_RATE:return false;
			case PER:return ((PerDiffFinancialViewColumnConfig)getFinancialViewColumnConfig()).isHighlightColumn();
			case TRAFIC_LIGHT:return true;
			default: throw new IllegalArgumentException("snh: unknown columnType: " +  getColumnType());
		}
	}

	public enum ColumnType {
		ABS,
		PER,
		TRAFIC_LIGHT,
		CURRENCY_RATE
	}
}
