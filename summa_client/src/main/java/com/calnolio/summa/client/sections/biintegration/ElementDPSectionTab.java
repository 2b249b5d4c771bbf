/*
 * Tab titled "Elemente" that lists a dimension subset's element configurations in a ListEditor
 * bound to the model's "elementConfiguration" key. Each row pairs an element view with a hierarchy
 * type. The hierarchy column appears only for account, consolidation-unit and legal-entity-partner
 * dimensions. The list model reads the parent's "dimensionType" and view config to build the
 * element cell format. When a property change for "elementConfiguration" or "dimensionType"
 * arrives, it rebuilds that format and the hierarchy combo editor.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.ElementConfigurationContainer;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class ElementDPSectionTab extends DPSectionTab {

    private final ListEditor editor = new ListEditor();

    public ElementDPSectionTab() {
        super(UIName.DE("Elemente"));
    }

    @Override
    protected void initDPSection(DPSection masterSection) {
        // A new list model is built on each initDPSection call. The cast means the master section
        // must be a DimensionSubsetDPSection.
        ElementConfigurationEditorModel model = new ElementConfigurationEditorModel(
                masterSection.getDPSectionModel(),
                ((DimensionSubsetDPSection) masterSection).getViewConfig());
        editor.setModel(model);
    }

    @Override
    protected void activate() {
    }

    @Override
    protected void deactivate() {
    }

    @Override
    protected void initUI() {
        getContentPanelLayout().add(0, 0, editor);
    }

    private static final class ElementConfigurationEditorModel extends AbstractPanelModelListEditorModel<ElementConfigurationContainer>
            implements PropertyChangeListener {

        /**
         * Column 1 uses the hierarchy cell type; every other column uses the element cell type.
         */
        static final LNTableCellType hierarchyCellType = new LNTableCellType("hierarchy");
        static final LNTableCellType elementCellType = new LNTableCellType("element");
        final Data[] columnLabels = {UIText.DE("Element"), UIText.DE("Hierarchie")};
        final LNCellFormat centeredFormat = LNCellFormatFactory.
                FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        final PanelModel panelModel;
        final ClarkAppFrameViewConfig viewConfig;
        /**
         * Not final because refreshElementFormat replaces it whenever the dimension type or
         * configuration changes.
         */
        LNCellFormat elementFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.
                cloneFormat();

        private ElementConfigurationEditorModel(final PanelModel panelModel,
                final ClarkAppFrameViewConfig viewConfig) {
            super(panelModel, 0, elementCellType, "elementConfiguration",
                  new String[]{"dimensionType"});
            this.panelModel = panelModel;
            this.viewConfig = viewConfig;
            // Both formats are prepared here, so the editor has them before any property change
            // event arrives.
            refreshElementFormat();
            refreshCellEditor();
        }

        @Override
        public int getColumnCount() {
            // Evaluated on each call, so a changed dimension type adds or drops the hierarchy
            // column without rebuilding the model.
            return supportsHierarchy() ? 2 : 1;
        }

        public void insertRow(int rowIndex, Object columnValue) {
            // New rows start with hierarchy type THIS.
            getList().add(rowIndex, new ElementConfigurationContainer(
                    (IdentifiableView) columnValue,
                    ElementHierarchyType.THIS));
            fireModelChanged();
        }

        @Override
        public Object getValue(int row, int column) {
            ElementConfigurationContainer configuration = (ElementConfigurationContainer) getList().get(row);
            switch (column) {
                case 0:
                    return configuration.getIdentifiableView();
                case 1:
                    return configuration.getHierarchyType();
                default:
                    throw new IllegalStateException("snh: unknown columnIndex!");
            }
        }

        @Override
        public void setValue(int row, int column, Object value) {
            // Changing the element replaces the whole container and resets its hierarchy to THIS.
            // Any other column sets the hierarchy on the existing container in place. A null
            // hierarchy is ignored and fires no change event.
            switch (column) {
                case 0:
                    getList().set(row, new ElementConfigurationContainer(
                            (IdentifiableView) value,
                            ElementHierarchyType.THIS));
                    break;
                default:
                    if (value == null) {
                        return;
                    }
                    ((ElementConfigurationContainer) getList().get(row)).setHierarchyType(
                            (ElementHierarchyType) value);
                    break;
            }
            fireModelChanged();
        }

        @NotNull
        @Override
        public Data getColumnLabel(int columnIndex, int columnCount) {
            // Indexes the two labels directly; a column index of 2 or more throws
            // ArrayIndexOutOfBoundsException.
            return columnLabels[columnIndex];
        }

        @Override
        public LNCellFormat getCellFormat(int row, int col) {
            switch (col) {
                case 0:
                    return elementFormat;
                case 1:
                    return centeredFormat;
                default:
                    throw new IllegalStateException("snh: unknown columnIndex!");
            }
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return elementFormat;
        }

        @Override
        public LNTableCellType getCellType(int row, int col) {
            if (col == 1) {
                return hierarchyCellType;
            }
            return elementCellType;
        }

        private boolean supportsHierarchy() {
            // A missing (null) or other dimension type gives false, which leaves the table with
            // only the element column.
            final DimensionType type = (DimensionType) panelModel.get(
                    "dimensionType");
            return type == DimensionType.ACCOUNT ||
                    type == DimensionType.CONSOLIDATIONUNIT ||
                    type == DimensionType.LEGALENTITYPARTNER;
        }

        private void refreshElementFormat() {
            // The element editor format depends on the current dimension type and the view config,
            // which is why it is rebuilt whenever either event arrives.
            elementFormat = DimensionCellFormats.createEditorFormat(
                    (DimensionType) panelModel.get("dimensionType"),
                    viewConfig);
        }

        private void refreshCellEditor() {
            // A new combo model and field are built on each call. They are set on the same
            // centeredFormat instance, so getCellFormat keeps returning that object with the new
            // editor.
            final HierarchyTypeComboBoxModel comboBoxModel =
                    new HierarchyTypeComboBoxModel();
            final ListSelectionField field =
                    new ListSelectionField(comboBoxModel);
            centeredFormat.setCellEditor(field);
            centeredFormat.setCellContentFormatter(
                    new HierarchyTypeCellFormatter());
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Both property names trigger the same rebuild, and the superclass always handles the
            // event afterwards.
            if (event.getPropertyName().equals("elementConfiguration")) {
                refreshElementFormat();
                refreshCellEditor();
            }
            else
            if (event.getPropertyName().equals("dimensionType")) {
                refreshElementFormat();
                refreshCellEditor();
            }
            super.propertyChange(event);
        }

        /**
         * Offers every ElementHierarchyType in declaration order, and keeps the selected value in
         * a local field.
         */
        private static final class HierarchyTypeComboBoxModel extends DefaultLNComboBoxModel {

            private ElementHierarchyType selectedType;

            @Override
            public void setSelectedItem(Object anItem) {
                selectedType = (ElementHierarchyType) anItem;
            }

            @Override
            public Object getSelectedItem() {
                return selectedType;
            }

            @Override
            public Object getElementAt(int index) {
                return ElementHierarchyType.values()[index];
            }

            @Override
            public int getSize() {
                return ElementHierarchyType.values().length;
            }
        }

        private static final class HierarchyTypeCellFormatter extends DefaultLNCellContentFormatter {

            public HierarchyTypeCellFormatter() {
                super(true, true);
            }

            @Override
            public String toString(Object value) {
                // Only hierarchy types get display text, from their toString; any other value,
                // null included, yields null.
                if (value instanceof ElementHierarchyType) {
                    return ((ElementHierarchyType) value).toString();
                }
                return null;
            }
        }
    }
}
