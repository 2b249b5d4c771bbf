package com.calnolio.summa.parser.stagingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.summa.client.widgets.ETLProcessSelectionField;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the UI for selecting the ETL processes that update the LNFWH before the import.
 */
public class LNFWHETLProcessPanel extends InnerFormPanel {

    /* ** CONSTANTS AND FIELDS ** */

    /**
     * The separate cell type for this panel
     */
    private static final LNTableCellType processCellType = new LNTableCellType("lnfwhETLProcess");

    /**
     *  The intro text explaining the usage of this field.
     */
    private static UIText introText = UIText.DE(
            "Vor dem Datenimport in den CalnoLio.Financial OLAP Server wird das CalnoLio.Financial Warehouse vorab aus " +
                    "den folgenden Datenquellen aktualisiert:");

    /**
     * The field for ETL process selection
     */
    private ETLProcessSelectionField processSelectionField = new ETLProcessSelectionField();

    /**
     * The section model
     */
    private final DPSectionModel sectionModel;

    /**
     * The process node list editor model
     */
    private final ProcessNodeListEditorModel processNodeModel;

    /**
     * The list editor for this panel
     */
    private final ListEditor processEditor = new ListEditor();

    /**
     * The explanatory text for this panel
     */
    private final MultiLineLabel introLabel = new MultiLineLabel(introText);

    /**
     * Construct a new LNFWHETLProcessPanel for the given section
     *
     * @param section the section
     */
    public LNFWHETLProcessPanel(DPSectionModel section) {
        this.sectionModel = section;
        // The model's constructor reads processSelectionField through the outer instance. That
        // field is set by its initializer before this constructor body runs.
        this.processNodeModel = new ProcessNodeListEditorModel(this.sectionModel);
        this.initProcessSelection();

        this.buildLayout();
        this.configureEditor();
    }

    /**
     * Configure the process list editor for this panel
     */
    private void configureEditor() {
        this.processEditor.setModel(this.processNodeModel);
        // Resolves the links built by getReference within the section's context.
        this.processEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(this.sectionModel.getContext()));
        this.processEditor.setMoveAvailable(false);
    }

    /**
     * Build the layout for this panel
     */
    private void buildLayout() {

        // The editor sits in its own panel so it fills that panel, while the outer layout
        // stretches it only horizontally. Spare vertical space goes to the intro label.
        InnerFormPanel editorPanel = new InnerFormPanel();
        FormLayout editorPanelLayout = FormLayout.createEmbeddedDefault(editorPanel);
        editorPanelLayout.add(0, 0, this.processEditor, FormLayout.BOTH_FILL);
        editorPanelLayout.addColumnToFillIfSpaceAvailable(0);
        editorPanelLayout.addRowToFillIfSpaceAvailable(0);

        final FormLayout layout = FormLayout.createEmbeddedDefault(this);
        layout.add(0, 0, LNLabel.createInnerHeadline(UIText.DE("CalnoLio.Financial Warehouse aktualisieren:")));
        layout.add(0, 1, this.introLabel, FormAlignment.BOTH_FILL);
        layout.add(0, 2, editorPanel, FormAlignment.HORIZONTAL_FILL);
        layout.addColumnToFillIfSpaceAvailable(this.introLabel);
        layout.addRowToFillIfSpaceAvailable(this.introLabel);

    }

    /**
     * Initializes Process-Selection
     */
    private void initProcessSelection() {
        this.processSelectionField.initSelectionField();
    }


    /**
     * The process node list editor model to configure the list editor
     */
    private final class ProcessNodeListEditorModel
            extends AbstractPanelModelListEditorModel<IdentifiableView> {

        /**
         * The left cell format for this editor model
         */
        LNCellFormat leftCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        /**
         * Construct a new ProcessNodeListEditorModel for the given section model
         *
         * @param sectionModel the section model holding the process nodes
         */
        private ProcessNodeListEditorModel(DPSectionModel sectionModel) {
            // Rows are the list stored under "etlProcessNodes" in the section model.
            super(sectionModel, 0, 1, LNFWHETLProcessPanel.processCellType, "etlProcessNodes");
            this.configureCellEditor();
        }

        /**
         * Adds without a duplicate check. Duplicates are refused in isMasterColumnValueInsertable,
         * which uses contains and so the views' equals.
         */
        public void insertRow(int row, Object mcValue) {
            this.getList().add(row, (IdentifiableView)mcValue);
            this.fireModelChanged();
        }

        public boolean isMasterColumnValueInsertable(Object value) {
            IdentifiableView view = (IdentifiableView)value;
            return !this.getList().contains(view);
        }

        /**
         * The only column holds the view itself, so the cell editor and renderer work on the whole
         * object.
         */
        public Object getValue(int row, int column) {
            return this.getList().get(row);
        }

        /**
         * Builds the internal link for the row from the "scriptSection_" prefix, the view's name
         * and its object ID.
         */
        public String getReference(int row, int column) {
            IdentifiableView view = (IdentifiableView)this.getList().get(row);
            return new ObjectIDNavigationPoint("scriptSection_", view.getNameData(), view.getObjectID())
                    .getInternalURL().toString();
        }

        /**
         * Only column 0 is writable; any other index throws.
         */
        public void setValue(int row, int column, Object value) {
            switch (column) {
                case 0:
                    this.getList().set(row, (IdentifiableView)value);
                    break;
                default :
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
            this.fireModelChanged();
        }

        /**
         * One shared format serves every cell and the empty insert row. Its editor is the process
         * selection field.
         */
        public LNCellFormat getCellFormat(int row, int column) {
            return this.leftCellFormat;
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return this.leftCellFormat;
        }

        @NotNull
        public Data getColumnLabel(int row, int column) {
            // Only index 0 exists, since the editor has a single column.
            switch (row) {
                case 0 :
                    return UIText.DE("Datenquelle für das CalnoLio.Financial Warehouse");
                default :
                    throw new IllegalStateException("snh: invalid column-index!");
            }
        }

        private void configureCellEditor() {
            this.leftCellFormat.setCellEditor(LNFWHETLProcessPanel.this.processSelectionField);
        }
    }
}
