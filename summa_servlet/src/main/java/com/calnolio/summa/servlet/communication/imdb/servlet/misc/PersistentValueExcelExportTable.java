/*
 * Supplies nine fixed columns of data to a spreadsheet export, taken from one of two sources
 * chosen by the constructor: a list of persistent values, or an existing sheet whose cells are
 * passed through as strings. Every data method checks first whether a sheet is set; if so, it
 * reads from the sheet and skips the sheet's first row, which is treated as the header row. In
 * list mode, each value gives one row of names for its levels, account, entity, currencies,
 * partner and transaction type, followed by its total summed over the month range.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.lisa.excel.export.ExcelExportTable;
import com.calnolio.lisa.spi.VersionService;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelSheet;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link ExcelExportTable} to export {@link PersistentValue}s
 * @see ExcelExportTable 
 */
public final class PersistentValueExcelExportTable implements ExcelExportTable {
	
	/**
	 * Exactly one of these two sources is non-null, and a non-null sheet selects sheet mode in
	 * every method.
	 */
	private final List<PersistentValue> persistentValues;
	private final ExcelSheet excelSheet;
	/**
	 * Used only to sum values in list mode; in sheet mode it is stored but never read.
	 */
	private final MonthRange monthRange;
	
	public PersistentValueExcelExportTable(List<PersistentValue> persistentValues, MonthRange monthRange) {
		this.persistentValues = persistentValues;
		this.monthRange = monthRange;
		this.excelSheet = null;
	}
	
	public PersistentValueExcelExportTable(ExcelSheet excelSheet, MonthRange monthRange) {
		this.excelSheet = excelSheet;
		this.monthRange = monthRange;
		this.persistentValues = null;
	}
	
	@Override
	public void prepareExport() {
	}

	@Override
	public int getColumnCount() {
		// Must match the nine cases, 0 to 8, handled in getDataItem and getColumnLabel.
		return 9;
	}

	@Override
	public int getRowCount() {
		// The header row is not counted, so a sheet with 11 rows yields 10 data rows.
		if(excelSheet != null) return excelSheet.getRowCount()-getColumnLabelRowCount();
		return persistentValues.size();
	}

	@Override
	public int getRowLabelColumnCount() {
		return 0;
	}

	@Override
	public int getColumnLabelRowCount() {
		return 1;
	}

	@Override
	public int getColumnSpanning(int row_index, int col_index) {
		return 1;
	}

	@Override
	public Object getDataItem(int row_index, int col_index) {
		// Data row 0 maps to sheet row 1, just below the header; cells that do not exist yet are
		// created so that a value can be read.
		if(excelSheet != null) return excelSheet.getOrCreateCell(row_index+getColumnLabelRowCount(), col_index).getStringValue();
		
		switch (col_index) {
		case 0: return persistentValues.get(row_index).getTimeLevel().getNameAsString();                           //Column label "Datenebene"
		case 1: return persistentValues.get(row_index).getValuationLevel().getNameAsString();                      //Column label "Bewertungsebene"   
		case 2: return persistentValues.get(row_index).getValueHolder().getNameAsString();                         //Column label "Konto"
		case 3: return persistentValues.get(row_index).getFinancialValueHolder().getNameAsString();                //Column label "Gesellschaft"
		case 4: return persistentValues.get(row_index).getTransactionCurrency().getNameAsString();                 //Column label "Transaktionswährung"
		// For a technical transaction currency, the display currency cell is left empty by
		// returning null.
		case 5: if(persistentValues.get(row_index).getTransactionCurrency().isTechnicalTransactionCurrency()) {    //Column label "Anzeigewährung"	  	  
					return null;
				} 
				else{
					return persistentValues.get(row_index).getDisplayCurrency().getNameAsString();
				}                                                                                                              
		case 6: return persistentValues.get(row_index).getLegalEntityPartner().getNameAsString();                  //Column label "Partner" 
		case 7: return persistentValues.get(row_index).getTransactionType().getNameAsString();                     //Column label "Bewegungsart" 
		// The only numeric column; the format below treats column 8 separately from the others.
		case 8: return sumTotalValue(persistentValues.get(row_index));                                             //Column label "Wert" 
		default: throw new IllegalArgumentException("snh: ");
		}
	}

	@Override
	public Object getColumnLabel(int row_index, int col_index) {
		switch (col_index) {
		case 0: return "Datenebene";
		case 1: return "Bewertungsebene";
		case 2: return "Konto";
		case 3: return "Gesellschaft";
		case 4: return "Transaktionswährung";
		case 5: return "Anzeigewährung";
		case 6: return "Partner";
		case 7: return "Bewegungsart";
		case 8: return "Wert";
		default: throw new IllegalArgumentException("snh: ");
		}
	}

	@Override
	public Object getRowLabel(int row_index, int col_index) {
		// Zero row label columns are declared, so there are no row labels to return.
		throw new IllegalStateException("no row labels");
	}

	@Override
	public LNCellFormat getCellFormat(int row_index, int col_index) {
		// Column 8, the summed value, gets the right-hand format; every other column gets the
		// left-hand one.
		if(col_index == 8)return LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT;
		
		return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
	}

	@Override
	public int getRowHeight(int row_index) {
		return 20;
	}

	@Override
	public int getColumnWidth(int col_index) {
		return 100;
	}
	
	@Override
	@NotNull
	public Data getSheetName() {
		String sheetName = null;
	
		// The sheet keeps its own name; in list mode the software version's technical name is used
		// instead.
		if(excelSheet != null){
			sheetName = excelSheet.getName();
		}else{
			sheetName = VersionService.getSoftwareVersion().getTechnicalName();
		}
		
		return Text.valueOf(sheetName);
	}

	
	/**
	 * Adds the value's total for each month in the range, for example 100, 250 and -50 over three
	 * months gives 300. An empty range gives 0.
	 */
	private long sumTotalValue(PersistentValue persistentValue) {
		long totalValue = 0;
		
		for(Month month : monthRange) {
			totalValue += persistentValue.getTotalValueAt(month);
		}
		
	    return totalValue;
	}
	
}
