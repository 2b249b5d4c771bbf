package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.shared.datamodel.DimObject;

/**
 * ColumnGroup for a child of an organisation element.
 * 
 * 
 */
public class ConsolidatableColumnGroup extends DimColumnGroup {

	/**
	 * Specifies whether the columns of this group use the consolidatable
	 * format
	 */
	private final boolean consolidatable;

	/**
	 * @param element
	 *            the element of this group
	 * @param context
	 *            the view config context
	 * @param consolidatable
	 *            true if the columns use the consolidatable format, false
	 *            otherwise
	 */
	public ConsolidatableColumnGroup(final DimObject element,
			final FinancialViewConfigContext context, final boolean consolidatable) {
		super(element, context);
		this.consolidatable = consolidatable;
	}

	/**
	 * Every column of this group gets a ConsolidatableFormatter. It changes only the column format
	 * and inherits the rest.
	 */
	@Override
	protected Formatter createFormatter(Column column) {
		return new ConsolidatableFormatter(column);
	}

	/**
	 * This is an inner class so it can read the consolidatable flag of its enclosing group.
	 */
	private class ConsolidatableFormatter extends TimeLevelColumnGroupFormatter {

		public ConsolidatableFormatter(Column column) {
			super(column);
		}

		@Override
		public LNCellFormat getColumnFormat(FinancialViewConfigContext context) {
			// When consolidatable, every column is light blue regardless of context. Otherwise the
			// time-level group format applies.
			if (consolidatable)
				return MultiDimFormatModel.LIGHTBLUE_CONSOLIDATABLE;
			else
				return super.getColumnFormat(context);
		}
	}
}
