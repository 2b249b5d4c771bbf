/*
 * Builds a tabbed account chooser with one tab for each position model in the config that is
 * visible and resolves to a node. buildChooserBuilder makes, for each such tab, an
 * AccountTreeDataModel, a FIDataModelChooserModel and a factory that later binds a
 * SelectionUpdateListener to the chooser's chosen value. All tabs share one validation access.
 * createAccountSelectionField wraps the chooser in an ActivatableUINode. Its activate hook
 * registers each model, its selection listener, a shared listener that forwards delegate and
 * AccountManager events into every AccountTreeDataModel, and an update listener that keeps the
 * chosen value across cache refreshes. The deactivate hook removes the same registrations.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.AccountValidator;
import com.calnolio.summa.client.widgets.DebitCreditDisplayScope;
import com.calnolio.summa.client.widgets.visuals.UpdateListener;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ln.base_util.Util;
import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.NamedNodeChooserModel;
import ln.ui_node.control.chooser.node.tabbed.UITabbedNodeChooser;
import ln.ui_node.control.selection.TreePath;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;

public class AccountSelectionNodeUIHelper {

    /**
     * Factories are kept instead of listeners because the chooser they need exists only after the
     * collected models have been passed to newTabbedNodeChooser.
     */
    private static class ChooserBuilder {

        /**
         * A HashMap keyed by data model, so adding a second factory for the same model replaces
         * the first.
         */
        private final Map<AccountTreeDataModel,
                Function<UITabbedNodeChooser<TreeDataNode>,
                        SelectionUpdateListener<TreePath<TreeDataNode>>>> listenerFactories;

        private final List<NamedNodeChooserModel<TreeDataNode>> chooserModels;

        private ChooserBuilder() {
            listenerFactories = new HashMap<>();
            chooserModels = new ArrayList<>();
        }

        private void addListenerFactory(
                AccountTreeDataModel dataModel,
                Function<UITabbedNodeChooser<TreeDataNode>,
                        SelectionUpdateListener<TreePath<TreeDataNode>>> listenerFactory
        ) {
            listenerFactories.put(dataModel, listenerFactory);
        }

        private void addChooserModel(NamedNodeChooserModel<TreeDataNode> chooserModel) {
            chooserModels.add(chooserModel);
        }

        /**
         * Applies each factory to the finished chooser. The result is keyed by TreeDataModel so
         * that getTreeDataModel() on a chooser model can look up its listener.
         */
        private Map<TreeDataModel, DataModelListener> buildListeners(
                UITabbedNodeChooser<TreeDataNode> chooser
        ) {
            Map<TreeDataModel, DataModelListener> listeners = new HashMap<>();
            for (Map.Entry<AccountTreeDataModel, Function<UITabbedNodeChooser<TreeDataNode>,
                    SelectionUpdateListener<TreePath<TreeDataNode>>>> entry : listenerFactories.entrySet()) {
                listeners.put(entry.getKey(), entry.getValue().apply(chooser));
            }
            return listeners;
        }

        private List<NamedNodeChooserModel<TreeDataNode>> getChooserModels() {
            return chooserModels;
        }
    }

    public static ActivatableUINode createAccountSelectionField(
            AccountSelectionFieldConfig config,
            AccountValidator accountValidator
    ) {
        ChooserBuilder chooserBuilder = buildChooserBuilder(config, accountValidator);
        List<NamedNodeChooserModel<TreeDataNode>> chooserModels = chooserBuilder.getChooserModels();
        UITabbedNodeChooser<TreeDataNode> chooser =
                UINodeService.get().getNodeFactory().newTabbedNodeChooser(null, chooserModels);
        Map<TreeDataModel, DataModelListener> listeners =
                chooserBuilder.buildListeners(chooser);
        // The same listener instance goes to every model's delegate and to the AccountManager. An
        // event from any one source is therefore fed into the AccountTreeDataModel of every tab.
        DataModelListener generalTDMListener = modelEvent -> {
            for (NamedNodeChooserModel<TreeDataNode> model : chooserModels) {
                // This cast holds because buildChooserBuilder wraps only FIDataModelChooserModel
                // instances.
                FIDataModelChooserModel chooserModel = (FIDataModelChooserModel) model.getModel();
                AccountTreeDataModel dataModel =
                        (AccountTreeDataModel) chooserModel.getTreeDataModel();
                dataModel.dataModelChanged(modelEvent);
            }
        };
        // One instance is shared by all tabs and has a single saved slot. Each model calls
        // willUpdate and then updated around its own refresh on the FX thread, so the pairs do not
        // overlap, and the chosen value is put back after every refresh.
        UpdateListener updateListener = new UpdateListener() {
            private TreePath<TreeDataNode> savedValue = null;

            @Override
            public void willUpdate() {
                savedValue = (TreePath<TreeDataNode>) chooser.propChosenValue().getValueAsObject();
            }

            @Override
            public void updated() {
                chooser.propChosenValue().set(savedValue);
            }
        };
        return new ActivatableUINode(chooser,
                node -> {
                    // activate
                    for (NamedNodeChooserModel<TreeDataNode> model : chooserModels) {
                        FIDataModelChooserModel chooserModel = (FIDataModelChooserModel) model.getModel();
                        chooserModel.activate();
                        // Adds the SelectionUpdateListener that was built for this model's data
                        // model, so it receives events after the model's cache is refreshed.
                        chooserModel.addDataModelListener(
                                listeners.get(chooserModel.getTreeDataModel())
                        );
                        DataModelAccess.addDataModelListener(
                                ((AccountTreeDataModel) chooserModel.getTreeDataModel()).getDelegate(),
                                generalTDMListener
                        );
                        chooserModel.addUpdateListener(updateListener);
                    }
                    // Registered once, after the loop, rather than once per tab.
                    AccountManager.getInstance().addDataModelListener(generalTDMListener);
                },
                node -> {
                    // deactivate
                    for (NamedNodeChooserModel<TreeDataNode> model : chooserModels) {
                        FIDataModelChooserModel chooserModel = (FIDataModelChooserModel) model.getModel();
                        chooserModel.deactivate();
                        chooserModel.removeDataModelListener(
                                listeners.get(chooserModel.getTreeDataModel())
                        );
                        DataModelAccess.removeDataModelListener(
                                ((AccountTreeDataModel) chooserModel.getTreeDataModel()).getDelegate(),
                                generalTDMListener
                        );
                        chooserModel.removeUpdateListener(updateListener);
                    }
                    AccountManager.getInstance().removeDataModelListener(generalTDMListener);
                }
        );
    }

    private static ChooserBuilder buildChooserBuilder(
            AccountSelectionFieldConfig config,
            AccountValidator accountValidator
    ) {
        ChooserBuilder result = new ChooserBuilder();
        // One instance is shared by all tabs. A null node gives the nothing-selected state, a
        // SelectionException from the validator gives an invalid summary carrying its message
        // data, and anything else is valid.
        ValidationAccess<TreeDataNode> validationAccess = new ValidationAccess<TreeDataNode>() {

            @Override
            public ValidationSummary isValid(TreeDataNode node) {
                if (node == null) {
                    return ValidationSummary.NOTHING_SELECTED_STATE;
                } else {
                    try {
                        accountValidator.checkSelection(node);
                        return ValidationSummary.VALID_STATE;
                    } catch (SelectionException e) {
                        return ValidationSummary.createInvalidSummary(e.getMessageData());
                    }
                }
            }
        };
        for (long posModelOID : config.getPositionModelOIDs()) {
            DebitCreditDisplayScope.DebitCreditFilteredPositionModel dcFPosModel = config.getDebitCreditDisplayScope().createFilteredPositionModel(posModelOID);
            // Position models that the debit/credit scope marks as not visible get no tab.
            if (dcFPosModel.shouldBeVisible()) {
                FinancialPositionModelTreeDataNode posModelNode =
                        StatisticsUtil.getFinancialPositionModelNode(posModelOID);
                // A position model OID that does not resolve to a node is skipped with no tab.
                if (posModelNode != null) {
                    AccountType rootAccountType =
                            posModelNode.getConfigContainer().getRootAccountType();
                    // The root is hidden only when the root account type equals
                    // CURRENCY_SALDO_PERIODIC_UPDATE or CURRENCY_DELTA; any other type, or null,
                    // shows it.
                    boolean showRoot =
                            !Util.equals(rootAccountType, DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE) &&
                                    !Util.equals(rootAccountType, DefaultAccountType.CURRENCY_DELTA);
                    AccountTreeDataModel accountDataModel = new AccountTreeDataModel(dcFPosModel);
                    FIDataModelChooserModel model =
                            new FIDataModelChooserModel(accountDataModel, validationAccess);
                    model.setShowRoot(showRoot);
                    result.addChooserModel(new NamedNodeChooserModel<>(posModelNode.getNameData(), model));
                    // The factory captures this tab's filtered position model and chooser model.
                    // The chooser is supplied later by buildListeners.
                    result.addListenerFactory(accountDataModel,
                            chooser -> new SelectionUpdateListener<>(
                                    dcFPosModel,
                                    model,
                                    chooser.propChosenValue()
                            )
                    );
                }
            }
        }
        return result;
    }
}
