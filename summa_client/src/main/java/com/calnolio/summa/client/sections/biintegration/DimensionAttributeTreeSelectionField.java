/*
 * Provides a tree selection field over the attribute tree from
 * BIIntegrationAttributeDataModelGenerator, wrapped in a PartialTreeDataModel and shown through a
 * TreeViewModel. initSelectionField builds a ValidatingTreeSelectionModel on a sorted view of that
 * tree. It must run before setDimensionType, because setDimensionType does nothing while no
 * selection model exists. The validator admits only attribute nodes below the root level, and for
 * the PERIOD dimension type only reserved attributes.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.biintegration.DimensionAttributeTreeDataNode;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationAttributeDataModelGenerator;

import ln.base_data.i18n.UIText;

/**
 * A tree selection field for selecting a data model dimension attribute.
 */
public class DimensionAttributeTreeSelectionField extends TreeSelectionField {

    /**
     * The tree data and its view are created once per field and are reused by every
     * initSelectionField call.
     */
    private final TreeDataModel attributeDataModel = new PartialTreeDataModel(
            (TreeDataModel) DataModelAccess.get(BIIntegrationAttributeDataModelGenerator.class));

    private final TreeViewModel attributeTreeView = new TreeViewModel(attributeDataModel);

    private ValidatingTreeSelectionModel selectionModel;

    /**
     * Passing nulls skips the object selection delegate, so the choice is not written to a panel
     * model property.
     */
    public void initSelectionField() {
        initSelectionField(null, null);
    }

    /**
     * The tree view is activated before the field and deactivated after it, so it stays live for
     * the whole time the field is active.
     */
    @Override
    public void activate() {
        attributeTreeView.activate();
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        attributeTreeView.deactivate();
    }

    public void setDimensionType(final DimensionType dimensionType) {

        if (selectionModel != null) {
            selectionModel.setDimensionType(dimensionType);
        }
    }

    /**
     * Each call builds a new selection model, so a dimension type set earlier is lost and has to
     * be set again.
     */
    public void initSelectionField(final PanelModel panelModel, final String propertyName) {

        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
                "selectionFieldPopupSizeFinancialViewCubes", getUIScaleContext()));

        selectionModel = new ValidatingTreeSelectionModel(
                new SortedLNTreeTableModel(attributeTreeView),
                new NodeFormatModel(),
                null);

        // The selection is tied to a panel model property only when both arguments are given.
        if (panelModel != null && propertyName != null) {
            selectionModel.setObjectSelectionDelegate(panelModel, propertyName);
        }

        setTreeSelectionFieldModel(selectionModel);
    }

    private static class ValidatingTreeSelectionModel extends DefaultTreeSelectionFieldModel {

        /**
         * The validator reads this field at validation time, so a later setDimensionType affects
         * the next selection; null places no PERIOD restriction.
         */
        private DimensionType dimensionType;

        private final TreeSelectionValidator selectionValidator = selectedTreePath -> {

            UIText illegalSelectionText = UIText.DE("Bitte wählen Sie ein Attribut aus.");

            // a root-level node is not an attribute
            if (!selectedTreePath.isEmpty() && selectedTreePath.getTreePath().getParentPath() == null) {
                throw new SelectionException(illegalSelectionText);
            }

            TreeDataNode selectedNode = (TreeDataNode) toObject(selectedTreePath);

            // A selection that maps to no object is accepted without error.
            if (selectedNode == null) {
                return;
            }

            // Any node that is not a DimensionAttributeTreeDataNode is rejected with the same
            // message as a root-level node.
            if (!(selectedNode instanceof DimensionAttributeTreeDataNode)) {
                throw new SelectionException(illegalSelectionText);
            }

            // Reserved attributes pass for every dimension type, so this check comes before the
            // PERIOD check. With dimensionType PERIOD, a reserved attribute passes and any other
            // attribute throws.
            if (((DimensionAttributeTreeDataNode) selectedNode).getContainer().isReservedAttribute()) {
                return;
            }

            if (dimensionType == DimensionType.PERIOD) {
                throw new SelectionException(UIText.DE("Für die Zeit-Dimensionen sind keine Attribute wählbar!"));
            }
        };

        private ValidatingTreeSelectionModel(final LNTreeTableModel nodeModel,
                                             final LNTreeTableFormatModel formatModel,
                                             final LNTreeTableControlModel controlModel) {
            super(nodeModel, formatModel, controlModel, false);

            // Installing the validator here means every selection made through this model is
            // checked.
            setSelectionValidator(selectionValidator);
        }

        public void setDimensionType(final DimensionType dimensionType) {
            this.dimensionType = dimensionType;
        }
    }

}
