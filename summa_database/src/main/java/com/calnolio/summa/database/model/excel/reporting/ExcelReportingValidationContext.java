/*
 * Tracks cells during validation of Excel reporting cell contents to detect circular references. A
 * caller marks a cell with validateCalled before validating it and validateDone afterwards;
 * meeting a cell again while it is still active means the references loop back on themselves.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingCellContent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

public class ExcelReportingValidationContext
{
	/**
	 * Cells whose validation finished, which isValidated reports so callers can skip them;
	 * activeCells keeps the order in which validation started.
	 */
	private Set<ExcelReportingCellContent> completedCells = new HashSet<ExcelReportingCellContent>();
	private List<ExcelReportingCellContent> activeCells = new Vector<ExcelReportingCellContent>();
	
	public void validateCalled(ExcelReportingCellContent cell) throws ExcelException
	{
		// a cell that is still being validated indicates a circular reference
		if (activeCells.indexOf(cell) != -1)
		{
			throw buildCircularReferenceException();
		}
		
		activeCells.add(cell);
	}
	
	/**
	 * Moves the cell from active to completed; until this is called the cell stays active, and
	 * another validateCalled for it throws.
	 */
	public void validateDone(ExcelReportingCellContent cell)
	{
		completedCells.add(cell);
		activeCells.remove(cell);
	}
	
	public boolean isValidated(ExcelReportingCellContent cell)
	{
		return completedCells.contains(cell);
	}
	
	/**
	 * Lists at most five active cells in the order their validation began; with eight active cells
	 * the message names five and adds "3 weitere".
	 */
	private ExcelException buildCircularReferenceException()
	{
		int maxCellsToShow = 5;
		
		UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
		builder.append((Data) UIText.DE("Die folgenden Zellen bilden eine Kreisreferenz:"));
		
		for (int i = 0; i < activeCells.size() && i < maxCellsToShow; i++)
		{
			ExcelReportingCellContent content = activeCells.get(i);
			builder.appendLine().appendTab().append(ExcelUtil.getCellName(content.getCell()));
		}
		
		if (activeCells.size() > maxCellsToShow)
		{
			builder.append(UITextBlock.textGlobal("\n  ... (%1)").param("%1",
				UIText.textDE("%1 weitere").param("%1", activeCells.size() - maxCellsToShow).build()).build());
		}
		
		return new ExcelException((Data) builder.toUITextBlock());
	}
}
