/*
 * Shows a section's license revisions, with a read-only list on the left and the selected
 * revision's details on the right. Both halves read the "licenseRevisionList" value of the panel
 * model. initDPSection sets up panelModel and revisionModel, which initUI, activate and the
 * listeners need. Selecting a row loads that revision into revisionModel and swaps the empty
 * placeholder for the detail panel; index -1 swaps them back and clears the model. The "new
 * revision" link appends a revision to the shared list only when the last one is no longer new and
 * its valid-from is set and not in the future. It then flags hasRevisionChanges and selects the
 * new row.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.license.LicenseRevision;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import java.util.List;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LicenseRevisionsTab extends DPSectionTab {
    private final LNHyperlink newRevisionLink;
    private final ListEditor revisionList;
    private final LicenseRevisionPanel revisionDetailPanel;
    private final FormPanel emptyDetailPanel;
    private PanelModel panelModel;
    private LicenseRevisionModel revisionModel;

    LicenseRevisionsTab() {
        super(UIText.DE("Inhalt"), true);

        newRevisionLink = new LNHyperlink(UIText.DE("Neue Revision"));
        revisionList = new ListEditor();
        revisionDetailPanel = new LicenseRevisionPanel();
        emptyDetailPanel = new FormPanel(UIText.DE("Revision"), true);
    }

    protected void initDPSection(DPSection section) {
        this.panelModel = section.getDPSectionModel();
        this.revisionModel = new LicenseRevisionModel(section.getDPSectionModel());
        this.revisionDetailPanel.bindModel(section.getDetailPanelContext(), this.revisionModel);

        this.revisionList.setModel(new LicenseRevisionListModel(section.getDPSectionModel()));
        // The list editor cannot add, remove, move or print rows; new revisions come only from the
        // link, and the list model rejects inserts and edits.
        this.revisionList.setAddAndRemoveAvailable(false);
        this.revisionList.setMoveAvailable(false);
        this.revisionList.setPrintAvailable(false);
    }

    protected void activate() {
        this.revisionDetailPanel.activate();
        // On activation the newest revision, the last in the list, is selected; an empty list
        // leaves the selection unchanged.
        List<LicenseRevision> revisions = (List<LicenseRevision>) this.panelModel.getValue("licenseRevisionList");
        if (revisions.size() > 0) {
            this.revisionList.setSelection(revisions.size() - 1);
        }
    }

    protected void deactivate() {
        this.revisionDetailPanel.deactivate();
    }

    protected void initUI() {
        this.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);

        FormPanel leftPanel = new FormPanel(UIText.DE("Revisionen"), true);
        leftPanel.add(0, 0, this.newRevisionLink);
        leftPanel.add(0, 1, this.revisionList, FormLayout.BOTH_FILL);
        leftPanel.addRowToFillIfSpaceAvailable(this.revisionList);
        leftPanel.addColToFillIfSpaceAvailable(0);

        this.emptyDetailPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Keine Details verfügbar.")), FormAlignment.CENTER);
        this.emptyDetailPanel.addColToFillIfSpaceAvailable(0);
        this.emptyDetailPanel.addRowToFillIfSpaceAvailable(0);

        // both panels share the same cell; only one of them is visible at a time
        FormPanel detailPanel = new FormPanel(UIText.NIL, false);
        detailPanel.setBorder(BorderFactory.createEmptyBorder());
        detailPanel.setBackground(this.getBackground());
        detailPanel.add(0, 0, this.emptyDetailPanel, FormAlignment.BOTH_FILL);
        detailPanel.add(0, 0, this.revisionDetailPanel, FormAlignment.BOTH_FILL);
        detailPanel.addRowToFillIfSpaceAvailable(0);
        detailPanel.addColToFillIfSpaceAvailable(0);

        LeftRightSplitPane splitPane = new LeftRightSplitPane();
        splitPane.setOpaque(false);
        splitPane.setLeftComponent(leftPanel);
        splitPane.setRightComponent(detailPanel);
        // The divider starts at the left panel's preferred width, so the revision list is not cut
        // off at first.
        splitPane.setHorizontalDividerLocation(leftPanel.getPreferredSize().width);

        FormLayout formLayout = this.getContentPanelLayout();
        formLayout.add(0, 0, splitPane, FormAlignment.BOTH_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(0);
        formLayout.addRowToFillIfSpaceAvailable(0);

        this.newRevisionLink.addActionListener(ae -> addRevision());
        this.revisionList.addListEditorFocusedRowEditorListener(this::onRevisionSelected);
        // Nothing is selected yet, so the placeholder is shown and the revision model starts out
        // cleared.
        this.onRevisionSelected(-1);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean parentSetUsable) {
        // The link is usable only when the parent allows it and canAddRevision passes; every other
        // widget follows the default rule.
        if (usable == this.newRevisionLink) {
            return parentSetUsable && this.canAddRevision();
        } else {
            return super.shouldSetUsable(usable, parentSetUsable);
        }
    }

    private void addRevision() {
        // This is the same list object held by the panel model, so adding to it changes the model
        // directly; the property change fired below lets the list editor see the new row.
        List<LicenseRevision> revisionList = (List<LicenseRevision>) this.panelModel.getValue("licenseRevisionList");
        UTC_MS dateTime = UTC_MS.now();
        if (!revisionList.isEmpty()) {
            LicenseRevision lastRevision = revisionList.get(revisionList.size() - 1);
            // Allowed only when the last revision has been saved (not new) and its valid-from is
            // set and not after now. For example, a valid-from of tomorrow shows an error naming
            // that revision's number, and nothing is added.
            if (!lastRevision.isNewRevision() && !lastRevision.getValidFrom().isNIL() && lastRevision.getValidFrom().compareTo(dateTime) <= 0) {
                revisionList.add(lastRevision.createNewRevision(dateTime, Name.safeValueOf(SarahAccessBridge.getInstance().getUserName())));
            } else {
                LNOptionPane.showErrorMessage(this.newRevisionLink, this.newRevisionLink.getTextAsData(),
                        UIText.textDE("Die Revision #%1 ist noch nicht gültig. Bitte bearbeiten Sie die Revision #%1!")
                        .param("%1", Int32.valueOf(lastRevision.getRevisionNumber())).build());
                return;
            }
        } else {
            // With no revisions yet, the first one gets number 0 and is valid from now, recorded
            // under the current user's name.
            revisionList.add(new LicenseRevision(0, dateTime, Name.safeValueOf(SarahAccessBridge.getInstance().getUserName())));
        }
        this.panelModel.set("hasRevisionChanges", true);
        this.panelModel.firePropertyChange("licenseRevisionList");
        this.revisionList.setSelection(revisionList.size() - 1);
        // The appended revision is new, so canAddRevision would now fail; the link is disabled at
        // once instead of waiting for the next usable pass.
        this.newRevisionLink.setUsable(false);
    }

    private void onRevisionSelected(int index) {
        if (index == -1) {
            this.emptyDetailPanel.setVisible(true);
            this.revisionDetailPanel.setVisible(false);

            this.revisionModel.clearRevision();
        } else {
            List<LicenseRevision> revisions = (List<LicenseRevision>) this.panelModel.getValue("licenseRevisionList");
            LicenseRevision revision = revisions.get(index);

            this.revisionModel.setRevision(revision);
            // The detail panel is editable only while the tab is usable and the selected revision
            // itself allows editing.
            this.revisionDetailPanel.setUsable(this.isUsable() && this.revisionModel.isEditable());
            this.emptyDetailPanel.setVisible(false);
            this.revisionDetailPanel.setVisible(true);
        }
    }

    /**
     * Applies the same rule as addRevision without changing anything; an empty list always allows
     * the first revision.
     */
    private boolean canAddRevision() {
        List<LicenseRevision> revisionList = (List<LicenseRevision>) this.panelModel.getValue("licenseRevisionList");
        UTC_MS now = UTC_MS.now();
        if (!revisionList.isEmpty()) {
            LicenseRevision lastRevision = revisionList.get(revisionList.size() - 1);
            return !lastRevision.isNewRevision() && !lastRevision.getValidFrom().isNIL() && lastRevision.getValidFrom().compareTo(now) <= 0;
        }
        return true;
    }

    private static class LicenseRevisionListModel extends AbstractPanelModelListEditorModel<LicenseRevision> {
        /**
         * One format, cloned from the traversable left-aligned format, is shared by every cell,
         * including the master column of an empty row.
         */
        private static final LNCellFormat traversableCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private LicenseRevisionListModel(PanelModel panelModel) {
            super(panelModel, 0, 2, LNTableCellType.INTEGER_CELL_TYPE, "licenseRevisionList", new String[0]);
        }

        public void insertRow(int row, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getValue(int row, int col) {
            LicenseRevision rev = this.getList().get(row);
            switch (col) {
                case 0: return rev.getRevisionNumber();
                // Column 0 shows the revision number and column 1 shows valid-from converted to
                // UTC; any other index throws.
                case 1: return UTC.TYPE.convert(rev.getValidFrom());
                default: throw new IllegalArgumentException("invalid column index: " + col + "!");
            }
        }

        @Override
        public void setValue(int row, int col, @Nullable Object value) {
            throw new UnsupportedOperationException();
        }

        public LNCellFormat getCellFormat(int row, int col) {
            return LicenseRevisionListModel.traversableCellFormat;
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return LicenseRevisionListModel.traversableCellFormat;
        }

        @Override
        public @NotNull Data getColumnLabel(int col, int width) {
            switch (col) {
                // The headers match getValue's columns: "#" for the number and the valid-from
                // label for the date.
                case 0: return Text.valueOf("#");
                case 1: return UIText.DE("Gültig ab");
                default: throw new IllegalArgumentException("invalid column index: " + col + "!");
            }
        }
    }
}
