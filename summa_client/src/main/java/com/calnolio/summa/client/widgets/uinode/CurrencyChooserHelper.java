/*
 * Builds a currency chooser over part of the currency tree from DimensionAccess. The part's root
 * object ID is picked by getRootOID from the root kind in the config. Validator turns the config's
 * selection check into a ValidationSummary. A SelectionUpdateListener on the same partial model is
 * registered only while the returned node is active.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.CurrencySelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import ln.base_data.exception.LNException;
import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.UINodeChooser;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;

import org.jetbrains.annotations.NotNull;

public class CurrencyChooserHelper {

  /**
   * Passes every selection, including null, to config.checkSelection. Normal return gives
   * VALID_STATE. A SelectionException becomes an invalid summary carrying the message data that
   * LNException extracts from it.
   */
  public static final class Validator implements ValidationAccess<TreeDataNode> {

    private final CurrencySelectionField.Config config;

    public Validator(@NotNull CurrencySelectionField.Config config) {
      this.config = config;
    }

    @Override
    public ValidationSummary isValid(TreeDataNode selection) {
      try {
        config.checkSelection(selection);
        return ValidationSummary.VALID_STATE;
      } catch (SelectionException e) {
        return ValidationSummary.createInvalidSummary(LNException.getMessageDataFrom(e));
      }
    }
  }

  public static ActivatableUINode createCurrencyChooser(CurrencySelectionField.Config config) {

    // The partial model's root is the fixed OID that getRootOID returns for config.getRoot(), so
    // an unsupported root kind fails here, before any chooser is built.
    PartialTreeDataModel model = new PartialTreeDataModel(DimensionAccess.getInstance().getCurrency2TreeDataModel(),
        getRootOID(config));

    FIDataModelChooserModel chooserModel = new FIDataModelChooserModel(model, new Validator(config));

    UINodeChooser chooser = UINodeService.get().getNodeFactory().newNodeChooser(null, chooserModel);

    SelectionUpdateListener listener = new SelectionUpdateListener(model, chooserModel, chooser.propChosenValue());

    // The chooser model is activated and then the listener is added; on deactivation the chooser
    // model is deactivated and then the listener is removed.
    return new ActivatableUINode(chooser, (uiNode) -> {
      chooserModel.activate();
      chooserModel.addDataModelListener(listener);
    }, (uiNode) -> {
      chooserModel.deactivate();
      chooserModel.removeDataModelListener(listener);
    });
  }

  /**
   * Maps each of the four listed root kinds to a fixed object ID. Any other value leaves the
   * switch and ends in the UnsupportedOperationException below. A null root makes the enum switch
   * throw NullPointerException.
   */
  public static long getRootOID(CurrencySelectionField.Config config) {
    try {
      switch (config.getRoot()) {
        case DisplayCurrencyRoot:
          return 1350L;
        case CurrencyConversionRoot:
          return 1324L;
        case TransactionCurrencyRoot:
          return 1351L;
        case WorkspaceRoot:
          return 1302L;
        default:
          break;
      }
    } catch (UnsupportedOperationException e) {
      throw passThrough(e);
    }

    throw new UnsupportedOperationException("snh");
  }

  private static UnsupportedOperationException passThrough(UnsupportedOperationException e) {
    return e;
  }
}
