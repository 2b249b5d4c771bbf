/*
 * Detail panel tab listing the sub ledgers assigned to a general ledger, shown in a list editor
 * bound to the section model's assignedSubLedgers key. Rows can be reordered but not added or
 * removed, and each row links to its sub ledger through an internal URL. On each activation the
 * tab is shown or hidden according to the model's debitEqualsCredit value.
 */
package com.calnolio.summa.client.sections.ledger.tabs;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

public class AssignedSubLedgersTab extends DPSectionTab {

    /**
     * There is one editor per tab. initDPSection gives it its model and hyperlink handler, and
     * initUI places it in the layout.
     */
    private final ListEditor listEditor = new ListEditor();
    private DPSectionModel sectionModel;

    public AssignedSubLedgersTab() {
        super(UIName.DE("Nebenbücher"));
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        sectionModel = dpSection.getDPSectionModel();
        // The UI context comes from the current UI container, not from the DP section, and is used
        // only for the hyperlink handler.
        UIContext uiContext = UIController.getInstance().getCurrentUIContainer().getUIContext();
        SubLedgerListModel subLedgerListModel = new SubLedgerListModel(sectionModel, "assignedSubLedgers");
        listEditor.setModel(subLedgerListModel);
        // Options: bottom-up row(s) move (vice versa), and add/remove
        listEditor.setMoveAvailable(true);
        // Rows can be moved but not added or removed, which matches the list model, whose
        // insertRow always throws.
        listEditor.setAddAndRemoveAvailable(false);

        // makes links clickable
        listEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(uiContext));
    }

    @Override
    protected void activate() {
        // Visibility is refreshed on every activation, so a change of debitEqualsCredit takes
        // effect the next time the tab is shown.
        updateShow();
    }

    @Override
    protected void deactivate() {
    }

    @Override
    protected void initUI() {
        final FormLayout formLayout = getContentPanelLayout();

        formLayout.add(0, 0, 1, 1,
                new LNLabel(UIText.DE("Folgende Nebenbücher sind diesem Hauptbuch zugeordnet:")),
                FormAlignment.HORIZONTAL_FILL);
        formLayout.add(0, 1, 1, 1,
                listEditor,
                FormAlignment.HORIZONTAL_FILL);
    }

    private void updateShow() {
        // The flag is read as a Boolean and passed straight to setShow.
        Boolean debitEqualsCredit = (Boolean) sectionModel.get("debitEqualsCredit");
        setShow(debitEqualsCredit);
    }

    /**
     * List model of the assigned sub ledgers; rows cannot be inserted
     */
    private static class SubLedgerListModel extends SimplePanelModelListEditorModel<IdentifiableView> {

        /**
         * Cells use a left-aligned traversable format and refuse copy and paste. The single column
         * is captioned with the German word for sub ledger.
         */
        private SubLedgerListModel(DPSectionModel dpModel, String listKey) {
            super(dpModel, listKey, UIText.DE("Nebenbuch"), LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT,
                    LNTableCellType.NO_COPY_PASTE_SUPPORTED);
        }

        @Override
        public void insertRow(int index, Object parameters) {
            throw new UnsupportedOperationException("snh - not implemented yet: insertRow");
        }

        @Override
        public String getReference(int ixRow, int ixColumn) {
            // The link target is built from the row's object ID, so each row navigates to its own
            // sub ledger. The column index is not used.
            return InternalURL.create((getList().get(ixRow)).getObjectID()).toString();
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return null;
        }
    }
}
