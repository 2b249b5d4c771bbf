/*
 * Hands out the next unique ID of a model over HTTP. createAccessRequest rejects calls whose token
 * URL parameter does not match the constant and wraps the modelkey parameter in a UniqueIDRequest.
 * doExecuteRequest then runs a write access on that model's database that increments the root's
 * last ID. The new ID is returned as plain text, and any exception becomes the default error
 * response.
 */
package com.calnolio.summa.servlet.web.uniqueid;

import com.calnolio.http_server.HttpRequest;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.update.DurationPredictionManager;
import com.calnolio.sarah.server.web.connection.JettyServlet;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.Properties;
import java.util.concurrent.Callable;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.text.Text;
import ln.base_util.TargetExceptionOwner;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

public class UniqueIDServlet extends JettyServlet<UniqueIDRequest> {
  private final static String accessToken = "<ACCESS_TOKEN>";

  @Override
  protected UniqueIDRequest createAccessRequest(@NotNull HttpRequest request, @NotNull HTTPExecutionContext executionContext) throws LNAuthenticateException {


    Properties properties = request.urlProperties();

    String token = properties.getProperty("token");
    // Calling equals on the constant means a missing token parameter, which arrives as null, is
    // rejected as access denied instead of throwing.
    if (!accessToken.equals(token)) {
      throw LNAuthenticateException.createAccessDenied((Data) Text.valueOf("invalid token!"));
    }
    String modelKey = properties.getProperty("modelkey");
    return new UniqueIDRequest(modelKey);
  }

  @Override
  protected HTTPResponse doExecuteRequest(UniqueIDRequest request, HTTPExecutionContext executionContext) {

    try {
      ModelKey modelKey = new ModelKey(request.getModelKey());
      // This check runs before the write access is created or executed, so an exception here
      // leaves the ID counter unchanged.
      DurationPredictionManager.checkServerBlockedAndThrowException();

      // The increment happens only inside this callable, so it takes effect only when the executor
      // below executes the write access.
      SarahWriteAccess sarahWriteAccess = SarahWriteAccess.createSarahWriteAccess("SwDev", "IncrementLastUniqueIdAndGet", (Callable<Object>) () -> {

        SummaRoot summaRoot = SummaRoot.current();

        return summaRoot.incrementAndGetLastID();
      });


      int id = (Integer) IMDBManager.instance().getDatabase(modelKey).getBaseIMDB()
          .getDatabaseAccessExecutor().execute(sarahWriteAccess);

      HTTPResponse response = new HTTPResponse("200 OK");
      response.setContentTextPlain(Integer.toString(id));
      return response;
    } catch (Exception e) {
      // unwrap nested target exceptions to report the root cause
      Throwable root = e;
      // The loop stops at the first owner whose target is null, and that owner itself is the
      // exception reported.
      while (root instanceof TargetExceptionOwner && ((TargetExceptionOwner) root).getTargetException() != null) {
        root = ((TargetExceptionOwner) root).getTargetException();
      }

      return createDefaultErrorResponse(LNException.getMessageDataFrom(root));
    }
  }
}
