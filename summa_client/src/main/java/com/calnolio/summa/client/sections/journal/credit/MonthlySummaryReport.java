package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * A monthly summary of a credit/loan.
 *
 */
final class MonthlySummaryReport
{
	private final List<SummaryReportBlock> blocks = new ArrayList<SummaryReportBlock>();
	private final List<Month> months = new ArrayList<Month>();

	private final Month startMonth;
	private final Month endMonth;
	
	
	
	/**
	 * Creates a new summary report.
	 *
	 * @param startMonth the start month of the summary (inclusive)
	 * @param endMonth the end month of the summary (inclusive)
	 */
	public MonthlySummaryReport(Month startMonth,
							   Month endMonth)
	{
		this.startMonth = startMonth;
		this.endMonth = endMonth;
	}
	
	
	/**
	 * Adds a summary report block to the summary.
	 *
	 * @param block a SummaryReportBlock
	 */
	public void addBlock(SummaryReportBlock block)
	{
		this.blocks.add(block);
	}

	
	/**
	 * Fills the summary report with data from the given calculation result.
	 *
	 * @param computationResult the calculation result to fill the report
	 * with
	 */
	public void fillWithData(CreditBECalculationResult computationResult)
	{
		Month start = computationResult.getStartMonth();
		Month end = computationResult.getEndMonth();

		// Records every month of the result, which may lie outside startMonth..endMonth. Those
		// months are faded in fillReport.
		for (Month m = start.createMonth(0); !m.after(end); m = m.createMonth(+1))
		{
			CreditBECalculationResult.MonthData monthData = computationResult.getMonthData(m);
			
			// Each call appends the months again, so calling this twice duplicates the rows.
			// Blocks must be added before this call, or they miss these rows.
			months.add(m);
			for (SummaryReportBlock block : blocks)
			{
				block.addRow(m, monthData);
			}
		}
	}
	
	
	/**
	 * Fills the given report with the summary data.
	 *
	 * @param report the report to fill with data
	 * @param appendSumRow true to append a sum row
	 */
	public void fillReport(SimpleTableReport report, boolean appendSumRow)
	{
		// The period column comes first, with an empty upper header cell.
		report.addColumn((byte) 2,
			new Data[]{(Data) Text.NIL, UIText.DE("Periode")}, true);
		
		for (SummaryReportBlock block : blocks)
		{
			block.fillHeaders(report);
		}
		
		for (Month month : this.months)
		{
			SimpleTableReport.Row row = report.addRow();
			
			// Both bounds are inclusive. Only months strictly before the start or after the end
			// are faded.
			boolean outOfRange = month.before(startMonth) || month.after(endMonth);
			if (outOfRange)
			{
				row.setFaded(true);
			}
			
			row.addValue(month.getLongNumericName());
			for (SummaryReportBlock block : this.blocks)
			{
				block.fillData(row, month);
			}
		}
		
		if (appendSumRow)
		{
			report.addSumRow();
		}
	}
	
	
	/**
	 * 
	 * @return true if at least one block reports present data
	 */
	public boolean isDataPresent()
	{
		for (SummaryReportBlock block : blocks)
		{
			if (block.isDataPresent()) return true;
		}
		return false;
	}
}
