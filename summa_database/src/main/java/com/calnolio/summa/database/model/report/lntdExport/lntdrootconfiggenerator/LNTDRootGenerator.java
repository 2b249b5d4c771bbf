/*
 * Creates the root element of the export document. It stamps the element with the fixed version
 * "2.0", the current UTC time encoded by Encodings.encodeToXML, the current session user's name
 * and the current database's model key. A current session and a current database must exist when
 * it is called.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdrootconfiggenerator;

import com.calnolio.sarah.server.session.SessionManager;

import ln.base_data.Data;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.DatabaseAccess;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class LNTDRootGenerator {

    @NotNull
    public static LNElement createLNElement() {
        LNElement xml = new LNElement("CalnoLioTransportDocument", true);

        xml.setAttribute("version", "2.0");
        xml.setAttribute("exportUTC", Encodings.encodeToXML((Data) UTC.now()));
        xml.setAttribute("exportUser", XMLUtil.toString(SessionManager.currentSession().getSessionUser().getName()));
        xml.setAttribute("exportDatabase", XMLUtil.toString(DatabaseAccess.current().getModelKey().toString()));

        return xml;
    }
}
