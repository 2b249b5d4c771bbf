/*
 * Pairs two column groups index by index and adds delta columns comparing their
 * MasterCompareColumns. It adds absolute deltas first and relative deltas after, each only when
 * the view config enables it. When the context holds a single column config context, the header
 * collapses to one level.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;

import ln.base_data.Translatable;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * Puts two {@link ColumnGroup}s in relation by creating {@link DeltaColumn}s
 * for their {@link MasterCompareColumn}s.
 * 
 * 
 */

public class CompareColumnGroup extends ColumnGroup {

	/**
	 * True when the context holds exactly one column config context; set once in initDeltaColumns
	 * during construction.
	 */
	private boolean singleContext;
	private ColumnGroup referenceGroup;
	private ColumnGroup otherGroup;

	public CompareColumnGroup(ColumnGroup referenceGroup,
			ColumnGroup otherGroup, FinancialViewConfigContext context) {
		this.referenceGroup = referenceGroup;
		this.otherGroup = otherGroup;
		initDeltaColumns(context);
	}

	@Override
	public int getLevelCount() {
		// A single context needs only one header level, and getColumnItem then serves level 0
		// straight from the children.
		if (singleContext)
			return 1;
		return super.getLevelCount();
	}

	@Override
	public ColumnItem getColumnItem(int level, int colInGroup) {
		if (level == 0 && singleContext)
			return getChild(colInGroup);
		return super.getColumnItem(level, colInGroup);
	}

	@NotNull
	@Override
	public Translatable getLabel(FinancialViewConfigContext context) {
		// Joins both group labels around an arrow, e.g. "Actual -> Plan".
		return UIText
				.textGlobal("%1 -> %2")
				.param("%1", referenceGroup.getLabel(context).toData())
				.param("%2", otherGroup.getLabel(context).toData())
				.build();
	}

	private void initDeltaColumns(FinancialViewConfigContext context) {
		singleContext = context.getColumnConfigContextsCount() == 1;

		DigitAndPeriodViewConfig c = context.getDigitAndPeriodViewConfig();
		if (c.isDiffAbs()) {
			// Column i of the reference group is paired with column i of the other group. The
			// other group therefore needs at least as many columns and a MasterCompareColumn
			// wherever the reference has one. With two master columns and both flags set, the
			// order becomes abs 0, abs 1, rel 0, rel 1.
			for (int i=0; i<referenceGroup.getColumnCount(); i++) {
				AbstractValueColumn column = (AbstractValueColumn)referenceGroup.getColumn(i);
				if (column instanceof MasterCompareColumn)
					addItem(new DeltaColumn.DeltaAbsColumn(this, (MasterCompareColumn) column, (MasterCompareColumn)otherGroup.getColumn(i),null));
			}
		}
		if (c.isDiffRel()) {
			for (int i=0; i<referenceGroup.getColumnCount(); i++) {
				AbstractValueColumn column = (AbstractValueColumn)referenceGroup.getColumn(i);
				if (column instanceof MasterCompareColumn)
					addItem(new DeltaColumn.DeltaRelColumn(this, (MasterCompareColumn)column, (MasterCompareColumn)otherGroup.getColumn(i),null));
			}
		}
	}
}
