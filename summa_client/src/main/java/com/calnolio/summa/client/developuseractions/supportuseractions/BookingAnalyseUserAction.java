/*
 * Opens the business-event analysis dialog by giving DiffViewDialogCreator three panels. The first
 * is a search panel for large business events. The second compares business events between a
 * loaded backup and the current database, and the third makes the same comparison for
 * NoBookingData. Every panel and tab is created anew on each execution, so no state carries over
 * between runs.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview.BusinessEventDumpAnalyserFormPanel;
import com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview.BusinessEventEntrySearchPanel;
import com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview.DiffViewDialogCreator;
import com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview.DumpAnalyserResultTab;
import com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview.NoBookingDataDumpAnalyserFormPanel;

import java.awt.event.ActionEvent;

import ln.base_data.text.Text;

public class BookingAnalyseUserAction extends ClientUserAction {

    public BookingAnalyseUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Analyse von Geschäftsvorfällen"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        final UIContext uiContext = getUIContext();

        final BusinessEventEntrySearchPanel businessEventEntrySearchPanel = new BusinessEventEntrySearchPanel(uiContext, Text.valueOf("Finde große Geschäftsvorfälle"));
        // The panels are passed in a fixed order: search, business-event comparison, then
        // NoBookingData comparison.
        DiffViewDialogCreator.showDialog(uiContext, getName(), businessEventEntrySearchPanel, createBusinessEventDumpAnalyserPanel(), createNoBookingDataDumpAnalyserPanel());
    }

    private BusinessEventDumpAnalyserFormPanel createBusinessEventDumpAnalyserPanel() {
        final UIContext uiContext = getUIContext();

        // Each result tab gets a caption, a flag that is true in all five tabs, a string
        // identifier and the UI context. The identifiers OnlyInDump and OnlyInCurrentDB are reused
        // in the NoBookingData panel.
        final DumpAnalyserResultTab onlyInDumpTab = new DumpAnalyserResultTab(Text.valueOf("Geschäftsvorfälle, die nur in der eingelesenen Sicherung vorkommen"), true, "OnlyInDump", uiContext);
        final DumpAnalyserResultTab onlyInCurrentDbTab = new DumpAnalyserResultTab(Text.valueOf("Geschäftsvorfälle, die nur in der aktuellen Sicherung vorkommen"), true, "OnlyInCurrentDB", uiContext);
        // okTab lists business events that differ between the two sources, under the identifier
        // DiffReport.
        final DumpAnalyserResultTab okTab = new DumpAnalyserResultTab(Text.valueOf("Geschäftsvorfälle, die Unterschiede aufweisen"), true, "DiffReport", uiContext);


        return new BusinessEventDumpAnalyserFormPanel(uiContext, Text.valueOf("Vergleich von Geschäftsvorfällen"), onlyInDumpTab, onlyInCurrentDbTab, okTab);
    }

    private NoBookingDataDumpAnalyserFormPanel createNoBookingDataDumpAnalyserPanel() {
        final UIContext uiContext = getUIContext();

        final DumpAnalyserResultTab onlyInDumpTab = new DumpAnalyserResultTab(Text.valueOf("NoBookingData, die nur in der eingelesenen Sicherung vorkommen"), true, "OnlyInDump", uiContext);
        final DumpAnalyserResultTab onlyInCurrentDbTab = new DumpAnalyserResultTab(Text.valueOf("NoBookingData, die nur in der aktuellen Sicherung vorkommen"), true, "OnlyInCurrentDB", uiContext);

        // Unlike the business-event panel, this one has no tab for differing entries, only the two
        // one-sided lists.
        return new NoBookingDataDumpAnalyserFormPanel(uiContext, Text.valueOf("Vergleich von NoBookingData"), onlyInDumpTab, onlyInCurrentDbTab);
    }

}
