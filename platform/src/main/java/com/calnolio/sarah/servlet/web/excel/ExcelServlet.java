package com.calnolio.sarah.servlet.web.excel;

import com.calnolio.sarah.shared.web.HTTPContent;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

/**
 * A servlet answering the requests of the spreadsheet add-in for a model and user.
 */
public interface ExcelServlet {

	HTTPContent executeServlet(ModelKey modelKey, String requestString, String user)
			throws DatabaseException, TimeoutException, DatabaseAccessException;
}
