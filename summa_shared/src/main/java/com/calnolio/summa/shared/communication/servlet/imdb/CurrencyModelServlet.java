/*
 * Declares a servlet contract for moving currency conversions in and out. It exports selected
 * conversions for time levels and a month range in a chosen Excel version. It imports conversions
 * either from EZB data or from an Excel file named by the caller, and reads one transaction
 * currency by oid.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.List;
import java.util.Map;

import ln.base_data.time.point.Date;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

@Servlet( 890 )
public interface CurrencyModelServlet extends PackagedResponseServlet {
	
	@Read @MethodKey( 731 ) @NotNull
	public String readAndExportCurrencyConversions(
			@NotNull List<TimeLevelTreeDataNode> aTimeLevelTreeDataNodeList,
			@NotNull MonthRange aMonthRange,
			@NotNull ExcelVersion aExcelVersion,
			@NotNull List<CurrencyConversionTreeDataNode> aCurrencyConversionTreeDataNodeList
	) throws ServerAccessException;
	
	
	
	
	/**
	 * The import data is keyed by Date, and each date holds its own String-to-String map. The time
	 * levels, month range, data and currency list must all be non-null. The outcome comes back as
	 * a non-null MediaDocument.
	 */
	@Create @MethodKey( 732 ) @NotNull
	public MediaDocument createImportOfCurrencyConversionsFromEZB(
			@NotNull List<TimeLevelTreeDataNode> aTimeLevelTreeDataNodeList,
			@NotNull MonthRange aMonthRange,
			@NotNull Map<Date, Map<String, String>> aEzbCurrencyImportData,
			boolean aIsFullOverwriteSelected,
			@NotNull List<CurrencyConversionTreeDataNode> aImportCurrencies
	) throws ServerAccessException;
	
	/**
	 * Unlike the EZB import, only a file name is passed, with no time levels or month range. It
	 * too returns a non-null MediaDocument.
	 */
	@Create @MethodKey( 733 ) @NotNull
	public MediaDocument createImportOfCurrencyConversionsFromExcel( final String aFileName ) throws ServerAccessException;

	/**
	 * Marked never to return null, so a caller gets a tree node for any oid it passes.
	 */
	@Read @MethodKey( 735 ) @NotNull
	public TransactionCurrencyTreeDataNode readTransactionCurrency( long aCurrencyOid ) throws ServerAccessException;
}
