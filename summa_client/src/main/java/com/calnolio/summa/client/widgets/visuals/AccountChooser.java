/*
 * Tabbed account chooser with one tab per position model of the field config that is visible under
 * the config's debit/credit scope and has a financial position model node. All tabs share one
 * validation function. Each tab has its own selection-update listener, kept by tree data model so
 * that activate and deactivate attach and detach the same instance. As an update listener, the
 * chooser saves the chosen value in willUpdate and restores it in updated, keeping the selection
 * across a model update.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.AccountValidator;
import com.calnolio.summa.client.widgets.DebitCreditDisplayScope;
import com.calnolio.summa.client.widgets.uinode.AccountTreeDataModel;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Identifier;
import ln.base_util.Util;
import ln.ui_node.Activatable;
import ln.ui_node.control.selection.TreePath;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;
import ln.ui_visual.control.chooser.nodechooser.NamedNodeChooserVisualModel;
import ln.ui_visual.control.chooser.nodechooser.TabbedNodeChooser;

public class AccountChooser extends TabbedNodeChooser<TreeDataNode> implements Activatable, UpdateListener {
  /**
   * Filled in initModels with one entry per tab. activate and deactivate look listeners up by each
   * chooser model's tree data model.
   */
  private final Map<TreeDataModel, DataModelListener> listenersByModel = new HashMap<>();
  /**
   * Holds the chosen value between willUpdate and updated.
   */
  private TreePath<TreeDataNode> pendingValue = null;

  public AccountChooser(
          Identifier id,
          AccountSelectionFieldConfig fieldConfig,
          AccountValidator validator
  ) {
    super(id);
    initModels(fieldConfig, validator);
  }

  @Override
  public void activate() {
    // For each tab, starts the chooser model, attaches that tab's listener and registers this
    // chooser for update callbacks. deactivate undoes the same three steps per tab.
    for (Iterator<NamedNodeChooserVisualModel> it = getModels().iterator(); it.hasNext(); ) {
      FIDataModelVisualChooserModel model = (FIDataModelVisualChooserModel) it.next().getModel();
      model.activate();
      model.addDataModelListener(listenersByModel.get(model.getTreeDataModel()));
      model.addUpdateListener(this);
    }
  }

  @Override
  public void deactivate() {
    for (Iterator<NamedNodeChooserVisualModel> it = getModels().iterator(); it.hasNext(); ) {
      FIDataModelVisualChooserModel model = (FIDataModelVisualChooserModel) it.next().getModel();
      model.deactivate();
      model.removeDataModelListener(listenersByModel.get(model.getTreeDataModel()));
      model.removeUpdateListener(this);
    }
  }

  @Override
  public void willUpdate() {
    pendingValue = propChosenValue().get();
  }

  @Override
  public void updated() {
    propChosenValue().set(pendingValue);
  }

  private void initModels(AccountSelectionFieldConfig fieldConfig, AccountValidator validator) {
    // A null node gives the nothing-selected state rather than an invalid one. Otherwise the
    // account validator decides, and a SelectionException's message data becomes the invalid
    // summary.
    ValidationAccess<TreeDataNode> validationAccess = o -> {
      TreeDataNode node = (TreeDataNode) o;
      try {
        if (node == null) {
          return ValidationSummary.NOTHING_SELECTED_STATE;
        }
        validator.checkSelection(node);
        return ValidationSummary.VALID_STATE;
      } catch (SelectionException e) {
        return ValidationSummary.createInvalidSummary(e.getMessageData());
      }
    };

    long[] posModelOids = fieldConfig.getPositionModelOIDs();
    List<NamedNodeChooserVisualModel> namedModels = new ArrayList<>();

    for (long posModelOid : posModelOids) {
      DebitCreditDisplayScope.DebitCreditFilteredPositionModel posModel = 
              fieldConfig.getDebitCreditDisplayScope().createFilteredPositionModel(posModelOid);

      // Position models hidden by the scope, or without a node, are skipped. The tab count can
      // therefore be smaller than the number of OIDs, and it can be zero.
      if (posModel.shouldBeVisible()) {
        FinancialPositionModelTreeDataNode currencyRootNode = StatisticsUtil.getFinancialPositionModelNode(posModelOid);
        if (currencyRootNode != null) {
          AccountType accountType = currencyRootNode.getConfigContainer().getRootAccountType();
          // The root node is shown unless the root account type is one of the two currency types
          // compared here.
          boolean shouldShowRoot = !Util.equals(accountType, DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE)
                  && !Util.equals(accountType, DefaultAccountType.CURRENCY_DELTA);

          TreeDataModel tdm = new AccountTreeDataModel(posModel);

          FIDataModelVisualChooserModel model = new FIDataModelVisualChooserModel(tdm, validationAccess);
          model.setShowRoot(shouldShowRoot);

          namedModels.add(new NamedNodeChooserVisualModel(currencyRootNode.getNameData(), model));
          // The listener watches the filtered position model, while the map key is the tree data
          // model built from it.
          listenersByModel.put(tdm, new SelectionUpdateListener<>(
                  posModel,
                  model,
                  propChosenValue()
          ));
        }
      }
    }

    // Tabs are set once, in the order of the configured OIDs that passed the checks above.
    setModels(namedModels);
  }
}
