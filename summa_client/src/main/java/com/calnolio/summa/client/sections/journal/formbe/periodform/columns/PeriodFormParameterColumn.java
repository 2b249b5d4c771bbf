/*
 * Describes a design column that shows one parameter of a row, such as account or partner, with a
 * header label chosen from the parameter type. Whether the column is shown comes from the
 * constructor flag and is not taken from the type.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.columns;

import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class PeriodFormParameterColumn extends PeriodFormColumn {
	private String parameterType;	
	
	/**
	 * Returned by showColumn, so a hidden parameter column stays a design column but is not
	 * displayed.
	 */
	private boolean visible;
	
	/**
	 * Used only to build the profit center label.
	 */
	private final FinancialAreaTreeDataNode financialArea;
	
	public PeriodFormParameterColumn(String parameterType, boolean visible, FinancialAreaTreeDataNode financialArea) {
		this.parameterType = parameterType;
		this.visible = visible;
		this.financialArea = financialArea;
	}
		
	@Override
	public Object getColumnLabel() {	
		return getLabel(parameterType);
	}

	@Override
	public int getColumnLabelSpanning() {
		return 1;
	}

	@Override
	public boolean isDesignColumn() {
		return true;
	}

	@Override
	public boolean showColumn() {
		return visible;
	}

	@Override
	public boolean isChartColumn() {
		return false;
	}

	@Override
	public ColumnFormat getColumnFormat() {
		return new ColumnFormat(ColumnFormat.BORDER_BLASS_BLAU, ColumnFormat.NOT_SET, false, 2);
	}

	public String getParameterType() {
		return parameterType;
	}	
	
	
	/**
	 * Maps the parameter type to a header label. The profit center label comes from the financial
	 * area, so it can differ between areas. Any type other than the four listed throws
	 * IllegalArgumentException, which getColumnLabel passes on to its caller.
	 */
	@NotNull
	private UIName getLabel(String parameterType) {
		if (Util.equals(parameterType, "account")) {
			return UIName.DE("Konto/Position");
		} else if (Util.equals(parameterType, "profitCenter")) {
			return ConsolidatableElementClientUtil.getLabel(financialArea, ConsolidatableElementClientUtil.Numerus.SINGULAR,
					ConsolidatableElementClientUtil.Financial.UNIT,
					ConsolidatableElementClientUtil.Colon.WITHOUT_COLON);
		} else if (Util.equals(parameterType, "transactionType")) {
			return UIName.DE("BA");
		} else if (Util.equals(parameterType, "legalEntityPartner")) {
			return UIName.DE("Partner");
		} else {
			throw new IllegalArgumentException("Unknown parameterType: " + parameterType);
		}
	}
}
