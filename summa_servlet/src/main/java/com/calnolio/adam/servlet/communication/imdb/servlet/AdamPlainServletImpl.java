/*
 * Serves requests that render help output as strings: a help file, help HTML assembled from
 * project files with a header and a footer, or a single template file. Each method casts the
 * current session to DatabaseUserSession. It passes the session's model key and the session user's
 * anonymous user to HelpFileCreator or HelpHTMLCreator. DatabaseException, DatabaseAccessException
 * and TimeoutException are wrapped in ServerAccessException.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.help.HelpFileCreator;
import com.calnolio.adam.database.model.help.HelpHTMLCreator;
import com.calnolio.adam.shared.HelpProjectFileContainer;
import com.calnolio.adam.shared.communication.servlet.plain.AdamPlainServlet;
import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.List;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class AdamPlainServletImpl extends AbstractPlainServlet implements AdamPlainServlet {

  @NotNull
  @Override
  public String executeGetHelpFile(long objectID, byte version, List<String> languages) throws ServerAccessException {
    // The cast assumes the session is a DatabaseUserSession, and any other session type fails with
    // ClassCastException before the try block is reached.
    DatabaseUserSession session = (DatabaseUserSession) getSession();
    try {
      return HelpFileCreator.createHelpFile(session.getModelKey(), session.getSessionUser().getAnonymousUser(), objectID, version, languages);
    } catch(DatabaseException | DatabaseAccessException | TimeoutException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @NotNull
  @Override
  public String executeGetHelpHTML(List<HelpProjectFileContainer> files, long objectID, byte version, List<String> languages, HelpProjectFileContainer headerFile, HelpProjectFileContainer footerFile)
      throws ServerAccessException {
    DatabaseUserSession session = (DatabaseUserSession) getSession();
    try {
      // Rendering runs as the anonymous user of the session user, not as the session user itself.
      return HelpHTMLCreator.createHelpHTML(files, session.getModelKey(), session.getSessionUser().getAnonymousUser(), objectID, languages, headerFile, footerFile);
    } catch(DatabaseException | DatabaseAccessException | TimeoutException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @NotNull
  @Override
  public String executeGetTemplate(HelpProjectFileContainer file) throws ServerAccessException {
    DatabaseUserSession session = (DatabaseUserSession) getSession();
    try {
      return HelpHTMLCreator.getTemplateFile(file, session.getModelKey(), session.getSessionUser().getAnonymousUser());
    } catch(DatabaseException | DatabaseAccessException | TimeoutException ex) {
      throw new ServerAccessException(ex);
    }
  }
}
