/*
 * Plugs consolidation-area elements into the dashboard's FI category framework. It resolves model
 * paths to nodes, checks whether a chosen tree node matches the element kinds a helper enables,
 * and builds selection fields, chooser visuals and chooser nodes. Each builder first derives a
 * selection config from the helper and takes the first constraint element. With neither present it
 * returns an empty widget. Otherwise it looks up the group node named by the group system variable
 * and, for the field, narrows the tree to the root the constraint picks. Validity rests on a
 * static table that maps each element kind to its validator, shared by every instance.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.consolidationAreaElement.ConsolidationAreaConstraintElement;
import com.calnolio.common.ide.nodes.valuesource.FIValueSourceConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.ConsolidationAreaFIValueSourceConstraintsConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldWrapper;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.uinode.ConsolidationAreaChooserHelper;
import com.calnolio.summa.client.widgets.visuals.ConsolidationAreaChooser;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Identifier;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_visual.Visual;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;
import calnolio.api.dashboard.systemvariable.SystemVariableInformation;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsolidationAreaElementIDECategoryHelper
        extends BaseIDECategoryHelper<URIPath, ConsolidationAreaDataModel> {

    /**
     * Filled once in the static block and shared by all instances. Each of the first seven kinds
     * gets a JavaClassNameSelectionValidator built from a persistent business class name.
     * ConsolidationAreaFolder instead uses FolderSelectionValidator, which accepts area folders
     * and dimension folders alike.
     */
    private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> validatorsByElement = new HashMap<>();

    static {
        validatorsByElement.put(FICategoryElement.Group, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup"));
        validatorsByElement.put(FICategoryElement.ConsolidationDimension, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimension"));
        validatorsByElement.put(FICategoryElement.ConsolidationDimensionElement, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement"));
        validatorsByElement.put(FICategoryElement.ConsolidationArea, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea"));
        validatorsByElement.put(FICategoryElement.ConsolidationUnitGroup, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup"));
        validatorsByElement.put(FICategoryElement.ConsolidationUnit, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit"));
        validatorsByElement.put(FICategoryElement.ConsolidationUnitSubTotal, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitSubTotal"));
        validatorsByElement.put(FICategoryElement.ConsolidationAreaFolder, new FolderSelectionValidator());
    }


    public ConsolidationAreaElementIDECategoryHelper(FICategoryHelperAbstractUtility centralCategoryHelper) {
        // Listens to the model of the filtered delegating generator. getFullDataModelObject reads
        // the model of the unfiltered element generator instead.
        super(new SingleDataModelListener(ConsolidationAreaFilteredDelegatingTreeDataModelGenerator.class), centralCategoryHelper, true);
    }

    // INTERFACE

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper helper,
                                              TreeDataNode treeDataNode) {
        final ConsolidationAreaSelectionConfig config = new ConsolidationAreaSelectionConfig(helper);

        // An empty config or a missing node is reported as invalid without consulting any
        // validator.
        if (config.isEmpty() || treeDataNode == null) {
            return false;
        }

        try {
            // checkSelection throws when the node is rejected, so reaching the return means it
            // passed. The exception is swallowed and turned into false below.
            config.checkSelection(treeDataNode);
            return true;

        } catch (SelectionException ignore) {
            // handled below
        }

        return false;
    }

    @Override
    protected ConsolidationAreaDataModel getDataModel() {
        return DimensionAccess.getInstance().getConsolidationAreaDataModel();
    }

    @Override
    protected Object getUserDataModelObject(@Nullable FICategoryHelper helper, URIPath modelPath) {
        // User lookups go through the model held by DimensionAccess, the same one getDataModel
        // returns.
        return getDataModel().getConsolidatable(modelPath);
    }

    @Override
    protected Object getFullDataModelObject(@Nullable FICategoryHelper helper, URIPath modelPath) {
        // The full lookup fetches the model registered for
        // ConsolidationAreaElementDataModelGenerator and casts it. That generator must therefore
        // produce a ConsolidationAreaDataModel, or the cast throws ClassCastException.
        final ConsolidationAreaDataModel fullDataModel = (ConsolidationAreaDataModel) DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class);
        return fullDataModel.getConsolidatable(modelPath);
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey key, URIPath modelPath,
                                                        URIPath fullModelPath, DataProvider dataProvider, FIDataModelAccess access, FICategoryHelper helper, boolean isFiltered) {
        final ConsolidationAreaSelectionConfig config = new ConsolidationAreaSelectionConfig(helper);
        // The helper is cast to FIValueSourceConfiguration, so callers must pass an instance of
        // that type; the same holds in both chooser builders.
        final ConsolidationAreaConstraintElement constraintElement = findConstraintElement((FIValueSourceConfiguration) helper);

        // An empty field appears only when both are absent. A constraint element with an empty
        // config still yields a real field.
        if (config.isEmpty() && constraintElement == null) {
            return createEmptySelectionField();
        }

        SystemVariableInformation systemVariableInformation = dataProvider.getSystemVariableInformation();
        // The group is read from the GROUP_URI_PATH system variable with a null second argument.
        // If no node exists for it, rootNode is null, and resolveRootNode then falls back to the
        // model root.
        Data groupURI = SystemVariableType.GROUP_URI_PATH.getSystemVariableValue(systemVariableInformation, null);
        ConsolidatableElementTreeDataNode rootNode = getDataModel().getConsolidatable(groupURI);

        ConsolidatableElementSelectionField selectionField = createSelectionField(config, constraintElement, rootNode);

        // The wrapper adapts the tree field to the generic SelectionField type and attaches the
        // helper's cell info function.
        return new TreeSelectionFieldWrapper(selectionField, toCellInfoFunction(helper));
    }

    @Override
    protected Visual doCreateChooserVisual(UIContext uiContext, DashboardDataKey key, URIPath modelPath,
                                           URIPath fullModelPath, DataProvider dataProvider, FIDataModelAccess access, FICategoryHelper helper, boolean isFiltered) {
        final ConsolidationAreaSelectionConfig config = new ConsolidationAreaSelectionConfig(helper);
        final ConsolidationAreaConstraintElement constraintElement = findConstraintElement((FIValueSourceConfiguration) helper);
        final Identifier identifier = DashboardDataKey.toIdentifier(key);

        if (config.isEmpty() && constraintElement == null) {
            return createEmptySelectionVisual(identifier);
        }

        SystemVariableInformation systemVariableInformation = dataProvider.getSystemVariableInformation();
        Data groupURI = SystemVariableType.GROUP_URI_PATH.getSystemVariableValue(systemVariableInformation, null);
        ConsolidatableElementTreeDataNode rootNode = getDataModel().getConsolidatable(groupURI);

        // Unlike the selection field, the chooser receives the group node and config directly,
        // without resolveRootNode, so the constraint element only decides whether an empty visual
        // is returned.
        return ConsolidationAreaChooser.create(identifier, rootNode, config);
    }

    @Override
    protected ActivatableUINode doCreateChooserNode(UIContext uiContext, URIPath modelPath, URIPath fullModelPath,
                                                    DataProvider dataProvider, FIDataModelAccess access, FICategoryHelper helper) {
        final ConsolidationAreaSelectionConfig config = new ConsolidationAreaSelectionConfig(helper);
        final ConsolidationAreaConstraintElement constraintElement = findConstraintElement((FIValueSourceConfiguration) helper);

        if (config.isEmpty() && constraintElement == null) {
            return createEmptyUIChooser();
        }

        SystemVariableInformation systemVariableInformation = dataProvider.getSystemVariableInformation();
        Data groupURI = SystemVariableType.GROUP_URI_PATH.getSystemVariableValue(systemVariableInformation, null);
        ConsolidatableElementTreeDataNode rootNode = getDataModel().getConsolidatable(groupURI);

        // Same pattern as the visual: group node and config go straight to the chooser helper.
        return ConsolidationAreaChooserHelper.createConsolidationAreaChooser(rootNode , config);
    }

    // PRIVATE

    @Nullable
    private ConsolidationAreaConstraintElement findConstraintElement(FIValueSourceConfiguration configuration) {
        // The constraints configuration is cast to the consolidation-area kind. A null
        // configuration gives an empty iterator instead of a lookup.
        ConsolidationAreaFIValueSourceConstraintsConfiguration constraintsConfiguration = (ConsolidationAreaFIValueSourceConstraintsConfiguration) configuration.getConstraintsConfiguration();
        Iterator<ConsolidationAreaConstraintElement> iterator = constraintsConfiguration != null
                ? constraintsConfiguration.getConstraintElements().iterator()
                : Collections.<ConsolidationAreaConstraintElement>emptyIterator();

        // Only the first constraint element counts and later ones are ignored. No elements gives
        // null.
        return iterator.hasNext() ? iterator.next() : null;
    }

    private ConsolidatableElementSelectionField createSelectionField(ConsolidationAreaSelectionConfig config,
                                                                     ConsolidationAreaConstraintElement constraintElement, ConsolidatableElementTreeDataNode rootNode) {
        // The tree is rooted where resolveRootNode points, and the config doubles as the
        // validator. An empty selection is allowed.
        return new ConsolidatableElementSelectionFieldBuilder()
                .addTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(),
                        ConsolidatableElementSelectionFieldBuilder.DependentLicense.FI_CONSO_2,
                        resolveRootNode(constraintElement, rootNode))
                .setSelectionValidator(config)
                .setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_ALLOWED)
                .build();
    }

    private TreeDataNode resolveRootNode(ConsolidationAreaConstraintElement constraintElement, ConsolidatableElementTreeDataNode rootNode) {
        // Without a constraint or a group node, the whole model root is shown. For example, this
        // happens when the group variable names no known node.
        if (constraintElement == null || rootNode == null) {
            return getDataModel().getRoot();
        }

        // Example: constraint ConsolidationArea with group node G gives the area root folder under
        // G, ConsolidationDimension gives the dimension root folder under G, and Group gives G
        // itself.
        switch (constraintElement) {

            case ConsolidationArea:
                return getDataModel().getConsolidationAreaRootFolder(rootNode);

            case ConsolidationDimension:
                return getDataModel().getConsolidationDimensionRootFolder(rootNode);

            case Group:
                return rootNode;

            default:
                // Any other constraint kind ends in an IllegalArgumentException, which propagates
                // out of doCreateSelectionComponent.
                throw new IllegalArgumentException("Unknown type " + constraintElement.toString());
        }
    }

    // INNER CLASS

    private class ConsolidationAreaSelectionConfig extends AbstractSelectionFieldConfig
            implements ConsolidatableElementSelectionFieldConfig.SelectionValidator {

        /**
         * An inner class, so each instance is tied to the enclosing helper. The parent constructor
         * receives the FI category helper whose enabled elements drive validation.
         */
        private ConsolidationAreaSelectionConfig(FICategoryHelper helper) {
            super(helper);
        }

        @Override
        public void checkSelection(@NotNull TreeDataNode treeDataNode) throws SelectionException {
            // When isAtLeastOneSelectionValidatorValid reports false, the node is rejected. The
            // message from getErrorMessageByLanguage is cast to Data to build the exception.
            if (!this.isAtLeastOneSelectionValidatorValid(treeDataNode)) {
                throw new SelectionException((Data) this.getErrorMessageByLanguage());
            }
        }

        @Override
        protected AbstractSelectionFieldConfig.SelectionValidator getSelectionValidator(FICategoryElement element) {
            // Element kinds absent from the shared table yield null here.
            return validatorsByElement.get(element);
        }
    }

    /**
     * Stateless, so one instance in the static table serves every lookup.
     */
    private static class FolderSelectionValidator implements AbstractSelectionFieldConfig.SelectionValidator {

        @Override
        public boolean isValid(Object selectedObject, Collection<AbstractSelectionFieldConfig.SelectionValidator> allValidators) {
            // A null selection or a parentless node, that is a tree root, is never a valid folder,
            // so the class-name checks below are never reached for it.
            if (selectedObject == null || ((TreeDataNode) selectedObject).getParent() == null) {
                return false;
            }

            boolean areaFolder = Util.equals(((TreeDataNode) selectedObject).getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder");
            boolean dimensionFolder = Util.equals(((TreeDataNode) selectedObject).getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder");

            // Matches the delegate class name exactly against the area folder and dimension folder
            // names; either one is enough.
            return areaFolder || dimensionFolder;
        }
    }
}
