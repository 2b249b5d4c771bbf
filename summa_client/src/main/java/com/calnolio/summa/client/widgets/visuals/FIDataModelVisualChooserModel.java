/*
 * Visual node chooser model that adds a per-node image to the shared FI data model chooser logic
 * in the base class. One constructor adapts a consolidatable-element SelectionValidator through
 * the default validator. The other takes a ValidationAccess directly, as used by choosers that
 * validate with their own lambda.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.widgets.uinode.AbstractFIDataModelNodeChooserModel;
import com.calnolio.summa.client.widgets.uinode.FIDataModelChooserModel;

import ln.base_data.other.Symbol;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_visual.Visual;
import ln.ui_visual.control.ControlFactory;
import ln.ui_visual.control.access.VisualGraphicAccess;
import ln.ui_visual.control.chooser.nodechooser.NodeChooserVisualModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FIDataModelVisualChooserModel extends AbstractFIDataModelNodeChooserModel implements NodeChooserVisualModel<TreeDataNode> {

  /**
   * Created once per instance, so getGraphicAccess returns the same object on every call.
   */
  private final VisualGraphicAccess<TreeDataNode> graphicAccess = this::createNodeImage;

  public FIDataModelVisualChooserModel(@NotNull TreeDataModel dataModel, @NotNull ConsolidatableElementSelectionFieldConfig.SelectionValidator validator) {
    this(dataModel, new FIDataModelChooserModel.DefaultValidator(validator));
  }

  public FIDataModelVisualChooserModel(@NotNull TreeDataModel dataModel, @NotNull ValidationAccess<TreeDataNode> validationAccess) {
    super(dataModel, validationAccess);
  }

  @NotNull
  public final VisualGraphicAccess<TreeDataNode> getGraphicAccess() {
    return this.graphicAccess;
  }

  @Nullable
  private Visual createNodeImage(@NotNull TreeDataNode node) {
    Symbol nodeSymbol = node.getSymbol();
    return nodeSymbol.isNIL() ? null : (Visual) ControlFactory.createImage(nodeSymbol);
  }
}
