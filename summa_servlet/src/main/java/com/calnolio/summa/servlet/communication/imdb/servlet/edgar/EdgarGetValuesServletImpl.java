/*
 * Answers a value query: the request string is split into requests that are parsed, executed and
 * permission-checked inside one read access on the model, and the results come back as a
 * one-column HTML table. The rows are "OK", then one cell per request in input order, then
 * "_ENDE_". The wire format is the first format that accepts the whole string.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.servlet.web.excel.ExcelServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.web.ExcelHTMLContent;
import com.calnolio.sarah.shared.web.HTTPContent;
import com.calnolio.summa.shared.communication.servlet.imdb.EdgarGetValuesServlet;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextBlock;
import ln.base_util.EncodingUtil;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.apache.commons.lang.StringUtils;

public class EdgarGetValuesServletImpl extends AbstractPlainServlet implements ExcelServlet, EdgarGetValuesServlet {

  @Override
  public HTTPContent executeServlet(String requestString) throws ServerAccessException {
    // The session supplies the model key and its anonymous user; database exceptions from the
    // other overload are wrapped as ServerAccessException.
    DatabaseUserSession session = (DatabaseUserSession) super.getSession();
    try {
      return executeServlet(session.getModelKey(), requestString,
          session.getSessionUser().getAnonymousUser());
    } catch (DatabaseException | TimeoutException | DatabaseAccessException e) {
      throw new ServerAccessException(e);
    }
  }

  @Override
  public HTTPContent executeServlet(ModelKey modelKey, String requestString, String user) throws DatabaseException, TimeoutException,
      DatabaseAccessException {

    // Throws a RuntimeException before any database access if no format accepts the string.
    EdgarRequestFormat version = EdgarVersionResolver.createEdgarVersion(requestString);
    final EdgarValueString edgarValueString = new EdgarValueString(requestString, version);
    final ExcelHTMLContent response = new ExcelHTMLContent("EdgarResponse");

    // Only used to label the access, e.g. "executeEdgarServlet (3 requests)" when the separator
    // occurs three times.
    int requestCount = StringUtils.countMatches(requestString, version.getRequestSeparator());
    IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(new SarahReadAccess(user,
        "executeEdgarServlet (" + requestCount + " requests)") {
      @Override
      public void execute() {
        try {
          // Messages leave with line breaks encoded; IllegalUserActionException is caught first so
          // it keeps its type, while any other runtime exception is wrapped with the original as
          // cause.
          processRequests();
        } catch (IllegalUserActionException e) {
          // line breaks in messages are encoded for the client
          throw new IllegalUserActionException((Data) TextBlock.safeValueOf(EncodingUtil.encodeCRLF(e.getMessage())));
        } catch (RuntimeException e) {
          throw new RuntimeException(EncodingUtil.encodeCRLF(e.getMessage()), e);
        }
      }

      private void processRequests() {
        // Advances once before the context is built, so the context is created with the value
        // string at that position; parseRequests continues from there.
        edgarValueString.nextRequest();
        EdgarContext edgarContext = new EdgarContext(edgarValueString, version);
        EdgarController controller = new EdgarController(edgarContext);
        controller.parseRequests(edgarValueString);
        controller.executeHandlers();
        // Permissions are checked after execution, and a failing request then shows its error
        // instead of its result.
        controller.checkPermissions();

        response.addTableData("OK");
        for (EdgarRequest request : controller.getRequests()) {
          String data;
          // An error request that ignores errors still writes its result.
          if (request.isError() && !request.ignoreErrors()) {
            data = DisplayDataFormatContextManager.toDisplayString(request.getErrorMessage());
          } else {
            data = request.getResult();
          }
          response.addTableData(data);
        }
        response.addTableData("_ENDE_");
      }
    });
    return HTTPContent.createTextHTMLContent(response.createHTMLText());
  }

  private static final class EdgarVersionResolver {

    /**
     * Returns the first edgar version that can handle the request.
     * 
     * @param requestString the string send by the client
     * @return the edgar version to be used
     */
    public static EdgarRequestFormat createEdgarVersion(String requestString) {
      // Formats are tried in declaration order and the first that accepts the string wins.
      for (EdgarRequestFormat version : EdgarRequestFormat.values()) {
        if (version.canHandle(requestString)) {
          return version;
        }
      }
      throw new RuntimeException("version " + requestString + " is not supported anymore. Please use at least version 6.0!");
    }
  }
}
