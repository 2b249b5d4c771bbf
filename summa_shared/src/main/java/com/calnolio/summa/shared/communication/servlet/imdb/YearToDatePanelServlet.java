/*
 * Declares the remote interface behind a year-to-date panel, registered under servlet key 444.
 * Panel data is read as a name-to-value map for one year-to-date value OID. The update call takes
 * the same OID together with a NameData identifier, a calculation flag, a non-null MediaDocument
 * preview and a non-null property map.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

@Servlet(444)
public interface YearToDatePanelServlet extends PackagedResponseServlet {
    @Read
    @MethodKey(445)
    @NotNull Map<String, Object> readPanelData(long yearToDateValueOID)
        throws ServerAccessException;

    @Update
    @MethodKey(1678)
    void updateYearToDateValue(long yearToDateValueOID, NameData identifier, boolean calculationAction, 
    		@NotNull
    		MediaDocument preview, @NotNull Map<String, Object> properties)
        throws ServerAccessException;
}
