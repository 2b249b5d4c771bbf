/*
 * Supplies category handling for valuation levels, their groups and folders. Static validators
 * tell delta levels apart by their delta type, and tell groups apart by whether they hold a
 * consolidation level. The inner selection config applies these validators both for validation and
 * for every selection widget. Display lookups read the valuation-level model from DimensionAccess,
 * and the full-model flag is on, so a table value can report missing permission when a key exists
 * only in the model from ValuationLevelDataModelGenerator. The constraint configuration of the
 * category helper picks the root that the selection field, chooser visual and chooser node start
 * from.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.valuationLevelElement.ValuationLevelConstraintElement;
import com.calnolio.common.ide.nodes.valuesource.FIValueSourceConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.FIValueSourceConstraintsConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.ValuationLevelFIValueSourceConstraintsConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldWrapper;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.uinode.ValuationLevelChooserHelper;
import com.calnolio.summa.client.widgets.visuals.ValuationLevelChooser;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Identifier;
import ln.base_data.uri.URIPath;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_visual.Visual;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValuationLevelElementIDECategoryHelper extends
        BaseIDECategoryHelper<URIPath, ValuationLevelTreeDataModel> {

    /**
     * Shared by all configs; filled once in the static block and only read afterwards, so an
     * element without an entry gets a null validator.
     */
    private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> validators =
            new HashMap<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator>();

    static {
        // Accepts only delta nodes whose type is DEFAULT_DELTA; a non-delta node or a
        // consolidation delta is rejected, as is any object that is not a
        // ValuationLevelTreeDataNode.
        validators.put(FICategoryElement.ValuationLevel, (objectToCheck, ownerParent) -> {
            if (objectToCheck instanceof ValuationLevelTreeDataNode) {
                return ((ValuationLevelTreeDataNode) objectToCheck).isValuationLevelDelta() &&
                        (((ValuationLevelTreeDataNode) objectToCheck).getType()
                                == ValuationLevelDeltaType.DEFAULT_DELTA);
            }
            return false;
        });
        // Mirror of the rule above for CONSOLIDATION_DELTA, so a given delta node passes at most
        // one of the two.
        validators.put(FICategoryElement.ValuationLevelConsolidation,
                (objectToCheck, ownerParent) -> {
                    if (objectToCheck instanceof ValuationLevelTreeDataNode) {
                        return ((ValuationLevelTreeDataNode) objectToCheck).isValuationLevelDelta()
                                && (((ValuationLevelTreeDataNode) objectToCheck)
                                .getType()
                                == ValuationLevelDeltaType.CONSOLIDATION_DELTA);
                    }
                    return false;
                });
        // Any group node passes here, whatever levels it contains.
        validators.put(FICategoryElement.ValuationLevelGroup, (objectToCheck, ownerParent) -> {
            return objectToCheck instanceof ValuationLevelGroupTreeDataNode;
        });
        // This rule and the next split group nodes by containsConsolidationValuationLevel, so each
        // group passes exactly one of them.
        validators.put(FICategoryElement.ValuationLevelGroupWithoutConsolidation,
                (objectToCheck, ownerParent) -> {
                    if (objectToCheck instanceof ValuationLevelGroupTreeDataNode) {
                        return !((ValuationLevelGroupTreeDataNode) objectToCheck)
                                .containsConsolidationValuationLevel();
                    }
                    return false;
                });
        validators.put(FICategoryElement.ValuationLevelGroupWithConsolidation,
                (objectToCheck, ownerParent) -> {
                    if (objectToCheck instanceof ValuationLevelGroupTreeDataNode) {
                        return ((ValuationLevelGroupTreeDataNode) objectToCheck)
                                .containsConsolidationValuationLevel();
                    }
                    return false;
                });
        validators.put(FICategoryElement.ValuationLevelFolder,
                new JavaClassNameSelectionValidator(
                        "com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder",
                        "com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder"));

    }

    public ValuationLevelElementIDECategoryHelper(FICategoryHelperAbstractUtility util) {
        // The listener watches the filtered delegating generator while lookups read other models;
        // passing true makes table values consult getFullDataModelObject.
        super(new SingleDataModelListener(ValuationLevelFilteredDelegatingTreeDataModelGenerator.class),
                util, true);
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider,
                                              FICategoryHelper categoryHelper, TreeDataNode path) {

        // Validation always starts from ROOT, whatever the constraints say, unlike the configs
        // built by createSelectionConfig for widgets.
        ValuationLevelSelectionConfig selectionConfig = new ValuationLevelSelectionConfig(categoryHelper,
                ValuationLevelSelectionFieldConfig.Root.ROOT);
        if (!selectionConfig.isEmpty()) {
            try {
                // checkSelection lets non-TreeDataNode input through, so a null path with a
                // non-empty config returns true.
                selectionConfig.checkSelection(path);
                return true;
            } catch (SelectionException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected Object getUserDataModelObject(@Nullable FICategoryHelper helper,
                                            URIPath dataModelAccessKey) {
        // Same model that getDataModel returns, but looked up with getValuationLevelOrFolder
        // instead of the base getTreeDataNode.
        final ValuationLevelTreeDataModel model = DimensionAccess
                .getInstance().getValuationLevelTreeDataModel();
        return model.getValuationLevelOrFolder(dataModelAccessKey);
    }

    @Override
    protected Object getFullDataModelObject(@Nullable FICategoryHelper helper,
                                            URIPath dataModelAccessKey) {
        // Example: a key found here while the user lookup gives null shows the no-permission text;
        // null here as well shows the element-missing text.
        TreeDataModel model = (TreeDataModel) DataModelAccess.get(ValuationLevelDataModelGenerator.class);
        return model.getTreeDataNode(dataModelAccessKey);
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey key,
                                                        URIPath dataModelAccessKey, URIPath dataModelDataPresenterKey, DataProvider dataProvider,
                                                        FIDataModelAccess dataModelAccess, FICategoryHelper categoryHelper, boolean isReadOnly) {
        ValuationLevelSelectionConfig selectionConfig = createSelectionConfig(categoryHelper);
        // An empty config yields an empty placeholder field instead of a valuation-level field.
        if (selectionConfig.isEmpty()) {
            return createEmptySelectionField();
        }
        final ValuationLevelSelectionField selectionField = new ValuationLevelSelectionField();
        selectionField.initSelectionField(selectionConfig);
        // The wrapper turns cell keys into display values through toCellInfoFunction.
        return new TreeSelectionFieldWrapper(selectionField, toCellInfoFunction(categoryHelper));
    }

    @Override
    protected Visual doCreateChooserVisual(UIContext uiContext, DashboardDataKey key,
                                           URIPath dataModelAccessKey, URIPath dataModelDataPresenterKey, DataProvider dataProvider,
                                           FIDataModelAccess dataModelAccess, FICategoryHelper categoryHelper, boolean isReadOnly) {
        ValuationLevelSelectionConfig selectionConfig =
                createSelectionConfig(categoryHelper);
        // The identifier is needed by both the placeholder and the chooser, so it is derived
        // before the empty check.
        Identifier ids = DashboardDataKey.toIdentifier(key);
        if (selectionConfig.isEmpty()) {
            return createEmptySelectionVisual(ids);
        }

        return ValuationLevelChooser.create(ids, selectionConfig);
    }

    @Override
    protected ActivatableUINode doCreateChooserNode(UIContext uiContext,
                                                    URIPath dataModelAccessKey, URIPath dataModelDataPresenterKey, DataProvider dataProvider,
                                                    FIDataModelAccess dataModelAccess, FICategoryHelper categoryHelper) {
        ValuationLevelSelectionConfig selectionConfig =
                createSelectionConfig(categoryHelper);
        // Same empty check as the field and the visual, each returning its own kind of
        // placeholder.
        if (selectionConfig.isEmpty()) {
            return createEmptyUIChooser();
        }
        return ValuationLevelChooserHelper.createValuationLevelChooser(selectionConfig);
    }

    @NotNull
    private ValuationLevelSelectionConfig createSelectionConfig(FICategoryHelper categoryHelper) {
        // The casts assume a value source configuration with valuation-level constraints; other
        // types raise ClassCastException.
        FIValueSourceConfiguration valueSourceConfiguration =
                (FIValueSourceConfiguration) categoryHelper;
        FIValueSourceConstraintsConfiguration constraintsConfiguration =
                valueSourceConfiguration.getConstraintsConfiguration();
        // Stays null when no constraints are configured, which toRoot maps to ROOT.
        ValuationLevelConstraintElement valuationLevelConstraintElement = null;
        if (constraintsConfiguration != null) {
            valuationLevelConstraintElement = ((ValuationLevelFIValueSourceConstraintsConfiguration)
                    constraintsConfiguration).getValuationLevelConstraintElement();
        }
        return new ValuationLevelSelectionConfig(categoryHelper,
                toRoot(valuationLevelConstraintElement));
    }

    @Override
    protected ValuationLevelTreeDataModel getDataModel() {
        // Returns the model held by DimensionAccess, the same one getUserDataModelObject queries.
        return DimensionAccess.getInstance().getValuationLevelTreeDataModel();
    }

    /**
     * Example: null or Workspace gives ROOT, ValuationLevelGoup gives VALUATION_LEVEL_GROUP_ROOT,
     * and ValuationLevel gives VALUATION_LEVEL_ROOT; any other element throws
     * IllegalArgumentException naming it.
     */
    private ValuationLevelSelectionFieldConfig.Root toRoot(@Nullable ValuationLevelConstraintElement element) {
        if (element == null) {
            return ValuationLevelSelectionFieldConfig.Root.ROOT;
        }
        switch (element) {
            case Workspace:
                return ValuationLevelSelectionFieldConfig.Root.ROOT;
            case ValuationLevelGoup:
                return ValuationLevelSelectionFieldConfig.Root.VALUATION_LEVEL_GROUP_ROOT;
            case ValuationLevel:
                return ValuationLevelSelectionFieldConfig.Root.VALUATION_LEVEL_ROOT;
            default:
                throw new IllegalArgumentException("snh: unsupported " +
                        element);
        }
    }

    private class ValuationLevelSelectionConfig extends AbstractSelectionFieldConfig
            implements ValuationLevelSelectionFieldConfig {

        /**
         * Fixed at construction and reported through getRoot to the widgets.
         */
        private final Root root;

        private ValuationLevelSelectionConfig(FICategoryHelper categoryHelper,
                                              Root root) {
            super(categoryHelper);
            this.root = root;
        }

        @Override
        protected SelectionValidator getSelectionValidator(FICategoryElement element) {
            return ValuationLevelElementIDECategoryHelper.validators.get(element);
        }

        @Override
        public boolean needsWriteAccess() {
            return false;
        }

        @Override
        public Root getRoot() {
            return root;
        }

        @Override
        public void checkSelection(Object objectToCheck) throws SelectionException {
            // Anything that is not a TreeDataNode, null included, passes unchecked, which is
            // looser than the user-group config, which skips only null.
            if (!(objectToCheck instanceof TreeDataNode)) {
                return;
            }
            // A tree node must satisfy at least one validator; otherwise a SelectionException with
            // the message from getErrorMessageByLanguage is thrown.
            if (isAtLeastOneSelectionValidatorValid(objectToCheck)) {
                return;
            }
            throw new SelectionException((Data) getErrorMessageByLanguage());
        }
    }
}
