/*
 * Analyser panel whose server call sends the absolute path of the selected dump file to
 * readAnalysisOfNoBookingDataDump. The base class spreads the returned report map over the result
 * tabs.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.util.Map;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public class NoBookingDataDumpAnalyserFormPanel extends AbstractAnalyserFormPanel{

    public NoBookingDataDumpAnalyserFormPanel(UIContext uiContext, @NotNull Data title, DumpAnalyserResultTab firstTab, DumpAnalyserResultTab... remainingTabs) {
        super(uiContext, title, firstTab, remainingTabs);
    }

    /**
     * The selected file is read when the call executes, not when it is built; the start button
     * that triggers it is enabled only after a file is chosen.
     */
    @Override
    protected final ServerAccessCall<Map<String, SimpleTableReport>> getServletCall() throws ServerAccessException {
        ServerAccessCall<Map<String, SimpleTableReport>> call = () -> {
            DevelopActionsServlet servlet = ServletAccess.get(DevelopActionsServlet.class);
            return  servlet.readAnalysisOfNoBookingDataDump(getSelectedFile().getAbsolutePath());
        };
        return call;
    }
}
