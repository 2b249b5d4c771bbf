/*
 * Builds the dashboard selection controls for organisation element categories and checks whether a
 * selected tree node fits the categories a FICategoryHelper requests. Each entry point wraps the
 * category helper in an OrganisationElementFieldConfig; when that config reports isEmpty, the base
 * class's empty placeholder is returned instead of a selection field, chooser visual or chooser
 * node. Acceptance per category comes from the static selectionValidators table. Most entries
 * match persistent class names, two compare a subtotal node's state, and the two business unit
 * reference entries use DelegateClassValidator, which also inspects the validator collection
 * passed to it. The config hands itself out as the TreeDataNodeSelectionValidator, so validating
 * through it applies the same checkSelection rule as validateFICategoryElements. getDataModel,
 * getUserDataModelObject and readDataModel use the filtered organisation element model, while
 * getFullDataModelObject reads the unfiltered one.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldWrapper;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.uinode.OrganisationElementChooserHelper;
import com.calnolio.summa.client.widgets.visuals.OrganisationElementChooser;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.datamodel.TreeDataNodeSelectionValidator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationSubTotalTreeDataNode;

import java.util.Collection;
import java.util.HashMap;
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

import org.jetbrains.annotations.Nullable;

public class OrganisationElementIDECategoryHelper extends BaseIDECategoryHelper<URIPath, OrganisationElementDataModel> {
    /**
     * Filled once in the static block and only read afterwards; a category without an entry maps
     * to null.
     */
    private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> selectionValidators = new HashMap<>();

    static {
        // Categories whose nodes are recognised purely by persistent class name use
        // JavaClassNameSelectionValidator.
        selectionValidators.put(FICategoryElement.AccountingAreaReference, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference"));
        selectionValidators.put(FICategoryElement.ConsolidationAccountingAreaReference, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference"));
        // Business unit group and business unit references use DelegateClassValidator. It matches
        // the node's delegate class and can still reject the node depending on its corresponding
        // consolidation accounting area reference.
        selectionValidators.put(FICategoryElement.BusinessUnitGroupReference, new DelegateClassValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference"));
        selectionValidators.put(FICategoryElement.BusinessUnitReference, new DelegateClassValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference"));
        selectionValidators.put(FICategoryElement.ConsolidationAreaReference, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference"));
        selectionValidators.put(FICategoryElement.ConsolidationUnitGroupReference, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference"));
        selectionValidators.put(FICategoryElement.ConsolidationUnitReference, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference"));
        selectionValidators.put(FICategoryElement.ConsolidationUnitStornoReference, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitStornoReference"));
        // SubTotalReference and OrganisationSubTotal split subtotal nodes by state. For example, a
        // subtotal node in state REFERENCE makes this lambda return true and the
        // OrganisationSubTotal one return false; any other state gives the reverse.
        selectionValidators.put(FICategoryElement.SubTotalReference, (node, validators) -> node instanceof OrganisationSubTotalTreeDataNode && ((OrganisationSubTotalTreeDataNode) node).getState() == OrganisationSubTotalState.REFERENCE);
        selectionValidators.put(FICategoryElement.ResidualValue, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentResidualValue"));
        // A single category that accepts any of four persistent group class names, so a node of
        // any one of them passes.
        selectionValidators.put(FICategoryElement.OrganisationGroup, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup",
                "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupAuto",
                "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupIndividual",
                "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupIndividual"
        ));
        selectionValidators.put(FICategoryElement.OrganisationSubTotal, (node, validators) -> node instanceof OrganisationSubTotalTreeDataNode && ((OrganisationSubTotalTreeDataNode) node).getState() != OrganisationSubTotalState.REFERENCE);
        selectionValidators.put(FICategoryElement.OrganisationFolder, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder"));
    }

    public OrganisationElementIDECategoryHelper(FICategoryHelperAbstractUtility utility) {
        super(new SingleDataModelListener(OrganisationElementDataModelGenerator.class), utility, true);
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper categoryHelper, TreeDataNode selected) {
        // An empty config rejects every node. Otherwise the outcome of checkSelection is turned
        // into a boolean, with a SelectionException meaning false.
        OrganisationElementFieldConfig config = new OrganisationElementFieldConfig(categoryHelper);
        if(config.isEmpty()) {
            return false;
        } else {
            try {
                // A null node raises nothing in checkSelection and therefore counts as valid here.
                config.checkSelection(selected);
            } catch (SelectionException e) {
                return false;
            }
            return true;
        }
    }

    @Override
    protected Object getUserDataModelObject(@Nullable FICategoryHelper categoryHelper, URIPath uriPath) {
        // Reads from the filtered model returned by getDataModel; the category helper is ignored
        // and may be null.
        return getDataModel().get(uriPath);
    }

    @Override
    protected Object getFullDataModelObject(@Nullable FICategoryHelper categoryHelper, URIPath uriPath) {
        // Reads the unfiltered organisation element model, viewed as a TreeDataModel, and looks
        // the tree node up by the path cast to Data; the category helper is ignored here too.
        return ((TreeDataModel) DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel()).getTreeDataNode((Data) uriPath);
    }

    @Override
    protected OrganisationElementDataModel getDataModel(){
        // This is the same filtered model that readDataModel in the inner config returns.
        return DimensionAccess.getInstance().getFilteredOrganisationElementDataModel();
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey dashboardDataKey, URIPath uriPath, URIPath uriPath1, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper categoryHelper, boolean experimentalFeatures) {
        OrganisationElementFieldConfig config = new OrganisationElementFieldConfig(categoryHelper);
        if(config.isEmpty()) {
            return createEmptySelectionField();
        } else {
            OrganisationElementSelectionField selectionField = new OrganisationElementSelectionField();
            selectionField.initSelectionField(config);
            return new TreeSelectionFieldWrapper(selectionField, toCellInfoFunction(categoryHelper));
        }
    }

    @Override
    protected Visual doCreateChooserVisual(UIContext uiContext, DashboardDataKey dashboardDataKey, URIPath uriPath, URIPath uriPath1, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper categoryHelper, boolean experimentalFeatures) {
        OrganisationElementFieldConfig config = new OrganisationElementFieldConfig(categoryHelper);
        // The identifier is computed ahead of the branch because both the empty visual and the
        // chooser need it.
        Identifier identifier = DashboardDataKey.toIdentifier(dashboardDataKey);
        if(config.isEmpty()) {
            return createEmptySelectionVisual(identifier);
        } else {
            return OrganisationElementChooser.create(identifier, config);
        }
    }

    @Override
    protected ActivatableUINode doCreateChooserNode(UIContext uiContext, URIPath uriPath, URIPath uriPath1, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper categoryHelper) {
        OrganisationElementFieldConfig config = new OrganisationElementFieldConfig(categoryHelper);
        if(config.isEmpty()) {
            return createEmptyUIChooser();
        } else {
            return OrganisationElementChooserHelper.createOrganisationElementChooser(config);
        }
    }

    /**
     * Non-static inner config. It gives the filtered model to the organisation element widgets and
     * acts as its own selection validator.
     */
    private class OrganisationElementFieldConfig extends AbstractSelectionFieldConfig implements OrganisationElementSelectionFieldConfig, TreeDataNodeSelectionValidator {
        OrganisationElementFieldConfig(FICategoryHelper categoryHelper) {
            super(categoryHelper);
        }

        @Override
        public OrganisationElementDataModel readDataModel() {
            return DimensionAccess.getInstance().getFilteredOrganisationElementDataModel();
        }

        /**
         * Answers false no matter which categories the helper holds.
         */
        @Override
        public boolean isOnlyBusinessUnitReferenceSelectionField() {
            return false;
        }

        /**
         * Returns the config itself, so any caller validating through this object runs
         * checkSelection below.
         */
        @Override
        public TreeDataNodeSelectionValidator getValidator() {
            return this;
        }

        @Override
        public void checkSelection(TreeDataNode selectedNode) throws SelectionException {
            try {
                // A null node passes without any validator being consulted. A non-null node fails
                // with the language-specific error text when isAtLeastOneSelectionValidatorValid
                // finds no accepting validator.
                if (selectedNode != null && !this.isAtLeastOneSelectionValidatorValid(selectedNode)) {
                    throw new SelectionException(this.getErrorMessageByLanguage());
                }
            } catch (SelectionException exception) {
                // The caught exception goes through passThrough, which returns it as is, so the
                // caller receives the same exception with the same message.
                throw passThrough(exception);
            }
        }

        @Override
        protected SelectionValidator getSelectionValidator(FICategoryElement category) {
            // Reads the static table; a category that is not listed gives null.
            return selectionValidators.get(category);
        }

        private static SelectionException passThrough(SelectionException e) {
            return e;
        }
    }

    /**
     * Accepts an IdentifiableView whose delegate class name equals the one given at construction,
     * subject to one further condition on the consolidation accounting area reference.
     */
    private static class DelegateClassValidator implements AbstractSelectionFieldConfig.SelectionValidator {
        private final String className;

        DelegateClassValidator(String className) {
            this.className = className;
        }

        @Override
        public boolean isValid(Object selection, Collection<AbstractSelectionFieldConfig.SelectionValidator> selectionValidators) {
            // Anything that is not an IdentifiableView, null included, is rejected at once.
            if (selection instanceof IdentifiableView) {
                if (Util.equals(((IdentifiableView) selection).getDelegateClass(), this.className)) {
                    // The selection is treated as a ConsolidatableElementTreeDataNode so that its
                    // corresponding consolidation accounting area reference element can be looked
                    // up; null means it has none.
                    OrganisationElementTreeDataNode correspondingCAA = (OrganisationElementTreeDataNode) ConsolidatableElementClientUtil.findCorresponding(OrganisationElementMetaData.CONSOLIDATION_ACCOUNTING_AREA_REFERENCE, (ConsolidatableElementTreeDataNode) selection);
                    boolean hasConsolidationReference = hasValidator("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference", selectionValidators);
                    // A node without such a reference is accepted outright. A node that has one is
                    // accepted only when the validators passed in include the class-name validator
                    // for PersistentConsolidationAccountingAreaReference, the same name registered
                    // for ConsolidationAccountingAreaReference. For example, a business unit
                    // reference with a corresponding reference passes when that validator is in
                    // the collection and fails otherwise.
                    return correspondingCAA == null || hasConsolidationReference;
                }
            }
            return false;
        }

        /**
         * Scans linearly and returns at the first JavaClassNameSelectionValidator that holds the
         * name. Validators of any other type are skipped, and an empty collection gives false.
         */
        private boolean hasValidator(String className, Collection<AbstractSelectionFieldConfig.SelectionValidator> selectionValidators) {
            for(AbstractSelectionFieldConfig.SelectionValidator selectionValidator : selectionValidators) {
                if(selectionValidator instanceof JavaClassNameSelectionValidator && ((JavaClassNameSelectionValidator) selectionValidator).hasJavaClassName(className)) {
                    return true;
                }
            }
            return false;
        }
    }
}
