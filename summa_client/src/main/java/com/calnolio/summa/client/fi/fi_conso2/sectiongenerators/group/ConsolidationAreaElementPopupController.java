/*
 * Supplies the popup actions for nodes in the consolidation-area explorer tree. A node counts only
 * if it is a consolidatable element node that belongs to the consolidation-area workspace. The
 * eleven popup types are built once in a static block, and every controller instance returns that
 * same list. The section generator creates one controller per section, passing in the section's UI
 * context and the unsorted tree view model.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidatableElementMetaDataPopupController;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationAreaFolderPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationAreaPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationDimensionElementFolderPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationDimensionElementPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationDimensionFolderPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationDimensionPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationUnitGroupPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationUnitPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.ConsolidationUnitSubTotalPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.GroupFolderPopupType;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes.GroupPopupType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains popup types for consolidation area elements.
 */
final class ConsolidationAreaElementPopupController extends AbstractConsolidatableElementMetaDataPopupController<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

  /**
   * A single mutable static list that every instance shares and returns directly. Anything that
   * adds to or removes from the returned list changes it for all controllers. Entries stay in the
   * order they are added here.
   */
  private static List<AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode>> popupTypes = new ArrayList<AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode>>();
  static {
    // Popup types for elements in consolidation areas

    popupTypes.add(new GroupPopupType());
    // Each popup type is created once, when the class loads, so any state it holds is shared by
    // every controller.
    popupTypes.add(new ConsolidationDimensionElementPopupType());
    popupTypes.add(new ConsolidationAreaPopupType());
    popupTypes.add(new ConsolidationUnitPopupType());
    popupTypes.add(new ConsolidationUnitGroupPopupType());
    popupTypes.add(new ConsolidationDimensionPopupType());

    // Popup types for folders in different consolidation areas

    popupTypes.add(new GroupFolderPopupType());
    // The four folder types match the four folder detail sections registered in the detail panel
    // controller.
    popupTypes.add(new ConsolidationDimensionFolderPopupType());
    popupTypes.add(new ConsolidationAreaFolderPopupType());
    popupTypes.add(new ConsolidationDimensionElementFolderPopupType());

    // Popup types for other elements in consolidation areas

    popupTypes.add(new ConsolidationUnitSubTotalPopupType());
  }

  /**
   * Both arguments go straight to the base controller; this class keeps no state of its own.
   */
  public ConsolidationAreaElementPopupController(UIContext context, AbstractLNTreeTableViewModel viewModel) {
    super(context, viewModel);
  }

  /**
   * Rejects nodes from other consolidatable workspaces even when they are the same node class, so
   * these popup types only act on consolidation-area nodes.
   */
  @Override
  protected boolean isValidWorkspaceTreeDataNode(TreeDataNode node) {
    // The instanceof test runs first, which makes the cast safe; a null node also fails that test
    // and gives false.
    return node instanceof ConsolidatableElementTreeDataNode && ((ConsolidatableElementTreeDataNode) node).getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE;
  }

  /**
   * Returns the shared static list, not a copy.
   */
  @Override
  protected List<AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode>> getPopupTypeList() {
    return popupTypes;
  }

}
