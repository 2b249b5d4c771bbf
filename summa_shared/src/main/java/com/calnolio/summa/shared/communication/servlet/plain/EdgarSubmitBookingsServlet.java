/*
 * Remote interface under servlet key 672 with two execute calls. executeServlet has the same
 * signature as the legacy Edgar servlet's call, a method string in and HTTPContent out, but uses
 * its own method key 674. executeExcelPlanningBEsFromSheets takes a list of Excel sheet containers
 * and returns a string that callers must allow to be null.
 */
package com.calnolio.summa.shared.communication.servlet.plain;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.sarah.shared.web.HTTPContent;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Servlet for submitting bookings from Edgar and from Excel sheets.
 */
@Servlet(672)
public interface EdgarSubmitBookingsServlet extends PackagedResponseServlet{

	@Execute
	@MethodKey(674)
	HTTPContent executeServlet(String method) throws ServerAccessException;

	@Execute
	@MethodKey(675)
	@Nullable String executeExcelPlanningBEsFromSheets(List<ExcelBESheetContainer> sheets) 
			throws ServerAccessException;
}
