/*
 * Supplies the currency category's selection fields, chooser visuals and chooser nodes for
 * dashboard value sources, and checks whether a tree node fits the currency category elements it
 * allows. Each factory method builds a CurrencySelectionConfig through configFor. configFor reads
 * the optional currency constraint from the value source, and rootFor maps that constraint to a
 * tree root. An empty config falls back to the base class's empty placeholders. Selection checks
 * run through the config's checkSelection. It looks up validators by category element in the
 * shared static map, which the static block fills once.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.currency.IDECurrencyConstraintElement;
import com.calnolio.common.ide.nodes.valuesource.FIValueSourceConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.CurrencyFIValueSourceConstraintsConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.FIValueSourceConstraintsConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldWrapper;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.CurrencySelectionField;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.uinode.CurrencyChooserHelper;
import com.calnolio.summa.client.widgets.visuals.CurrencyChooser;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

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

public class CurrencyElementIDECategoryHelper extends BaseIDECategoryHelper<URIPath, TreeDataModel> {

    /**
     * Shared by every instance and filled only by the static block below. The field is declared
     * before that block, so its initializer runs first and the map exists when the puts run. An
     * element with no entry makes getSelectionValidator return null.
     */
    private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> validators =
            new HashMap<>();

    public CurrencyElementIDECategoryHelper(FICategoryHelperAbstractUtility faaUtility) {
        super(new SingleDataModelListener(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), faaUtility);
    }

    @Override
    public boolean validateFICategoryElements(final DataProvider dataProvider,
                                              final FICategoryHelper categoryHelper,
                                              final TreeDataNode identifiable) {
        // Validation always uses WorkspaceRoot and ignores any currency constraint on the value
        // source. The root plays no part in checkSelection, so only the category elements decide
        // the result here.
        final CurrencySelectionConfig selectionConfig = new CurrencySelectionConfig(
                categoryHelper,
                CurrencySelectionField.Root.WorkspaceRoot);
        // An empty config returns false at once, so a helper with an empty config never accepts a
        // node.
        if(!selectionConfig.isEmpty()) {
            boolean validSelection;
            try {
                // checkSelection throws only for a non-null node that
                // isAtLeastOneSelectionValidatorValid rejects. A null identifiable therefore
                // passes and the method returns true.
                selectionConfig.checkSelection(identifiable);
                validSelection = true;
            } catch(SelectionException x) {
                validSelection = false;
            }
            return validSelection;
        }
        return false;
    }

    @Override
    protected SelectionField doCreateSelectionComponent(final UIContext ui,
                                                        final DashboardDataKey dashboardDataKey,
                                                        final URIPath parameters,
                                                        final URIPath value,
                                                        final DataProvider dataProvider,
                                                        final FIDataModelAccess modelAccess,
                                                        final FICategoryHelper fiCategoryHelper,
                                                        final boolean createSelectionField) {
        // configFor casts fiCategoryHelper to FIValueSourceConfiguration, so a helper of another
        // type fails here with ClassCastException.
        final CurrencySelectionConfig config = configFor(fiCategoryHelper);
        if(config.isEmpty()) {
            return createEmptySelectionField();
        }
        final CurrencySelectionField selectionField = new CurrencySelectionField(config);
        // The field is initialised before it is wrapped, so the wrapper receives a field that is
        // already set up.
        selectionField.initSelectionField();

        return new TreeSelectionFieldWrapper(selectionField, toCellInfoFunction(fiCategoryHelper));
    }

    @Override
    protected Visual doCreateChooserVisual(final UIContext ui,
                                           final DashboardDataKey variableKey,
                                           final URIPath value,
                                           final URIPath parameters,
                                           final DataProvider dataProvider,
                                           final FIDataModelAccess modelAccess,
                                           final FICategoryHelper fiCategoryHelper,
                                           final boolean onlyElement) {
        final CurrencySelectionConfig config = configFor(fiCategoryHelper);
        // The identifier is derived before the empty check because both branches take it.
        final Identifier varId = DashboardDataKey.toIdentifier(variableKey);
        if(config.isEmpty()) {
            return createEmptySelectionVisual(varId);
        }
        return CurrencyChooser.create(varId, config);
    }

    @Override
    protected ActivatableUINode doCreateChooserNode(final UIContext ui,
                                                    final URIPath value,
                                                    final URIPath parameters,
                                                    final DataProvider dataProvider,
                                                    final FIDataModelAccess modelAccess,
                                                    final FICategoryHelper fiCategoryHelper) {
        final CurrencySelectionConfig config = configFor(fiCategoryHelper);
        if(config.isEmpty()) {
            return createEmptyUIChooser();
        }
        // Same empty fallback as the other factory methods. Otherwise the chooser node is built
        // from the config that carries the constraint's root.
        return CurrencyChooserHelper.createCurrencyChooser(config);
    }

    @Override
    protected TreeDataModel getDataModel() {
        // A model that is not a TreeDataModel fails this cast with ClassCastException.
        return ((TreeDataModel)DimensionAccess.getInstance().getCurrency2TreeDataModel());
    }

    @NotNull
    private CurrencySelectionConfig configFor(final FICategoryHelper fiCategoryHelper) {
        // The constraints may be null, and then rootFor receives null and falls back to
        // WorkspaceRoot. When present they must be a
        // CurrencyFIValueSourceConstraintsConfiguration, or the cast below throws
        // ClassCastException.
        final FIValueSourceConstraintsConfiguration constraints =
                ((FIValueSourceConfiguration) fiCategoryHelper).getConstraintsConfiguration();
        IDECurrencyConstraintElement currencyConstraintElement = null;
        if (constraints != null) {
            currencyConstraintElement = 
                ((CurrencyFIValueSourceConstraintsConfiguration) constraints).getCurrencyConstraintElement();
        }
        return new CurrencySelectionConfig(fiCategoryHelper, rootFor(currencyConstraintElement));
    }

    /**
     * Maps each constraint element to one root. For example, TransactionCurrency gives
     * TransactionCurrencyRoot, while both null and Workspace give WorkspaceRoot.
     */
    private CurrencySelectionField.Root rootFor(@Nullable final IDECurrencyConstraintElement currencyConstraintElement) {
        if (currencyConstraintElement == null) {
            return CurrencySelectionField.Root.WorkspaceRoot;
        }
        switch (currencyConstraintElement) {
            case Workspace:
                return CurrencySelectionField.Root.WorkspaceRoot;
            case TransactionCurrency:
                return CurrencySelectionField.Root.TransactionCurrencyRoot;
            case DisplayCurrency:
                return CurrencySelectionField.Root.DisplayCurrencyRoot;
            case CurrencyConversion:
                return CurrencySelectionField.Root.CurrencyConversionRoot;
            default:
                // Any other enum constant makes config creation fail with
                // IllegalArgumentException, which reaches every caller of configFor.
                throw new IllegalArgumentException("snh: unsupported " + currencyConstraintElement);           
        }
    }

    /**
     * Binds the category helper's elements, through the base config, to a fixed root for
     * CurrencySelectionField. Validators are resolved from the outer static map.
     */
    private class CurrencySelectionConfig extends AbstractSelectionFieldConfig
            implements CurrencySelectionField.Config {

        private final CurrencySelectionField.Root root;

        public CurrencySelectionConfig(final FICategoryHelper fiCategoryHelper,
                                       final CurrencySelectionField.Root root) {
            super(fiCategoryHelper);
            this.root = root;
        }

        @Override
        public CurrencySelectionField.Root getRoot() {
            return root;
        }

        @Override
        public void checkSelection(final Object selection) throws SelectionException {
            // A null selection is accepted. A non-null one throws with the localized error text
            // when isAtLeastOneSelectionValidatorValid rejects it.
            if (selection != null && !isAtLeastOneSelectionValidatorValid(selection)) {
                throw new SelectionException((Data) getErrorMessageByLanguage());
            }
        }

        @Override
        public boolean isNodeVisible(final Object node) {
            // Visibility is never restricted here; acceptance is decided by checkSelection.
            return true;
        }

        @Override
        protected AbstractSelectionFieldConfig.SelectionValidator getSelectionValidator(
                final FICategoryElement elementType) {
            // Returns null for elements without an entry, such as DirectoryStructure.
            return validators.get(elementType);
        }
    }

    static {
        // Display currency nodes are split by the default placeholder flag. A placeholder node
        // matches only DefaultDisplayCurrency, and any other display currency node matches only
        // DisplayCurrency.
        validators.put(FICategoryElement.DisplayCurrency, (node, allToConsider) -> node instanceof DisplayCurrencyTreeDataNode && !((DisplayCurrencyTreeDataNode) node).isDefaultDisplayCurrencyPlaceHolder());
        validators.put(FICategoryElement.DefaultDisplayCurrency, (node, allToConsider) -> node instanceof DisplayCurrencyTreeDataNode && ((DisplayCurrencyTreeDataNode) node).isDefaultDisplayCurrencyPlaceHolder());

        // Each placeholder entry tests one flag of a transaction currency node.
        // TransactionCurrency matches only nodes with neither flag set.
        validators.put(FICategoryElement.AllTransactionCurrency, (node, allToConsider) -> node instanceof TransactionCurrencyTreeDataNode && ((TransactionCurrencyTreeDataNode) node).isAllTransactionCurrenciesPlaceHolder());
        validators.put(FICategoryElement.DefaultTransactionCurrency, (node, allToConsider) -> node instanceof TransactionCurrencyTreeDataNode && ((TransactionCurrencyTreeDataNode) node).isDefaultTransactionCurrencyPlaceHolder());
        validators.put(FICategoryElement.TransactionCurrency, (node, allToConsider) -> node instanceof TransactionCurrencyTreeDataNode && !((TransactionCurrencyTreeDataNode) node).isAllTransactionCurrenciesPlaceHolder() && !((TransactionCurrencyTreeDataNode) node).isDefaultTransactionCurrencyPlaceHolder());

        // These entries match on the IdentifiableView delegate class name rather than on node
        // type. CurrencyFolder accepts any of its three folder class names.
        validators.put(FICategoryElement.CurrencyConversion, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion"));
        validators.put(FICategoryElement.CurrencyFolder, new JavaClassNameSelectionValidator(
                // can be folders from the other two folder types, but also folders in the conversion root
                "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder",
                "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder",
                "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder"));
    }
}
