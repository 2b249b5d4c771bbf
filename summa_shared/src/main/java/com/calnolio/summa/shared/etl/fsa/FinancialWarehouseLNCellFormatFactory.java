/*
 * Prepares shared LNCellFormat instances for table cells, each cloned from a traversable left,
 * right or center format of LNCellFormatFactory and given its own editor in a static block when
 * the class loads. Combo-box formats wrap a DefaultLNComboBoxModel in a ListSelectionField. Text
 * and number formats use StringField, FormattedNumberField or DoubleNumberField. Because each
 * field is static, every table using a format shares that format's single editor instance.
 */
package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.DoubleNumberField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.shared.etl.fsa.transformation.BundleDimensionType;
import com.calnolio.summa.shared.etl.fsa.transformation.DataType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/*
 * a factory having LNCellFormat which consists of cell editors and cell renderers
 */
public abstract class FinancialWarehouseLNCellFormatFactory {

    // datatype combo box
    public static LNCellFormat FORMAT_DATATYPE_LEFT = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    static {
        // The choices are all DataType values, in the order values() returns them.
        DefaultLNComboBoxModel dataTypeModel = new DefaultLNComboBoxModel(DataType.values());
        ListSelectionField dataTypeField = new ListSelectionField(dataTypeModel);
        dataTypeField.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);
                // Only DataType values are relabelled through toString; anything else, including
                // null, keeps the label DefaultListCellRenderer already set.
                if (value instanceof DataType) {
                    DataType type = (DataType) value;
                    label.setText(type.toString());
                }

                return label;
            }
        });
        FORMAT_DATATYPE_LEFT.setCellEditor(dataTypeField);
    }

    // combo for dimension type
    public static LNCellFormat FORMAT_SELECT_DIMENSION_LEFT = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    static {
        // The dimension types are read from FinancialWarehouseDimensionDialogCreator once, during
        // this class's initialization.
        DefaultLNComboBoxModel dimensionModel = new DefaultLNComboBoxModel(
                FinancialWarehouseDimensionDialogCreator.getDimensionTypes());
        ListSelectionField dimensionField = new ListSelectionField(dimensionModel);
        FORMAT_SELECT_DIMENSION_LEFT.setCellEditor(dimensionField);
    }

    public static LNCellFormat FORMAT_STRING_LEFT = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    static {
        FORMAT_STRING_LEFT.setCellEditor(new StringField());
    }

    public static LNCellFormat FORMAT_STRING_RIGHT = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
    static {
        FORMAT_STRING_RIGHT.setCellEditor(new StringField());
    }

    /** int up to unspecified size */
    public static LNCellFormat FORMAT_NUMBER_LEFT = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    static {
        // FormattedNumberField is used for whole numbers, while FORMAT_DOUBLE_LEFT uses
        // DoubleNumberField for decimals.
        FORMAT_NUMBER_LEFT.setCellEditor(new FormattedNumberField());
    }

    /** floating point = double */
    public static LNCellFormat FORMAT_DOUBLE_LEFT = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    static {
        FORMAT_DOUBLE_LEFT.setCellEditor(new DoubleNumberField());
    }

    /** int up to unspecified size */
    public static LNCellFormat FORMAT_NUMBER_RIGHT = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
    static {
        FORMAT_NUMBER_RIGHT.setCellEditor(new FormattedNumberField());
    }

    public static LNCellFormat FORMAT_CHECKBOX_CENTER = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    static {
        // One LNCheckBox serves as editor and also supplies the renderer, so display and editing
        // come from the same component.
        LNCheckBox checkBox = new LNCheckBox();
        FORMAT_CHECKBOX_CENTER.setCellEditor(checkBox);
        FORMAT_CHECKBOX_CENTER.setCellRenderer(checkBox.getCellRenderer());
    }

    public static LNCellFormat FORMAT_BUNDLE_DIMENSION_LEFT = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    static {
        // Offers only ADJUSTMENTLEVEL and DATALEVEL, whereas FORMAT_ALL_BUNDLE_DIMENSION_LEFT
        // below lists every BundleDimensionType value.
        DefaultLNComboBoxModel dataTypeModel = new DefaultLNComboBoxModel(new BundleDimensionType[] {
                BundleDimensionType.ADJUSTMENTLEVEL, BundleDimensionType.DATALEVEL });
        ListSelectionField dataTypeField = new ListSelectionField(dataTypeModel);

        // A plain DefaultListCellRenderer shows each option by its toString text.
        dataTypeField.setRenderer(new DefaultListCellRenderer());

        FORMAT_BUNDLE_DIMENSION_LEFT.setCellEditor(dataTypeField);
    }

    public static final LNCellFormat FORMAT_ALL_BUNDLE_DIMENSION_LEFT = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT
            .cloneFormat();
    static {
        DefaultLNComboBoxModel dataTypeModel = new DefaultLNComboBoxModel(BundleDimensionType.values());
        ListSelectionField dataTypeField = new ListSelectionField(dataTypeModel);

        dataTypeField.setRenderer(new DefaultListCellRenderer());

        FORMAT_ALL_BUNDLE_DIMENSION_LEFT.setCellEditor(dataTypeField);
    }

    /**
     * With this private constructor and the abstract modifier, nothing can create an instance, so
     * only the static formats are used.
     */
    private FinancialWarehouseLNCellFormatFactory() {
        // do nothing
    }
}
