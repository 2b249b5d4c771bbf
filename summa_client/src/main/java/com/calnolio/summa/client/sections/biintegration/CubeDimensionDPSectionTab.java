/*
 * Lets the user split a cube's dimensions between two lists held in the section's DPSectionModel:
 * "dimensionList" of FinancialDimensionSubsetContainer entries, edited in dimensionEditor, and
 * "slice" of SliceElementContainer entries, edited in sliceEditor. The two inner list editor
 * models move a dimension type from one list to the other. Removing a row in one editor adds a new
 * entry of the same dimension type to the other list, and inserting a row takes the chosen entry
 * out of the other list. Each move changes both lists obtained through dpSectionModel.get and then
 * fires change events for both properties. The tab listens to those events and refreshes the two
 * combobox item models, so each editor's empty-row picker offers the entries currently in the
 * opposite list, and initDPSection must run before the editor models are used.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.biintegration.SliceElementContainer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * A section tab for editing the list of dimensions of a cube.
 */
public class CubeDimensionDPSectionTab extends DPSectionTab implements PropertyChangeListener{

    private final LNLabel dimensionsCaption = LNLabel.createCaption(
            UIText.DE("Der Cube besteht aus den folgenden Dimensionen:"));

    private final LNLabel elementsCaption = LNLabel.createCaption(
            UIText.DE("Somit sind die Elemente innerhalb der folgenden Dimensionen festgelegt:"));

    /**
     * sliceEditor shows the "slice" list and dimensionEditor the "dimensionList" list; their
     * models are set in initDPSection.
     */
    private final ListEditor sliceEditor = new ListEditor();
    private final ListEditor dimensionEditor = new ListEditor();

    /**
     * Holds the current "dimensionList" entries; its selection field is the master-cell editor of
     * the slice editor's empty row, so picking an entry there moves that dimension into the slice
     * list.
     */
    private final DefaultLNComboBoxModel dimensionItemModel = new DefaultLNComboBoxModel();
    private final ListSelectionField dimensionSelectionField = new ListSelectionField(dimensionItemModel);

    /**
     * Holds the current "slice" entries; its selection field serves the dimension editor's empty
     * row, so picking an entry there moves that slice back into the dimension list.
     */
    private final DefaultLNComboBoxModel sliceItemModel =  new DefaultLNComboBoxModel();
    private final ListSelectionField sliceSelectionField = new ListSelectionField(sliceItemModel);

    /**
     * Both are set in initDPSection and are null before it; the inner models read dpSectionModel
     * on every call.
     */
    private DPSectionModel dpSectionModel;
    private ClarkAppFrameViewConfig viewConfig;

    public CubeDimensionDPSectionTab() {
        super(UIName.DE("Dimensionen"));
    }

    /**
     * The cast requires section to be a CubeDPSection, else a ClassCastException is thrown. The
     * item models are filled once here from the current lists; after that they change only through
     * propertyChange.
     */
    protected void initDPSection(final DPSection section) {
        dpSectionModel = section.getDPSectionModel();
        CubeDPSection cubeSection = (CubeDPSection) section;
        viewConfig = cubeSection.getViewConfig();

        sliceEditor.setModel(new SliceListEditorModel(dpSectionModel));
        dimensionEditor.setModel(new DimensionListEditorModel(dpSectionModel));

        dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("dimensionList", this);
        dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("slice", this);

        dimensionItemModel.setItemList(getDimensionSubsets());
        sliceItemModel.setItemList(getSlices());
    }

    /**
     * Stacks caption, dimension editor, caption and slice editor in column 0, rows 0 to 3; the
     * renderers make both pickers show dimension type names.
     */
    protected void initUI() {

        dimensionSelectionField.setRenderer(new DimensionTypeRenderer());
        sliceSelectionField.setRenderer(new SliceElementRenderer());

        getContentPanelLayout().add(0, 0, dimensionsCaption);
        getContentPanelLayout().add(0, 1, dimensionEditor);
        getContentPanelLayout().add(0, 2, elementsCaption);
        getContentPanelLayout().add(0, 3, sliceEditor);
    }

    protected void activate() {

    }

    protected void deactivate() {

    }

    /**
     * Unchecked cast of the model's "dimensionList" value. Callers change the returned list
     * directly and then fire the property change themselves.
     */
    private List<FinancialDimensionSubsetContainer> getDimensionSubsets() {
        return (List<FinancialDimensionSubsetContainer>) dpSectionModel.get("dimensionList");
    }

    private List<SliceElementContainer> getSlices() {
        return (List<SliceElementContainer>) dpSectionModel.get("slice");
    }

    /**
     * Table model for the slice list: column 0 shows the dimension type name, column 1 the
     * editable element value.
     */
    private final class SliceListEditorModel extends AbstractPanelModelListEditorModel<SliceElementContainer> {

        private final LNCellFormat traversableLeftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat masterRowEditFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private final Data[] columnLabels = {
                UIText.DE("Dimension"),
                UIText.DE("Element")
        };

        public SliceListEditorModel(final PanelModel model) {
            super(model, 0, 2, LNTableCellType.NO_COPY_PASTE_SUPPORTED, "slice", new String[0]);
            // The empty row's master cell edits with dimensionSelectionField, which offers the
            // entries of "dimensionList".
            masterRowEditFormat.setCellEditor(dimensionSelectionField);
        }

        @Override
        public void removeRows(final List<Integer> rowsToRemove) {

            // Rows are first turned into objects and then removed by object, because removing by
            // index one at a time would shift later rows. For rows [1, 2] of [a, b, c], removal by
            // index would take b and then hit index 2 of [a, c] and fail, while this loop takes b
            // and c.
            List<SliceElementContainer> toRemove = new ArrayList<SliceElementContainer>();

            for (Integer rowToRemove : rowsToRemove) {
                int rowIndex = rowToRemove;
                toRemove.add(getSlices().get(rowIndex));
            }

            for (SliceElementContainer container : toRemove) {

                // List.remove(Object) drops the first entry equal to container.
                getSlices().remove(container);

                // A removed slice goes back to the dimension list as a new subset container that
                // carries only its dimension type, appended at the end.
                FinancialDimensionSubsetContainer subsetContainer = new FinancialDimensionSubsetContainer(
                        Name.NIL,
                        -1L,
                        container.getDimensionType(),
                        null,
                        false);

                getDimensionSubsets().add(subsetContainer);
            }

            // Both lists changed, so both properties are fired; propertyChange then refreshes both
            // picker item models.
            dpSectionModel.firePropertyChange("dimensionList");
            dpSectionModel.firePropertyChange("slice");
        }

        /**
         * object is the entry picked in the empty row's master cell and must be a
         * FinancialDimensionSubsetContainer, else a ClassCastException is thrown. The entry leaves
         * the dimension list, and an empty slice of its dimension type is inserted at index.
         */
        public void insertRow(final int index, final Object object) {

            FinancialDimensionSubsetContainer container = (FinancialDimensionSubsetContainer) object;
            getDimensionSubsets().remove(container);

            SliceElementContainer sliceContainer = container.createEmptySliceContainer();
            getSlices().add(index, sliceContainer);

            dpSectionModel.firePropertyChange("dimensionList");
            dpSectionModel.firePropertyChange("slice");
        }

        @Override
        public Object getValue(final int rowIndex, final int columnIndex) {

            final SliceElementContainer sliceElement = getSlices().get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return sliceElement.getDimensionType().getTypeName();
                case 1:
                    return sliceElement.getValue();
                default:
                    throw new IllegalArgumentException("snh: invalid columnIndex!");
            }
        }

        @Override
        public void setValue(final int rowIndex, final int columnIndex, final Object object) {

            // Column 0 is ignored, so a slice's dimension changes only by removing and re-adding
            // the row; column 1 stores the value on the slice and fires "slice".
            switch (columnIndex) {
                case 0:
                    break;
                case 1:
                    getSlices().get(rowIndex).setValue(object);
                    dpSectionModel.firePropertyChange("slice");
                    break;
                default:
                    throw new IllegalArgumentException("snh: invalid columnIndex!");
            }
        }
        
        @Override
        public @NotNull Data getColumnLabel(final int rowIndex, final int columnIndex) {
            return columnLabels[rowIndex];
        }

        /**
         * Column 1's editor format is built on each call from the row's dimension type and the
         * view config, so each row's value editor follows its own dimension.
         */
        public LNCellFormat getCellFormat(final int rowIndex, final int columnIndex) {

            final SliceElementContainer sliceElement = getSlices().get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return traversableLeftFormat;
                case 1:
                    return DimensionCellFormats.createEditorFormat(sliceElement.getDimensionType(), viewConfig);
                default:
                    throw new IllegalArgumentException("snh: unknown columnIndex!");
            }
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return masterRowEditFormat;
        }


    }

    /**
     * Table model for the dimension list: column 0 shows the dimension type name, column 1 the
     * subset container itself.
     */
    private final class DimensionListEditorModel extends AbstractPanelModelListEditorModel<FinancialDimensionSubsetContainer> {

        private final LNCellFormat traversableLeftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat masterRowEditFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private final Data[] columnLabels = {
                UIText.DE("Dimension"),
                UIText.DE("Financial Dimension Subset")
        };

        private DimensionListEditorModel (final PanelModel model) {
            super(model, 0, 2, LNTableCellType.NO_COPY_PASTE_SUPPORTED, "dimensionList", new String[0]);
            // The empty row's master cell edits with sliceSelectionField, which offers the entries
            // of "slice".
            masterRowEditFormat.setCellEditor(sliceSelectionField);
        }

        @Override
        public void removeRows(final List<Integer> rowsToRemove) {

            List<FinancialDimensionSubsetContainer> toRemove = new ArrayList<FinancialDimensionSubsetContainer>();

            for (Integer rowToRemove : rowsToRemove) {
                int rowIndex = rowToRemove;
                toRemove.add(getDimensionSubsets().get(rowIndex));
            }

            for (FinancialDimensionSubsetContainer container : toRemove) {

                getDimensionSubsets().remove(container);

                // A removed dimension moves to the slice list as an empty slice of its dimension
                // type, appended at the end.
                SliceElementContainer sliceContainer = container.createEmptySliceContainer();
                getSlices().add(sliceContainer);
            }

            dpSectionModel.firePropertyChange("dimensionList");
            dpSectionModel.firePropertyChange("slice");
        }

        /**
         * object must be a SliceElementContainer picked in the empty row; that slice is dropped
         * and a new subset container carrying only its dimension type is inserted at index.
         */
        public void insertRow(final int index, final Object object) {

            SliceElementContainer container = (SliceElementContainer) object;
            getSlices().remove(container);

            FinancialDimensionSubsetContainer subsetContainer = new FinancialDimensionSubsetContainer(
                    Name.NIL,
                    -1L,
                    container.getDimensionType(),
                    null,
                    false);

            getDimensionSubsets().add(index, subsetContainer);

            dpSectionModel.firePropertyChange("dimensionList");
            dpSectionModel.firePropertyChange("slice");
        }

        @Override
        public Object getValue(final int rowIndex, final int columnIndex) {

            final FinancialDimensionSubsetContainer subsetContainer = getDimensionSubsets().get(rowIndex);

            switch (columnIndex) {
                case 0:
                    // Returns null when the row or its dimension type is null, instead of failing
                    // on getTypeName.
                    return subsetContainer == null || subsetContainer.getDimensionType() == null ?
                            null :
                            subsetContainer.getDimensionType().getTypeName();
                case 1:
                    return subsetContainer;
                default:
                    throw new IllegalStateException("snh: invalid ColumnIndex!");
            }
        }

        @Override
        public void setValue(final int rowIndex, final int columnIndex, final Object object) {

            // Only column 1 is handled; other columns and a null value change nothing. The chosen
            // container updates the row's existing object through updateBy instead of replacing
            // the list entry, and then "dimensionList" is fired.
            switch (columnIndex) {
                case 1:
                    FinancialDimensionSubsetContainer container = (FinancialDimensionSubsetContainer) object;
                    if (object != null) {
                        getDimensionSubsets().get(rowIndex).updateBy(container);
                        dpSectionModel.firePropertyChange("dimensionList");
                    }
                    break;
            }
        }

        @Override
        public @NotNull Data getColumnLabel(final int rowIndex, final int columnIndex) {
            return columnLabels[rowIndex];
        }

        public LNCellFormat getCellFormat(final int rowIndex, final int columnIndex) {

            final FinancialDimensionSubsetContainer container = getDimensionSubsets().get(rowIndex);

            switch (columnIndex) {
                case 1:
                    // Column 1 gets a list format built per call from the section context and the
                    // row's dimension type; every other column gets the shared traversable format.
                    return DimensionCellFormats.createListFormat(dpSectionModel.getContext(), container.getDimensionType());
                default:
                    return traversableLeftFormat;
            }
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return masterRowEditFormat;
        }
    }
    
    /**
     * Refreshes a picker's item model from the event's new value, which must be a List. Events for
     * other property names are ignored. This keeps each editor's empty-row picker in step with the
     * opposite list.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        
        if (event.getPropertyName().equals("dimensionList")) {
            dimensionItemModel.setItemList((List<?>) event.getNewValue());
        }
        else if (event.getPropertyName().equals("slice")) {
            sliceItemModel.setItemList((List<?>) event.getNewValue());
        }
    }
    
    /**
     * Shows a FinancialDimensionSubsetContainer by its dimension type name; other values, such as
     * null, keep the default rendering.
     */
    private static class DimensionTypeRenderer extends DefaultListCellRenderer {
        
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                      final boolean isSelected, final boolean cellHasFocus) {
            
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            if (value instanceof FinancialDimensionSubsetContainer) {
                label.setText(DisplayDataFormatContextManager.toDisplayString(
                        ((FinancialDimensionSubsetContainer) value).getDimensionType().getTypeName()));
            }
            return label;
        }
    }
    
    /**
     * Works like DimensionTypeRenderer, but for the SliceElementContainer values in the slice
     * picker.
     */
    private static class SliceElementRenderer extends DefaultListCellRenderer {
        
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                      final boolean isSelected, final boolean cellHasFocus) {
            
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            if (value instanceof SliceElementContainer) {
                label.setText(DisplayDataFormatContextManager.toDisplayString(
                        ((SliceElementContainer) value).getDimensionType().getTypeName()));
            }
            return label;
        }
    }

}
