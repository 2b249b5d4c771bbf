/*
 * Accepts an uploaded tab-separated file and applies its rows to the structure of the model. It
 * first checks the optional version and resolves the character set, then reads the header row and
 * builds one column handler per header column. The same parser, now positioned after the header,
 * goes into a CsvRowWriteAccess that runs on the base IMDB of the model. IO, parse, timeout and
 * database errors become internal errors, while an LNActionException raised inside the access
 * keeps its own status. WriteFactsActionService reuses evaluateEncoding.
 */
package com.calnolio.summa.servlet.model.structureio.write;

import com.calnolio.lisa.util.csv.CSVParser;
import com.calnolio.lisa.util.csv.CSVParserException;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.summa.servlet.model.structureio.columnhandler.AbstractColumnHandler;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ColumnHandlerFactory;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ElementHandler;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionService;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * Writes elements from a tab-separated file: the first row names the columns, each further row changes or
 * creates one element through the structure column handlers of those columns. All rows run in one write access.
 */
public class ChangeStructureActionService implements ActionService<ChangeStructureActionRequest, WriteActionResponse> {

	/**
	 * URL property naming the character set of the uploaded file; UTF-8 if absent.
	 */
	public static final String URL_PROPERTY_ENCODING = "encoding";

	/**
	 * The character set of the request body.
	 * @throws LNActionException if the named character set is unknown
	 */
	@NotNull
	public static String evaluateEncoding(@NotNull ActionAccessRequest accessRequest) throws LNActionException {
		// A missing or empty property falls back to UTF-8.
		String encoding = accessRequest.getURLPropertyValue(URL_PROPERTY_ENCODING);
		if (encoding == null || encoding.isEmpty()) {
			return StandardCharsets.UTF_8.name();
		}
		try {
			// An illegal name makes isSupported throw, and a legal but unknown name returns false,
			// so both cases reach the bad request below.
			if (Charset.isSupported(encoding)) {
				return encoding;
			}
		} catch (IllegalCharsetNameException __) {
			// reported below
		}
		// For example, encoding=foo is answered with a bad request that names foo.
		throw LNActionException.createBadRequestError(UIText.textDE("Die Zeichenkodierung '%1' wird nicht unterstützt!")
				.param("%1", Text.safeValueOf(encoding)).build());
	}

	@Override
	public WriteActionResponse executeRequest(String username, String database, ModelKey modelKey,
			ChangeStructureActionRequest request, HTTPExecutionContext executionContext) throws LNActionException {
		ActionAccessRequest accessRequest = request.getActionAccessRequest();
		// Without a version any upload is accepted; a version other than CURRENT_VERSION is
		// rejected as an internal error.
		String version = accessRequest.getURLPropertyValue("version");
		if (version != null && !ChangeStructureActionResourceController.CURRENT_VERSION.equals(version)) {
			throw LNActionException.createInternalError(Text.valueOf("invalid version '" + version + "' was used!"));
		}
		// Resolved before the body is opened, so an unknown character set fails before anything is
		// read.
		String encoding = evaluateEncoding(accessRequest);

		// The try-with-resources closes the reader, and with it the request stream, on success and
		// on every failure.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(accessRequest.getInputStream(), encoding))) {
			// Fields are tab-separated and double-quoted.
			CSVParser parser = new CSVParser("\t", "\"", "\"", true, true, reader);
			// A body without any value is a bad request, not an empty write.
			if (!parser.hasMoreValues()) {
				throw LNActionException.createBadRequestError(Text.valueOf("empty file"));
			}
			// Consuming the header here leaves only data rows in the parser for the access.
			List<String> header = parser.nextColumnValues();
			List<AbstractColumnHandler<ElementHandler<?>>> columnHandlers = ColumnHandlerFactory.getStructureColumnHandlerList(header);
			CsvRowWriteAccess access = new CsvRowWriteAccess(this, username, "ChangeStructureActionService.changeStructure",
					WriteTransaction.ExecutionPriority.NORMAL, parser, username, columnHandlers);
			// The parser stays open here because the access still reads rows from it.
			IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
		} catch (IOException | CSVParserException | TimeoutException | DatabaseException e) {
			throw LNActionException.createInternalError(e);
		} catch (DatabaseAccessException e) {
			// Failures inside the access arrive wrapped, so an LNActionException is unwrapped and
			// rethrown to keep its status.
			if (e.getTargetException() instanceof LNActionException) {
				throw (LNActionException) e.getTargetException();
			}
			// Any other target exception becomes an internal error that carries its message.
			throw LNActionException.createInternalError(UITextBlock.textGlobal(e.getTargetException().getMessage()).build(), e);
		}
		return new WriteActionResponse(request);
	}
}
