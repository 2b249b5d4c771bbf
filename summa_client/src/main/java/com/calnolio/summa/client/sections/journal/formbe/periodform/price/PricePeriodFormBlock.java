/*
 * Builds a fixed three-row price block from PricePeriodFormBlockData: a quantity row, a price row
 * that refers to the quantity row, and a result row that refers to both. Each row is built on the
 * matching row data object from the block data, and title reads and writes go straight to that
 * data. The rows list fixes the display order and backs getRowCount and getRow.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.price;

import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractPeriodFormBlock;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PricePeriodFormBlockData;

import java.util.ArrayList;
import java.util.List;

public class PricePeriodFormBlock extends AbstractPeriodFormBlock{

	private List<PeriodFormBlockRow> rows = new ArrayList<PeriodFormBlockRow>();
	private PricePeriodFormBlockData data;
	private PricePeriodFormBlockActionController actionController;

	public PricePeriodFormBlock(PeriodForm owner, PeriodFormViewContext viewContext, PricePeriodFormBlockData data) {
		super(owner, viewContext);
		this.data = data;
		// The controller is created before createRows runs; it depends only on the view context,
		// not on the rows.
		actionController = new PricePeriodFormBlockActionController(viewContext);
		createRows();
	}

	@Override
	public FormBlockData getData() {
		return data;
	}

	@Override
	public String getTitle() {
		return data.getTitle();
	}

	@Override
	public boolean setTitle(String title) {
		return data.setTitle(title);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public PeriodFormBlockRow getRow(int index) {
		// Index 0 is the quantity row, 1 the price row and 2 the result row; other indexes make
		// the list throw.
		return rows.get(index);
	}

	@Override
	public FormBlockActionController getActionController() {
		return actionController;
	}

	private void createRows() {
		// Clearing first means a repeated call rebuilds the three rows rather than appending
		// duplicates.
		rows.clear();

		// Construction order matters: the quantity row must exist before the price row, and both
		// before the result row, because each later row takes the earlier ones as constructor
		// arguments.
		PricePeriodFormQuantityRow quantityRow = new PricePeriodFormQuantityRow(data.getQuantityRowData(), getViewContext());
		PricePeriodFormPriceRow priceRow = new PricePeriodFormPriceRow(data.getPriceRowData(), quantityRow, getViewContext());
		PricePeriodFormResultRow resultRow = new PricePeriodFormResultRow(data.getResultData(), quantityRow, priceRow, getViewContext());

		rows.add(quantityRow);
		rows.add(priceRow);
		rows.add(resultRow);
	}

}
