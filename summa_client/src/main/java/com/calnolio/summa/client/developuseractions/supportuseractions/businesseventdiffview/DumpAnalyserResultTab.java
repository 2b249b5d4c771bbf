/*
 * Tab that shows one named report from the analysis result map in a table viewer, with hyperlinks
 * that navigate inside the given UI context. The owning analyser panel calls buildLayout once and
 * then calls showReport after each analysis, passing the whole map.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.UserSimpleTableReportCellHandler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Es wird nur der Analyse Resultat im richtigen Format angezeigt.
 * Es wird daher angenommen, dass die Daten durch das Servlet vorbereitet worden sind.
 */
public class DumpAnalyserResultTab extends FormPanel {

    private final SimpleTableReportViewer viewer = new SimpleTableReportViewer();

    /**
     * Key under which this tab's report is looked up in the result map.
     */
    private final String reportName;

    private final UIContext uiContext;

    public DumpAnalyserResultTab(@NotNull Data title, boolean scrollable, String reportName, UIContext uiContext){
        super(title, scrollable);
        this.reportName=reportName;
        this.uiContext = uiContext;
    }

    /**
     * Links resolve through the access bridge to navigation points, and the viewer fills all the
     * space of the tab in both directions.
     */
    void buildLayout(){
        viewer.setHyperlinkHandler(hyperlinkDescription->{
            NavigationPoint navigationPoint = getAccessBridge().loadNavigationPoint(uiContext, hyperlinkDescription);
            uiContext.navigateTo(navigationPoint);
        });
        FormLayout layout = FormLayout.createDefault(this);
        layout.add(0,0,viewer, FormLayout.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(viewer);
        layout.addRowToFillIfSpaceAvailable(viewer);
    }

    /**
     * A missing entry leaves the viewer showing its previous content. Otherwise the table is
     * replaced and a fresh cell handler is set. With two or more rows the table is sorted on
     * column index 0 before refreshing, and a single-row report is shown unsorted.
     */
    void showReport(Map<String, SimpleTableReport> reports){
        SimpleTableReport report = reports.get(reportName);
        if(report!=null){
            viewer.setSimpleTable(report, true);
            viewer.setCellEditorHandler(new UserSimpleTableReportCellHandler());
            if(report.getRowCount()>1){
                int salesColumIndex = 0;
                viewer.sort(salesColumIndex,true);
            }
            viewer.refresh();
        }
    }

    /**
     * The bridge lookup runs inside doPrivileged, with this class's own permissions.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged(
                (PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
