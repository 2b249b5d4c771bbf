/*
 * Searches the server for large business events. The user enters a minimum number of entries, and
 * the search button fetches a report map through the shared fetchReports path. The report under
 * the key SearchPanel is shown in a table viewer whose hyperlinks open navigation points in this
 * panel's UI context.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.UserSimpleTableReportCellHandler;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class BusinessEventEntrySearchPanel extends DiffViewReportFormPanel {

    private final LNLabel minEntriesLabel = LNLabel.createCaption(Text.valueOf("Minimale Entries: "));
    /**
     * Created with 1000 and the limits 1.0 and Double.MAX_VALUE; its value is read as a
     * NaturalFormattedNumber only when the server call runs.
     */
    private final NaturalFormattedNumberField minEntriesField = new NaturalFormattedNumberField(NaturalFormattedNumberField.WIDTH_SMALL_NUMBER_FIELD,
            new NaturalFormattedNumber(1000L, false), 1.0, Double.MAX_VALUE);
    private final LNButton searchButton = LNButton.createButton(Text.valueOf("Suche"), Symbol.NIL ,true);

    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();

    public BusinessEventEntrySearchPanel(UIContext uiContext, @NotNull Data title) {
        super(title, true, uiContext);
    }

    @Override
    void buildLayout() {
        // Each clicked link description is resolved by the access bridge into a navigation point,
        // which the UI context then navigates to.
        reportViewer.setHyperlinkHandler(hyperLinkDescription->{
            NavigationPoint navigationPoint = getAccessBridge().loadNavigationPoint(getUiContext(), hyperLinkDescription);
            getUiContext().navigateTo(navigationPoint);
        });

        searchButton.addActionListener(e->runSearch());

        FormLayout layout = FormLayout.createDefault(this);
        layout.add(0,0, minEntriesLabel ,FormLayout.LABEL_WEST);
        layout.add(1,0,minEntriesField, FormLayout.WEST);
        layout.add(2,0,searchButton, FormLayout.WEST);

        // The viewer spans all three columns below the input row; its column takes spare width and
        // its row may be crunched when space runs short.
        layout.add(0,1,3,1,reportViewer, FormLayout.WEST);

        layout.addColumnToFillIfSpaceAvailable(reportViewer, 10.0);
        layout.setRowToCrunchIfNecessary(reportViewer, 10);
    }

    /**
     * Converts the field value to a long when the call executes, so an entry of 1000 reaches
     * readLargeBusinessEvents as 1000L.
     */
    @Override
    protected final ServerAccessCall<Map<String, SimpleTableReport>> getServletCall() throws ServerAccessException {
        ServerAccessCall<Map<String, SimpleTableReport>> call = () -> {
            DevelopActionsServlet servlet = ServletAccess.get(DevelopActionsServlet.class);
            return  servlet.readLargeBusinessEvents(((NaturalFormattedNumber)minEntriesField.getValue()).longValue());
        };
        return call;
    }

    /**
     * Only the SearchPanel entry of the returned map is used. A new cell handler is set on each
     * run, and with more than one row the table is sorted on column index 3 before the viewer
     * refreshes.
     */
    private void runSearch(){
        Map<String, SimpleTableReport> dumpReports = fetchReports();
        SimpleTableReport report = dumpReports.get("SearchPanel");
        reportViewer.setSimpleTable(report, true);
        reportViewer.setCellEditorHandler(new UserSimpleTableReportCellHandler());
        if(report.getRowCount()>1)
            reportViewer.sort(3, true);
        reportViewer.refresh();
    }

    /**
     * Looks up the bridge singleton inside AccessController.doPrivileged, so the lookup runs with
     * this class's own permissions rather than those of its callers.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged(
                (PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
