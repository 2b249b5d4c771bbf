package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.shared.datamodel.DimObject;

/**
 * Represents a single column group of a legal entity/partner in the multidim.
 * A consolidatable group formats its columns as consolidatable.
 */
public final class LegalEntityPartnerColumnGroup extends DimColumnGroup {

	private final boolean consolidatable;

	/**
	 * Keeps the time-level formatting and only swaps the column format for consolidatable groups.
	 */
	private class ConsolidatableFormatter extends TimeLevelColumnGroupFormatter {

		public ConsolidatableFormatter(Column col) {
			super(col);
		}

		@Override
		public LNCellFormat getColumnFormat(FinancialViewConfigContext context) {
			// Reads the enclosing group's flag, so all columns of one group share the same format.
			if (consolidatable) {
				return MultiDimFormatModel.LIGHTBLUE_CONSOLIDATABLE;
			} else {
				return super.getColumnFormat(context);
			}
		}
	}

	/**
	 * Constructs an individual group for a value provider.
	 * 
	 * @param dimObject
	 *            The value provider which this column group belongs to.
	 * @param configContext
	 *            The configuration context of this column group.
	 * @param consolidatable
	 *            If true, the columns of this group are formatted as
	 *            consolidatable.
	 */
	public LegalEntityPartnerColumnGroup(DimObject dimObject, final FinancialViewConfigContext configContext,
			boolean consolidatable) {
		super(dimObject, configContext);
		this.consolidatable = consolidatable;
	}

	@Override
	protected Formatter createFormatter(final Column col) {
		// Every column gets this formatter; the flag is checked on each call, not at creation.
		return new ConsolidatableFormatter(col);
	}

}
