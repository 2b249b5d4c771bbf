/*
 * Header panel with one tree selection field per dimension of a multidimensional tree section. The
 * fields are created in the constructor, laid out in dimension order, and activated or deactivated
 * together. The chosen views can be read back as a map, or turned into a data model generator
 * parameter for the section's tree OID. matchesSelection pushes a stored selection into the
 * fields.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerHeaderPanel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.sarah.shared.communication.datamodel.MultidimensionalTreeDMG;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.MultidimensionalTreeSectionClass;
import com.calnolio.sarah.shared.misc.TreeDimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MultidimensionalTreeHeaderPanel extends AbstractExplorerHeaderPanel {

    private final long treeOid;

    /**
     * The list keeps the section's dimension order for layout and parameter building, which the
     * HashMap of fields would not.
     */
    private final List<TreeDimension> dimensions = new ArrayList<>();
    private final Map<TreeDimension, TreeSelectionField> selectionFields = new HashMap<>();

    MultidimensionalTreeHeaderPanel(MultidimensionalTreeSectionClass mtsc) {
        this.treeOid = mtsc.getTreeOID();
        this.dimensions.addAll(mtsc.getDimensions());
        this.dimensions.forEach(dim -> this.selectionFields.put(dim, TreeDimensionUtils.get(dim).createSelectionField()));
        initUI();
    }

    @Override
    public void activate() {
        this.selectionFields.values().forEach(TreeSelectionField::activate);
    }

    @Override
    public void deactivate() {
        this.selectionFields.values().forEach(TreeSelectionField::deactivate);
    }

    /**
     * Each entry is written into its field, and the method returns false at the first one whose
     * view cannot be selected. Fields set before that stay changed. Keys must be dimensions of
     * this panel, since the field is looked up without a null check. A null or empty map counts as
     * no match.
     */
    boolean matchesSelection(Map<TreeDimension, IdentifiableView> selection) {
        if (selection == null || selection.isEmpty()) {
            return false;
        }
        for (Map.Entry<TreeDimension, IdentifiableView> entry : selection.entrySet()) {
            TreeSelectionField tsf = this.selectionFields.get(entry.getKey());
            if (!selectView(tsf, entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same listener is registered on every field's model, so it fires for a change in any
     * dimension.
     */
    void addSelectionListener2(@NotNull TreeSelectionFieldModel.SelectionListener selectionListener) {
        this.selectionFields.values().forEach(field -> field.getTreeSelectionFieldModel().addSelectionListener(selectionListener));
    }

    @NotNull
    Map<TreeDimension, IdentifiableView> getSelection2() {
        // Every dimension gets a key, and dimensions without a selection map to null.
        Map<TreeDimension, IdentifiableView> map = new HashMap<>();
        for (TreeDimension dim : this.dimensions) {
            map.put(dim, getSelectedView(this.selectionFields.get(dim)));
        }
        return map;
    }

    @Nullable
    DimensionsDataModelGeneratorParameter createParameter() {
        DimensionsDataModelGeneratorParameter p = new DimensionsDataModelGeneratorParameter(MultidimensionalTreeDMG.class, this.treeOid);
        for (TreeDimension dim : this.dimensions) {
            IdentifiableView view = getSelectedView(this.selectionFields.get(dim));
            if (view == null) {
                return null;
            }
            p.setDimensionElement(dim, view.getObjectID());
        }
        return p;
    }

    @Override
    protected void addComponents(HorizontalFormFlowLayout layout) {
        this.dimensions.forEach(dim -> layout.addColumn(this.selectionFields.get(dim)));
    }

    @Nullable
    private IdentifiableView getSelectedView(TreeSelectionField tsf) {
        // The selected view is the last component of the field's tree path. The result is null if
        // there is no selection or no path.
        TreeSelectionFieldTreePath tsftp = tsf.getTreeSelectionFieldModel().getSelection();
        if (tsftp != null && tsftp.getTreePath() != null) {
            return (IdentifiableView) tsftp.getTreePath().getLastPathComponent();
        }
        return null;
    }

    /**
     * The view is converted to a tree path, selected, and then read back. Only a matching object
     * id confirms the selection, so a view the model cannot place yields false.
     */
    private boolean selectView(TreeSelectionField tsf, IdentifiableView view) {
        TreeSelectionFieldTreePath tsftp = tsf.getTreeSelectionFieldModel().toTreePath(view);
        tsf.getTreeSelectionFieldModel().setSelection(tsftp);
        IdentifiableView selection = getSelectedView(tsf);
        return selection != null && selection.getObjectID() == view.getObjectID();
    }

}
