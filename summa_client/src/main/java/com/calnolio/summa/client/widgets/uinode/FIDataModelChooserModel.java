/*
 * Serves as the node chooser model for the tree-data choosers, on top of
 * AbstractFIDataModelNodeChooserModel, which receives the tree model and a ValidationAccess. A
 * second constructor wraps a SelectionValidator in DefaultValidator so that callers with that
 * validator type can use it directly. Each node's graphic is an image view built from the node's
 * symbol. The expansion-running flag starts false and is not changed by this class.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;

import java.util.function.Function;

import ln.base_binding.bool.W_ObservableBoolean;
import ln.base_binding.object.SimpleObject;
import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Image;
import ln.ui_node.UIImageView;
import ln.ui_node.control.access.GraphicAccess;
import ln.ui_node.control.access.ParentAccess;
import ln.ui_node.control.chooser.node.NodeChooserGridCellContentSupplier;
import ln.ui_node.control.chooser.node.NodeChooserModel;
import ln.ui_node.control.menu.ContextMenuAccess;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;

import org.jetbrains.annotations.NotNull;

public class FIDataModelChooserModel extends AbstractFIDataModelNodeChooserModel implements NodeChooserModel<TreeDataNode> {

  private final GraphicAccess<TreeDataNode> graphicAccess;
  /**
   * Created false and returned as is by propExpansionIsRunning.
   */
  private final W_ObservableBoolean expansionRunning = W_ObservableBoolean.of(false);

  public FIDataModelChooserModel(@NotNull TreeDataModel treeDataModel,
                                 @NotNull ConsolidatableElementSelectionFieldConfig.SelectionValidator selectionValidator) {
    // Delegates to the ValidationAccess constructor, so both constructors set the model up in the
    // same way.
    this(treeDataModel, new DefaultValidator(selectionValidator));
  }

  public FIDataModelChooserModel(TreeDataModel dataModel,
                                 ValidationAccess<TreeDataNode> validationAccess) {
    super(dataModel, validationAccess);

    // Builds a new image view from node.getSymbol() on each call; nothing is cached between nodes.
    graphicAccess = (node) -> {
      return new SimpleObject(UIImageView.create(Image.valueOf(node.getSymbol())));
    };
  }

  @NotNull
  @Override
  public W_ObservableBoolean propExpansionIsRunning() {
    return expansionRunning;
  }

  @NotNull
  @Override
  public ParentAccess<TreeDataNode> getParentAccess() {
    throw new UnsupportedOperationException("snh - not implemented yet: getParentAccess");
  }

  @NotNull
  @Override
  public ContextMenuAccess<TreeDataNode> getContextMenuAccess() {
    throw new UnsupportedOperationException("snh - not implemented yet: getContextMenuAccess");
  }

  @NotNull
  @Override
  public Function<TreeDataNode, NodeChooserGridCellContentSupplier<TreeDataNode>> cellContentSupplierFunction() {
    throw new UnsupportedOperationException("snh - not implemented yet: cellContentSupplierFunction");
  }

  /**
   * Adapts a SelectionValidator to ValidationAccess. A null selection is valid without asking the
   * validator. A non-null one is valid unless checkSelection throws SelectionException.
   */
  public static class DefaultValidator implements ValidationAccess<TreeDataNode> {

    private final ConsolidatableElementSelectionFieldConfig.SelectionValidator validator;

    public DefaultValidator(@NotNull ConsolidatableElementSelectionFieldConfig.SelectionValidator validator) {
      this.validator = validator;
    }

    @Override
    public ValidationSummary isValid(TreeDataNode selection) {
      try {
        if (selection != null) {
          try {
            validator.checkSelection(selection);
          } catch (SelectionException e) {
            // Rethrows the same exception object, so the outer catch handles it: its localized
            // message is wrapped as global UI text in an invalid summary.
            throw passThrough(e);
          }
        }

        return ValidationSummary.VALID_STATE;

      } catch (SelectionException e) {
        return ValidationSummary.createInvalidSummary((Data) UIText.GLOBAL(e.getLocalizedMessage()));
      }
    }

    private static SelectionException passThrough(SelectionException e) {
      return e;
    }
  }
}
