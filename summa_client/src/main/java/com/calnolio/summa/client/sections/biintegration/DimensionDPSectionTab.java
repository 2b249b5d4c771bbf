/*
 * Shows the dimension subsets of a detail panel's model as an editable three-column list, with a
 * caption above a ListEditor. The rows come from the section model's "dimensionList" entry.
 * initDPSection must run before the editor is used: it takes the master section's model, prepares
 * a tree selection field as the first-column editor, and installs the list model and a hyperlink
 * handler. The list model turns picked tree nodes into subset containers, refuses a subset whose
 * object ID is already listed, and keeps cube-owned rows read-only and unremovable. First-column
 * links carry a subset's OID, which the handler parses back to find the row and build a view node.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetTreeDataNode;

import java.net.MalformedURLException;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class DimensionDPSectionTab extends DPSectionTab {

    /**
     * One cell type instance shared by every editor model of this tab, passed to the list model's
     * constructor.
     */
    private static final LNTableCellType editorCellType = new LNTableCellType("editorCellType");

    private final LNLabel introLabel = LNLabel.createCaption(UIText.DE("Die virtuelle Datenbank besteht aus den folgenden Dimensionen:"));

    /**
     * Assigned only in initDPSection; getDimensionSubsets and the hyperlink handler dereference
     * it, so they fail with a NullPointerException if used before that call.
     */
    private DPSectionModel sectionModel;

    private final ListEditor listEditor = new ListEditor();

    public DimensionDPSectionTab() {
        super(UIName.DE("Dimensionen"));
    }

    @Override
    public void setUsable(boolean editable) {
        super.setUsable(editable);
    }

    @Override
    protected void initDPSection(DPSection masterSection) {
        sectionModel = masterSection.getDPSectionModel();
        
        // The selection field is initialised before it is handed to the model, which installs it
        // as the cell editor of editable first-column cells.
        FinancialDimensionTreeSelectionField selectionField = new FinancialDimensionTreeSelectionField();
        selectionField.initSelectionField();

        listEditor.setModel(new DimensionSubsetEditorModel(sectionModel,
                selectionField));
        // The handler is an inner class, so its lookups read the live list through this tab's
        // getDimensionSubsets rather than a copy.
        listEditor.setHyperlinkHandler(new DimensionSubsetHyperlinkHandler(sectionModel.getContext()));
    }

    @Override
    protected void activate() {
    }

    @Override
    protected void deactivate() {
    }

    @Override
    protected void initUI() {
        // The caption sits in row 0 spanning the width, and the list editor goes in row 1 beneath
        // it.
        getContentPanelLayout().add(0, 0, introLabel,
                FormLayout.HORIZONTAL_FILL);

        getContentPanelLayout().add(0, 1, listEditor);
    }

    @SuppressWarnings("unchecked")
    private List<FinancialDimensionSubsetContainer> getDimensionSubsets() {
        // Unchecked cast: a value of another element type under "dimensionList" only fails later,
        // when the hyperlink handler iterates it.
        return (List<FinancialDimensionSubsetContainer>) sectionModel.get("dimensionList");
    }

    /**
     * Model for the subset list editor.
     */
    private static class DimensionSubsetEditorModel extends
            AbstractPanelModelListEditorModel<FinancialDimensionSubsetContainer> {

        /**
         * Labels are looked up by column index, so their order must match the column cases in
         * getValue and getCellFormat.
         */
        private final Data[] columnLabels = {
                UIText.DE("Dimension"),
                UIText.DE("Kurzbeschreibung (DE:BI-Integration)"),
                UIText.DE("Typ")};

        /**
         * Two separate clones, so setting a cell editor on the editable format leaves the
         * read-only format without one.
         */
        private final LNCellFormat editableCellFormat = LNCellFormatFactory.
                FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat readOnlyCellFormat = LNCellFormatFactory.
                FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private DimensionSubsetEditorModel(PanelModel dpSectionModel,
                FinancialDimensionTreeSelectionField dimensionSelectionField) {
            // Bound to the same "dimensionList" key that getDimensionSubsets reads, so rows edited
            // here are the rows the hyperlink handler searches.
            super(
                    dpSectionModel,
                    0,
                    3,
                    DimensionDPSectionTab.editorCellType,
                    "dimensionList",
                    new String[0]);
            editableCellFormat.setCellEditor(dimensionSelectionField);
        }

        @SuppressWarnings("unchecked")
        public boolean isMasterColumnValueInsertable(Object value) {
            // Returns false when any listed subset has the node's object ID, which keeps a subset
            // from being added twice; for example, with rows of OIDs 5 and 9, a node with ID 9 is
            // refused. The value must be a tree data node, otherwise the cast throws
            // ClassCastException.
            boolean isInsertablePosition = true;
            FinancialDimensionSubsetTreeDataNode assignedSubset = (FinancialDimensionSubsetTreeDataNode) value;
            {
                for (FinancialDimensionSubsetContainer subset : (List<FinancialDimensionSubsetContainer>) (List) getList()) {
                    if (subset.getOID() == assignedSubset.getObjectID()) {
                        isInsertablePosition = false;
                        break;
                    }
                }
            }
            return isInsertablePosition;
        }

        public boolean isRowRemovable(int row) {
            // Rows owned by the cube cannot be removed; all other rows can. An index outside the
            // list throws from get.
            boolean removable = true;
            @SuppressWarnings("unchecked")
            FinancialDimensionSubsetContainer subset =
                    (FinancialDimensionSubsetContainer) getList().get(row);
            if (subset.isOwnedByCube()) {
                removable = false;
            }
            return removable;
        }

        public void insertRow(int rowIndex, Object columnValue) {
            // A fresh container is filled from the picked node with updateBy, inserted at rowIndex
            // so later rows shift down, and listeners are notified afterwards.
            FinancialDimensionSubsetTreeDataNode treeNode = (FinancialDimensionSubsetTreeDataNode) columnValue;
            FinancialDimensionSubsetContainer subset = new FinancialDimensionSubsetContainer();
            {
                subset.updateBy(treeNode);
            }
            getList().add(rowIndex, subset);
            fireModelChanged();
        }

        public Object getValue(int row, int column) {
            @SuppressWarnings("unchecked")
            FinancialDimensionSubsetContainer subset = (FinancialDimensionSubsetContainer) getList().get(row);
            // Column 0 returns the whole container for the editor to render and link. Column 2
            // yields null when the subset has no type; otherwise it yields the text "Financial
            // Dimension Subset - %1" with the type's name put in for %1.
            switch (column) {
                case 0:
                    return subset;
                case 1:
                    return subset.getDescription();
                case 2:
                    return (subset.getDimensionType() == null) ? null
                                                               : UIText.textDE(
                            "Financial Dimension Subset - %1").param("%1",
                            subset.getDimensionType().getTypeName()).build();
                default:
                    throw new IllegalStateException("snh: unknown columnIndex!");
            }
        }

        @SuppressWarnings({"unchecked"})
        public String getReference(int row, int col) {
            // Only column 0 carries a link. Its internal URL is built from the subset's name and
            // OID, and DimensionSubsetHyperlinkHandler later parses that OID back out.
            switch (col) {
                case 0:
                    FinancialDimensionSubsetContainer subset = (FinancialDimensionSubsetContainer) getList().get(row);
                    ObjectIDNavigationPoint navigationPoint = new ObjectIDNavigationPoint("businessIntelligenceIntegration_",
                            subset.getName(),
                            subset.getOID());
                    return navigationPoint.getInternalURL().toString();
                default:
                    return null;
            }
        }

        public void setValue(int row, int column, Object value) {
            // Whatever column was edited, the whole row is replaced by a new container built from
            // the node. Unlike insertRow, no duplicate check runs here.
            FinancialDimensionSubsetTreeDataNode newSubsetTreeDataNode = (FinancialDimensionSubsetTreeDataNode) value;
            FinancialDimensionSubsetContainer newSubset = new FinancialDimensionSubsetContainer();
            {
                newSubset.updateBy(newSubsetTreeDataNode);
            }
            getList().set(row, newSubset);
            fireModelChanged();
        }

        @NotNull
        public Data getColumnLabel(int columnIndex, int columnCount) {
            // Indexes the three labels directly; a column index of 3 or more throws
            // ArrayIndexOutOfBoundsException.
            return columnLabels[columnIndex];
        }

        @Override
        public LNCellFormat getCellFormat(int row, int col) {
            // The first column is editable only for subsets not owned by the cube. Columns 1 and 2
            // get a fresh clone on each call with no editor set, so they stay read-only.
            switch (col) {
                case 0:
                    @SuppressWarnings("unchecked")
                    FinancialDimensionSubsetContainer subset =
                            (FinancialDimensionSubsetContainer) getList().get(row);
                    return subset.isOwnedByCube() ? readOnlyCellFormat
                                                  : editableCellFormat;
                case 1:
                    return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.
                            cloneFormat();
                case 2:
                    return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.
                            cloneFormat();
                default:
                    throw new IllegalStateException("snh: unknown columnIndex!");
            }
        }

        /**
         * The empty entry row always uses the editable format, so the tree selection field is
         * available for adding a new subset.
         */
        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return editableCellFormat;
        }
    }

    /**
     * Resolves first-column links back to subsets by reading the section model's list through the
     * enclosing tab.
     */
    private class DimensionSubsetHyperlinkHandler extends BIIntegrationHyperlinkHandler {

        private DimensionSubsetHyperlinkHandler(DetailPanelContext context) {
            super(context);
        }

        /**
         * Parses the URL for its object ID and scans every subset; because the loop does not
         * break, the last subset with that OID wins. An unparsable URL ends in
         * IllegalStateException. A missing or invalid subset yields null; otherwise the method
         * returns a tree node built from the subset's fields.
         */
        public IdentifiableView getIdentifiableView(
                String internalUrl) {
            FinancialDimensionSubsetContainer matchingSubSet = null;
            {
                try {
                    InternalURL parsedUrl =
                            InternalURL.tryParseInternalReference(internalUrl);
                    long objID = parsedUrl.getObjectID();
                    for (FinancialDimensionSubsetContainer subSet : getDimensionSubsets()) {
                        if (subSet.getOID() == objID) {
                            matchingSubSet = subSet;
                        }
                    }

                } catch (MalformedURLException e) {
                    throw new IllegalStateException("snh: unable to parse internalUrl!");
                }
            }

            if (matchingSubSet == null || !matchingSubSet.isValid()) {
                return null;
            }

            // The class name passed here comes from getSubsetClassName, so the subset's dimension
            // type must be one of the mapped types.
            FinancialDimensionSubsetTreeDataNode dataNode = new FinancialDimensionSubsetTreeDataNode(
                    matchingSubSet.getOID(),
                    matchingSubSet.getName(),
                    getSubsetClassName(matchingSubSet.getDimensionType()),
                    matchingSubSet.getDimensionType(),
                    matchingSubSet.getDescription(),
                    false,
                    Symbol.BII_NODE,
                    Resources.FORMAT_CONTENT_BLUE);
            dataNode.setShowChangeEventProtocolEnabled();
            return dataNode;
        }

        /**
         * Maps each dimension type to a fully qualified subset class name, with five types sharing
         * the default class. Any other type throws IllegalStateException, and a null type throws
         * NullPointerException at the switch.
         */
        private String getSubsetClassName(final DimensionType type) {
            switch (type) {
                case ACCOUNT:
                    return "com.calnolio.summa.database.model.biintegration.financialdimensions.AccountDimensionSubset";
                case CONSOLIDATIONUNIT:
                    return "com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableDimensionSubset";
                case DISPLAYCURRENCY:
                case DATALEVEL:
                case TRANSACTIONTYPE:
                case YEARTODATE:
                case ADJUSTMENTLEVEL:
                    return "com.calnolio.summa.database.model.biintegration.financialdimensions.DefaultDimensionSubset";
                case LEGALENTITYPARTNER:
                    return "com.calnolio.summa.database.model.biintegration.financialdimensions.LegalEntityPartnerDimensionSubset";
                case PERIOD:
                    return "com.calnolio.summa.database.model.biintegration.financialdimensions.PeriodDimensionSubset";
                default:
                    throw new IllegalStateException("snh: invalid enum type");
            }
        }
    }
}
