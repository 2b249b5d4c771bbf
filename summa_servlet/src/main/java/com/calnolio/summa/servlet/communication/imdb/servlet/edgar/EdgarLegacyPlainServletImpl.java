/*
 * Rejects every request with a fixed message asking for at least version 25 of the Excel add-in,
 * with line breaks encoded; the model key, request and user are never read.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.servlet.web.excel.ExcelServlet;
import com.calnolio.sarah.shared.web.HTTPContent;
import com.calnolio.summa.shared.communication.servlet.plain.EdgarLegacyPlainServlet;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.EncodingUtil;
import ln.imdb.string.ModelKey;

public class EdgarLegacyPlainServletImpl extends AbstractPlainServlet
    implements ExcelServlet, EdgarLegacyPlainServlet {

  @Override
  public HTTPContent executeServlet(String requestString) {
    // Passing null is fine because the other overload ignores all its arguments.
    return executeServlet(null, requestString, null);
  }

  @Override
  public HTTPContent executeServlet(ModelKey modelKey, String requestString, String user) {
    return HTTPContent.createTextHTMLContent(EncodingUtil.encodeCRLF(DisplayDataFormatContextManager
        .toDisplayString(UIText.textDE(
            "Die Anfrage kann nicht bearbeitet werden. Bitte setzen Sie mindestens die Version %1 des Acme.Excel Add-In ein!")
            .param("%1", 25).build())));
  }
}
