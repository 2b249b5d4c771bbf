/*
 * Category helper for accounting-area elements working on URIPath values. A static table binds
 * each selectable element kind to a validator that checks a Java class name, and an inner config
 * picks from it the kinds the given FICategoryHelper enables. Validation, the selection field, the
 * chooser visual and the chooser node each build a fresh config and fall back to an empty widget
 * when no kind is enabled. Lookups use the accounting-area data model from DimensionAccess, while
 * the full model object comes from a generator obtained through DataModelAccess.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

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
import com.calnolio.summa.client.widgets.uinode.AccountingAreaChooserHelper;
import com.calnolio.summa.client.widgets.visuals.AccountingAreaChooser;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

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
import calnolio.api.dashboard.systemvariable.SystemVariableInformation;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountingAreaElementIDECategoryHelper
        extends BaseIDECategoryHelper<URIPath, AccountingAreaDataModel> {

    /**
     * Shared by all instances; a category element absent from this map gets null back from get.
     */
    private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> validatorsByElement =
            new HashMap<>();

    public AccountingAreaElementIDECategoryHelper(FICategoryHelperAbstractUtility fiCategoryHelperUtility) {
        super(new SingleDataModelListener(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class),
                fiCategoryHelperUtility, true);
    }

    static {
        // This block must stay below the field declaration, because static initializers run in
        // textual order and the map must exist before entries are put.
        validatorsByElement.put(FICategoryElement.AccountingArea, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea"));
        validatorsByElement.put(FICategoryElement.ConsolidationAccountingArea, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea"));
        validatorsByElement.put(FICategoryElement.BusinessUnit, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit"));
        validatorsByElement.put(FICategoryElement.BusinessUnitGroup, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup"));
        validatorsByElement.put(FICategoryElement.BusinessUnitSubTotal, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal"));
        validatorsByElement.put(FICategoryElement.AccountingAreaFolder, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder"));
    }

    /**
     * Adapts the generic selection config to the consolidatable-element selection API; as an inner
     * class it can reach the outer helper.
     */
    private class AccountingAreaSelectionConfig extends AbstractSelectionFieldConfig implements
            ConsolidatableElementSelectionFieldConfig.SelectionValidator {

        private AccountingAreaSelectionConfig(FICategoryHelper fiCategoryHelper) {
            super(fiCategoryHelper);
        }

        @Override
        protected AbstractSelectionFieldConfig.SelectionValidator getSelectionValidator(FICategoryElement key) {
            return validatorsByElement.get(key);
        }


        @Override
        public void checkSelection(@NotNull TreeDataNode node)
                throws SelectionException {
            // A rejected node raises SelectionException with the message for the current UI
            // language, which the selection widgets use to refuse the choice.
            if (!isAtLeastOneSelectionValidatorValid(node)) {
                throw new SelectionException((Data) getErrorMessageByLanguage());
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper fiCategoryHelper,
            TreeDataNode treeDataNode) {
        // A fresh config per call reflects the helper's current elements; an empty config or a
        // null node is invalid, and a SelectionException is turned into false.
        final AccountingAreaSelectionConfig config = new AccountingAreaSelectionConfig(fiCategoryHelper);
        if (config.isEmpty() || treeDataNode == null) {
            return false;
        }
        try {
            config.checkSelection(treeDataNode);
        } catch (SelectionException e) {
            return false;
        }
        return true;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey dataKey,
            URIPath initialValue, URIPath defaultValue, DataProvider provider, FIDataModelAccess accessor,
            FICategoryHelper fiCategoryHelper, boolean readOnly) {
        final AccountingAreaSelectionConfig config = new AccountingAreaSelectionConfig(fiCategoryHelper);
        if (config.isEmpty()) {
            return createEmptySelectionField();
        } else {
            // The accounting-area system variable picks the subtree offered first; it is cast to
            // URIPath, so the variable must resolve to a URIPath or null.
            SystemVariableInformation systemVariableInformation = provider.getSystemVariableInformation();
            final Object systemVariable = SystemVariableType.ACCOUNTING_AREA_URI_PATH.getSystemVariableValue(
                    systemVariableInformation, null);

            // When no accounting area matches, the tree starts from the data model root instead.
            final AccountingAreaTreeDataNode accountingArea = getDataModel()
                    .getAccountingArea((URIPath) systemVariable);
            // Same model that getDataModel returns; the field allows null as a value and checks
            // choices through config.
            final AccountingAreaDataModel dataModel = DimensionAccess.getInstance().getAccountingAreaDataModel();

            final ConsolidatableElementSelectionField selectionField = new ConsolidatableElementSelectionFieldBuilder()
                    .addTreeDataModel(dataModel, ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE,
                            accountingArea == null ? getDataModel().getRoot() : accountingArea)
                    .setSelectionValidator(config)
                    .setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_ALLOWED)
                    .build();

            // The wrapper adds the per-cell display information derived from the helper.
            return new TreeSelectionFieldWrapper(selectionField, toCellInfoFunction(fiCategoryHelper));
        }
    }

    @Override
    protected Visual doCreateChooserVisual(UIContext uiContext, DashboardDataKey dataKey, URIPath initialValue,
            URIPath defaultValue, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess,
            FICategoryHelper fiCategoryHelper, boolean b) {
        final AccountingAreaSelectionConfig config = new AccountingAreaSelectionConfig(fiCategoryHelper);
        // The identifier derived from the data key names both the empty visual and the chooser.
        Identifier key = DashboardDataKey.toIdentifier(dataKey);
        if (config.isEmpty()) {
            return createEmptySelectionVisual(key);
        } else {

            return AccountingAreaChooser.create(key, config);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ActivatableUINode doCreateChooserNode(UIContext uiContext, URIPath initialValue, URIPath defaultValue,
            DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper fiCategoryHelper) {
        final AccountingAreaSelectionConfig config = new AccountingAreaSelectionConfig(fiCategoryHelper);
        if (config.isEmpty()) {
            // No enabled element kind means nothing can be chosen, so an empty chooser is shown.
            return createEmptyUIChooser();
        } else {
            return AccountingAreaChooserHelper.createAccountingAreaChooser(config);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AccountingAreaDataModel getDataModel() {
        return DimensionAccess.getInstance().getAccountingAreaDataModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getUserDataModelObject(@Nullable FICategoryHelper fiCategoryHelper, URIPath data) {
        // Resolves the path against the user's accounting-area model from DimensionAccess.
        return getDataModel().getConsolidatable(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getFullDataModelObject(@Nullable FICategoryHelper fiCategoryHelper, URIPath data) {
        // Uses the generator model from DataModelAccess instead of the user's model, so elements
        // outside the user's model can still resolve.
        AccountingAreaDataModel generator =
                (AccountingAreaDataModel) DataModelAccess.get(AccountingAreaElementDataModelGenerator.class);
        return generator.getConsolidatable(data);
    }

}
