/*
 * Chooses cell and row formats for the combinations tree table of a partner account consolidation.
 * The constructor prepares the formats once, and getCellFormat hands back these shared instances
 * based on column type and node type. getRowFormat works on a copy of the inherited row format.
 * Booking cells of a combination node turn green or red depending on whether the absolute period
 * sum stays within the combination's limit. A gray border is drawn where the first consolidation
 * unit changes from one visible row to the next.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.client.sections.journal.legalconsolidation.AbstractLegalConsolidationBEFormatModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext.ColumnType;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;

public final class PartnerAccountConsolidationBECombinationsFormatModel
		extends AbstractLegalConsolidationBEFormatModel<PartnerAccountConsolidationContext> {

	/**
	 * Shared formats built once here and returned as they are from getCellFormat, so changing one
	 * changes every cell that uses it.
	 */
	private final LNCellFormat greenFormat = new LNCellFormat();
	private final LNCellFormat redFormat = new LNCellFormat();
	private final LNCellFormat borderFormat = new LNCellFormat();
	private final LNCellFormat partnerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	private final LNCellFormat hyperlinkFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
	private final PartnerAccountConsolidationTreeTableModel treeTableModel;

	public PartnerAccountConsolidationBECombinationsFormatModel(PartnerAccountConsolidationContext context,
			PartnerAccountConsolidationTreeTableModel treeTableModel) {
		super(context, true);
		this.treeTableModel = treeTableModel;

		greenFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_GREEN);
		redFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
		redFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		borderFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
		hyperlinkFormat.setForeground(LookAndFeel.COLOR_HYPERLINK);
	}

	@Override
	public LNCellFormat getRowFormat(Object node, boolean selected) {
		LNCellFormat original = super.getRowFormat(node, selected);
		// Works on a copy so that the gray border added below does not leak into the format the
		// superclass hands to other rows.
		LNCellFormat retVal = original.cloneFormat();

		if (node instanceof PartnerAccountConsolidationCombinationNode) {
			final int pos = this.treeTableModel.getVisibleNodes().indexOf((PartnerAccountConsolidationCombinationNode) node);
			// The first visible row (pos 0) never gets the border, and a node missing from the
			// visible list gives -1 and is skipped as well. The border is set when this
			// combination's first consolidation unit differs from the one in the row above, which
			// separates groups of combinations.
			if ((pos > 0) && ((PartnerAccountConsolidationCombinationNode) node).getContainer().getConsolidationUnit1().getObjectID()
					!= ((PartnerAccountConsolidationCombinationNode) this.treeTableModel.getVisibleNodes().get(pos - 1)).getContainer()
					.getConsolidationUnit1().getObjectID()) {
				retVal.setBorderStyle(0, LNCellBorderStyle.GRAY);
			}
		}

		return retVal;
	}

	@Override
	public LNCellFormat getCellFormat(Object node, int col, boolean selected) {

		ColumnType type = getPanelContext().getColumnType(col);

		if (type == ColumnType.ACCOUNT) {
			return borderFormat;
		} else if (type == ColumnType.BOOKING && node instanceof PartnerAccountConsolidationCombinationNode) {
			ConsolidationBECombinationContainer combinationContainer = ((PartnerAccountConsolidationCombinationNode) node)
					.getContainer();
			Period period = getPanelContext().getPeriod(col);
			// The sum covers only this column's period. Example: a sum of -150 with a limit of 100
			// gives 150, which exceeds the limit, so the cell is red. A sum of -80 gives 80 and
			// green, because the limit itself still counts as green.
			Long sumCombinationContainer = PartnerAccountConsolidationSums
					.sumContainer(combinationContainer, period, false, getPanelContext().getContainer().useBookingLogicUntil80());
			// the absolute sum is compared against the combination's limit
			if (Math.abs(sumCombinationContainer) <= combinationContainer.getLimitValue()) {
				return greenFormat;

			} else {
				return redFormat;
			}

		} else if (type == ColumnType.LEGALENTITYPARTNER && node instanceof ConsolidationDefaultEntryNode) {
			return partnerFormat;
		} else if (type == ColumnType.BOOKING && node instanceof ConsolidationDefaultEntryNode) {
			return hyperlinkFormat;
		}

		// Columns and nodes that match none of the cases above get no format of their own here.
		return null;

	}

}
