/*
 * Supplies transaction-type selection for FI category elements, building selection fields, chooser
 * visuals and chooser nodes from a TransactionTypeElementConfig and falling back to empty
 * placeholders when that configuration is empty. Acceptance is decided by a static table that maps
 * each element to a validator matching the node's delegate Java class name. For real widgets,
 * addRefNodeHandling links the widget's tree root to another field node named by the constraints
 * configuration. When that node's value changes, resolveRoot finds a transaction category, either
 * by walking up from a transaction-type node or by asking a ledger account or position for its
 * category. The root is pushed once immediately and again on every later change.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.common.ide.dashboard.AbstractIDEDashboardDataProvider;
import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.common.ide.nodes.valuesource.FIValueSourceConfiguration;
import com.calnolio.common.ide.nodes.valuesource.ValueSourceConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.FIValueSourceConstraintsConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.LedgerFIValueSourceConstraintsConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.TransactionTypeFIValueSourceConstraintsConfiguration;
import com.calnolio.common.ide.nodes.variables.IDEFieldNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldWrapper;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.IDESummaClientFIDataModelAccess;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeTreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.uinode.TransactionTypeChooserHelper;
import com.calnolio.summa.client.widgets.visuals.TransactionTypeChooser;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.text.Identifier;
import ln.base_data.uri.URIPath;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_visual.Visual;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategory;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.Nullable;

public class TransactionTypeElementIDECategoryHelper extends BaseIDECategoryHelper<URIPath, TreeDataModel> {

    /**
     * Shared by all instances and filled once by the static block; the validators compare a node's
     * delegate class against the given fully qualified class names.
     */
    private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> validatorsByElement = new HashMap<>();

    static {

        validatorsByElement.put(FICategoryElement.TransactionTypeCategory, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory"));

        validatorsByElement.put(FICategoryElement.TransactionTypeGroup, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup"));

        validatorsByElement.put(FICategoryElement.TransactionType, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType"));

        validatorsByElement.put(FICategoryElement.DefaultTransactionType, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType"));

        validatorsByElement.put(FICategoryElement.CurrencyTransactionType, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.businessevent.transactiontype.CurrencyDifferenceTransactionType"));

        // Two class names are given, so a node whose delegate class is either one is accepted.
        validatorsByElement.put(FICategoryElement.QueryTransactionType, new JavaClassNameSelectionValidator(
                "com.calnolio.summa.database.model.businessevent.transactiontype.CategorizedQueryTransactionType",
                "com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType"));

    }

    public TransactionTypeElementIDECategoryHelper(FICategoryHelperAbstractUtility abstractUtility) {
        super(new SingleDataModelListener(TransactionTypeDataModelGenerator.class), abstractUtility);
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper cnf, TreeDataNode dataModelObject) {
        // Returns false for an empty configuration. Otherwise the node passes unless
        // checkSelection throws; a null node never throws and so is accepted.
        TransactionTypeElementConfig config = this.new TransactionTypeElementConfig(cnf);
        if (!config.isEmpty()) {
            try {
                config.checkSelection(dataModelObject);
                return true;
            } catch (SelectionException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected TreeDataModel getDataModel() {
        // Comes from the DimensionAccess singleton rather than from the generator registered with
        // the listener.
        return DimensionAccess.getInstance().getTransactionTypeTreeDataModel();
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext context, DashboardDataKey boundDataKey, URIPath value, URIPath pathToValue, DataProvider dataProvider, FIDataModelAccess uiAccess, FICategoryHelper cnf, boolean readonly) {
        TransactionTypeElementConfig config = this.new TransactionTypeElementConfig(cnf);
        if (config.isEmpty()) {
            return this.createEmptySelectionField();
        } else {
            TransactionTypeSelectionField selectionField = new TransactionTypeSelectionField();
            selectionField.initSelectionField(config);
            // Passing setRoot as the consumer lets the referenced node replace the field's root
            // after creation, and again on every later change.
            this.addRefNodeHandling(dataProvider, (IDESummaClientFIDataModelAccess)uiAccess, cnf, selectionField::setRoot);
            return new TreeSelectionFieldWrapper(selectionField, this.toCellInfoFunction(cnf));
        }
    }

    @Override
    protected Visual doCreateChooserVisual(UIContext context, DashboardDataKey boundDataKey, URIPath value, URIPath pathToValue, DataProvider dataProvider, FIDataModelAccess uiAccess, FICategoryHelper cnf, boolean readonly) {
        TransactionTypeElementConfig config = this.new TransactionTypeElementConfig(cnf);
        Identifier id = DashboardDataKey.toIdentifier(boundDataKey);
        if (config.isEmpty()) {
            return this.createEmptySelectionVisual(id);
        } else {
            TransactionTypeChooser visual = TransactionTypeChooser.create(id, config);
            // Same root wiring as for the selection field, applied to the chooser visual.
            this.addRefNodeHandling(dataProvider, (IDESummaClientFIDataModelAccess)uiAccess, cnf, visual::setRoot);
            return visual;
        }
    }

    @Override
    protected ActivatableUINode doCreateChooserNode(UIContext context, URIPath value, URIPath pathToValue, DataProvider dataProvider, FIDataModelAccess uiAccess, FICategoryHelper cnf) {
        TransactionTypeElementConfig config = this.new TransactionTypeElementConfig(cnf);
        // The chooser helper is given a function that wires ref-node handling onto whatever root
        // consumer it supplies, so the chooser node's root follows the referenced field as well.
        return config.isEmpty() ? this.createEmptyUIChooser() : TransactionTypeChooserHelper.createTransactionTypeChooser(config, ((in) ->
                this.addRefNodeHandling(dataProvider, (IDESummaClientFIDataModelAccess)uiAccess, cnf, in)));
    }

    // Updates the root of the chooser whenever the value of the referenced node changes.
    private void addRefNodeHandling(DataProvider dataProvider, IDESummaClientFIDataModelAccess uiAccess, FICategoryHelper cnf,
            Consumer<IdentifiableView> rootConsumer) {
        // The data provider must be an AbstractIDEDashboardDataProvider; any other type fails this
        // cast with a ClassCastException.
        NodeResolver nodeResolver = ((AbstractIDEDashboardDataProvider) dataProvider).getNodeResolver();
        IDEFieldNode refNode = this.getRefNode(nodeResolver, cnf);
        // Without a referenced node no listener is registered and the widget keeps the root it was
        // created with.
        if (refNode != null) {
            DataProvider.DataProviderListener listener = (oldValue, newValue) -> {
                URIPath oldPath = (URIPath) oldValue;
                URIPath newPath = (URIPath) newValue;
                // Notifications whose old and new paths are equal are ignored, so the root is
                // re-resolved only on a real change.
                if (!Util.equals(oldPath, newPath)) {
                    Object root = this.resolveRoot(nodeResolver, cnf, uiAccess, newPath);
                    // A null or non-IdentifiableView result leaves the current root unchanged
                    // instead of clearing it.
                    if (root instanceof IdentifiableView) {
                        rootConsumer.accept((IdentifiableView) root);
                    }
                }
            };
            dataProvider.addDataProviderListener(refNode.createDashboardDataKey(), listener);
            // Replays the current value as a change from null, so the root is set as soon as the
            // widget is created rather than only after the first edit; non-URIPath values are
            // skipped.
            Data refValue = this.getNodeValue(this.getRefNode(nodeResolver, cnf));
            if (refValue instanceof URIPath) {
                listener.valuesChanged(null, (URIPath) refValue);
            }
        }
    }

    @Nullable
    private Object resolveRoot(NodeResolver nodeResolver, FICategoryHelper cnf, IDESummaClientFIDataModelAccess uiAccess,
            URIPath refValue) {
        IDEFieldNode refNode = this.getRefNode(nodeResolver, cnf);
        // A missing reference or value resolves to null, which the listener treats as "keep the
        // current root".
        if (refNode != null && refValue != null) {
            ValueSourceConfiguration valueSourceConfiguration = refNode.getValueSourceConfiguration();
            if ((Object) valueSourceConfiguration instanceof FIValueSourceConfiguration) {
                FIValueSourceConstraintsConfiguration constraintsConfiguration = ((FIValueSourceConfiguration) (Object) valueSourceConfiguration)
                        .getConstraintsConfiguration();
                // The referenced field's own constraints decide the lookup: a transaction-type
                // reference is resolved by walking up its tree, and a ledger reference by asking
                // the account or position for its category.
                if ((Object) constraintsConfiguration instanceof TransactionTypeFIValueSourceConstraintsConfiguration) {
                    return this.getTransactionTypeCategory(refValue, uiAccess, valueSourceConfiguration);
                }
                if ((Object) constraintsConfiguration instanceof LedgerFIValueSourceConstraintsConfiguration) {
                    return this.getLedgerTransactionCategory(refValue, uiAccess, valueSourceConfiguration);
                }
            }
        }
        return null;
    }

    @Nullable
    private Data getNodeValue(@Nullable IDEFieldNode node) {
        if (node != null) {
            return node.getValue();
        }
        return null;
    }

    @Nullable
    private IDEFieldNode getRefNode(NodeResolver nodeResolver, FICategoryHelper cnf) {
        // The cnf must be an FIValueSourceConfiguration. Only transaction-type constraints can
        // name a referenced node; any other constraint type gives null.
        FIValueSourceConstraintsConfiguration constraintsConfiguration = ((FIValueSourceConfiguration) cnf)
                .getConstraintsConfiguration();
        return (Object) constraintsConfiguration instanceof TransactionTypeFIValueSourceConstraintsConfiguration
                ? ((TransactionTypeFIValueSourceConstraintsConfiguration) (Object) constraintsConfiguration)
                .getRefNode(nodeResolver) : null;
    }

    @Nullable
    private Object getLedgerTransactionCategory(URIPath path, IDESummaClientFIDataModelAccess uiAccess,
            ValueSourceConfiguration configuration) {
        // The LedgerURI helper resolves the path using the referenced field's configuration as
        // constraints.
        Object displayValue = ((AbstractSummaFICategoryHelper) uiAccess.getFiCategoryHelperMap().get(FICategory.LedgerURI))
                .toDisplayValue((FICategoryHelper) configuration, (Data) path);
        // Both account and ledger-position nodes carry a transaction category; any other display
        // value yields null.
        if (displayValue instanceof AccountTreeDataNode) {
            return ((AccountTreeDataNode) displayValue).getTransactionCategory();
        }
        if (displayValue instanceof LedgerPositionTreeDataNode) {
            return ((LedgerPositionTreeDataNode) displayValue).getTransactionCategory();
        }
        return null;
    }

    @Nullable
    private Object getTransactionTypeCategory(URIPath path, IDESummaClientFIDataModelAccess uiAccess,
            ValueSourceConfiguration configuration) {
        // Resolved through the helper registered for TransactionTypeURI, using the referenced
        // field's configuration.
        Object displayValue = ((AbstractSummaFICategoryHelper) uiAccess.getFiCategoryHelperMap().get(FICategory.TransactionTypeURI))
                .toDisplayValue((FICategoryHelper) configuration, (Data) path);
        if (displayValue instanceof TreeDataNode) {
            return this.findTransactionCategory((TreeDataNode) displayValue);
        }
        return null;
    }

    // Walks up the tree to the enclosing transaction category.
    @Nullable
    private Object findTransactionCategory(TreeDataNode node) {
        if (node != null) {
            // Example: for a node whose own delegate class differs but whose parent's is the
            // TransactionCategory name, the first check fails, the recursive call on the parent
            // matches, and the parent is returned. If no ancestor matches, the walk reaches a null
            // parent and returns null.
            if (StringUtil.equalStrings(node.getDelegateClass(),
                    "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")) {
                return node;
            }
            return this.findTransactionCategory(node.getParent());
        }
        return null;
    }

    private class TransactionTypeElementConfig extends AbstractSelectionFieldConfig implements TransactionTypeSelectionFieldConfig {
        public TransactionTypeElementConfig(FICategoryHelper cnf) {
            super(cnf);
        }

        @Override
        public void checkSelection(TreeDataNode node) throws SelectionException {
            // A null node passes; a non-null node must satisfy at least one configured element's
            // validator.
            if (node != null && !this.isAtLeastOneSelectionValidatorValid(node)) {
                // The exception carries the language-specific error message from the base
                // configuration.
                throw rethrow(new SelectionException((Data)this.getErrorMessageByLanguage()));
            }
        }

        @Override
        public boolean isShowCurrencyDifferenceTransactionTypes() {
            // Currency-difference transaction types are always offered, regardless of the
            // constraints configuration.
            return true;
        }

        @Override
        public TransactionTypeTreeViewModel.ShowLevel getShowLevel() {
            // The tree always shows every level; narrowing happens only through the selection
            // validators.
            return TransactionTypeTreeViewModel.ShowLevel.EVERYTHING;
        }

        @Override
        protected AbstractSelectionFieldConfig.SelectionValidator getSelectionValidator(FICategoryElement element) {
            // Reads from the shared static table; an element without an entry yields null.
            return TransactionTypeElementIDECategoryHelper.validatorsByElement.get(element);
        }

        /**
         * Returns the exception it is given, and the throw statement at the call site throws it.
         */
        private static SelectionException rethrow(SelectionException exception) {
            return exception;
        }
    }


}
