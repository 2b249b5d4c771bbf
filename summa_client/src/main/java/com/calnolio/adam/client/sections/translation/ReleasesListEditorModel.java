/*
 * Table model for editing a list of ReleaseAssociation entries in two columns: the
 * internationalisation release, typed as free text, and the feature release, picked from the
 * RELEASE category list sorted by name. New rows come in through the master column value;
 * isMasterColumnValueInsertable rejects empty values and values already in the list. Edits to
 * column 0 replace the list entry, while edits to column 1 change the existing entry in place.
 * Every change fires a model change event.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.ReleaseAssociation;
import com.calnolio.adam.shared.communication.datamodel.SimpleCategoryDataModelGenerator;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SortedLNComboBoxModel;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.IdentifiableViewNameComparator;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class ReleasesListEditorModel extends SimpleListEditorModel<ReleaseAssociation>
{
    /**
     * getColumnCount derives the column count from this array, so adding a label adds a column.
     */
    private static UIText[] columnLabels = new UIText[] {
        UIText.DE("Release"),
        UIText.DE("Feature-Release")
    };

    /**
     * Shared by all instances; its free-text editor is installed once, in the static block below.
     */
    private static LNCellFormat releaseCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    static {
        releaseCellFormat.setCellEditor(new StringField());
    }

    /**
     * Per instance because its editor is built in the constructor from the release list in the
     * data model.
     */
    private final LNCellFormat featureCellFormat =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    ReleasesListEditorModel(final List<ReleaseAssociation> listToEdit)
    {
        super(listToEdit, UIText.GLOBAL(""), releaseCellFormat, LNTableCellType.STRING_CELL_TYPE);

        // Raw cast of the shared data model; only its RELEASE list is used, as the choices for the
        // feature column.
        final ListMapDataModel<SimpleCategories, SimpleCategoryMemberIdentifiableView> model =
                ((ListMapDataModel) DataModelAccess.get(SimpleCategoryDataModelGenerator.class));
        final List<SimpleCategoryMemberIdentifiableView> releaseEnumList =
                model.getList(SimpleCategories.RELEASE);

        final DefaultLNComboBoxModel<SimpleCategoryMemberIdentifiableView> defaultLNComboBoxModel =
                new DefaultLNComboBoxModel<>();

        // Wraps the default model so the choices appear sorted by name; the items are put into the
        // default model, and the sorted view is the one given to the field.
        final SortedLNComboBoxModel<SimpleCategoryMemberIdentifiableView> enumViewComboBoxModel =
                new SortedLNComboBoxModel<>(defaultLNComboBoxModel, new IdentifiableViewNameComparator());

        defaultLNComboBoxModel.setItemList(releaseEnumList);

        final ListSelectionField<SimpleCategoryMemberIdentifiableView> listSelectionField =
                new ListSelectionField<>();

        listSelectionField.setModel(enumViewComboBoxModel);

        featureCellFormat.setCellEditor(listSelectionField);
    }

    @NotNull
    @Override
    public Data getColumnLabel(final int row, final int col) {
        switch (row)
        {
            case 0: return columnLabels[0];
            case 1: return columnLabels[1];
            default: return UIText.NIL;
        }
    }

    @Override
    public LNTableCellType getCellType(final int row, final int col) {
        return LNTableCellType.STRING_CELL_TYPE;
    }

    @Override
    public LNCellFormat getCellFormat(final int row, final int col) {
        switch (col)
        {
            // Column 0 is edited as free text and column 1 through the release selection field;
            // any other column has no format.
            case 0: return releaseCellFormat;
            case 1: return featureCellFormat;
            default: return null;
        }
    }

    @Override
    public void insertRow(final int index, final Object object) {
        // The inserted value is cast to String and becomes the internationalisation release; the
        // feature release starts out empty (null).
        final ReleaseAssociation association = new ReleaseAssociation((String) object, null);
        getList().add(index, association);
        fireModelChanged();
    }

    @Override
    public Object getValue(final int rowIndex, final int columnIndex) {
        final ReleaseAssociation association = getList().get(rowIndex);

        switch (columnIndex)
        {
            case 0: return association.getInternationalisationRelease();
            // Returns the stored feature release name rather than the view object chosen in the
            // editor.
            case 1: return association.getFeatureRelease();
            default: return null;
        }
    }

    @Override
    public void setValue(final int rowIndex, final int columnIndex, final Object newValue) {
        final List<ReleaseAssociation> associationList = getList();
        final ReleaseAssociation releaseAssociation = associationList.get(rowIndex);
        switch (columnIndex)
        {
            case 0:
                // Column 0 is replaced by a new association that keeps the old feature release,
                // rather than being set on the existing object.
                associationList.set(rowIndex, new ReleaseAssociation((String) newValue, releaseAssociation.getFeatureRelease()));
                break;
            case 1:
                // Column 1 changes the existing object, storing only the selected view's name;
                // clearing the selection stores null.
                if (newValue == null)
                    releaseAssociation.setFeatureRelease(null);
                else
                    releaseAssociation.setFeatureRelease(((SimpleCategoryMemberIdentifiableView) newValue).getName());
                break;
        }

        // Fired for every column index, including ones the switch ignores.
        fireModelChanged();
    }

    @Override
    public boolean isMasterColumnValueInsertable(final Object newValue) {
        // Null and the empty string are rejected, and so is a value equal to an existing release:
        // with "5.1" in the list, "5.1" is refused. Every existing entry must have a non-null
        // release, or equals throws.
        if (newValue == null || "".equals(newValue)) return false;

        for (final ReleaseAssociation assoc : getList())
        {
            if (assoc.getInternationalisationRelease().equals(newValue))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public int getColumnCount() {
        return columnLabels.length;
    }
}
