/*
 * Tree model for the sales tax section: one root folder whose children are the sales tax nodes of
 * the current journal, shown in a single column. update stores the financial area and time level
 * and refills the node list from the shared SalesTaxDataModelManager. It then rebuilds the root
 * and asks the owning JournalTreeViewModel to reset. While the section is selected, this model is
 * registered as a manager listener, and journalListChanged triggers an owner update. A selected
 * node gets its detail section only when its persistent class name matches.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModelDelegate;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.JournalFolderRootTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

/**
 * <h3>Umsatz-/Vorsteuerkonfigurationen Tree View Model</h3>
 * <p>
 * uses {@link SalesTaxDataModelManager} as data model
 */
public final class SalesTaxViewModel implements JournalTreeViewModelDelegate, SalesTaxDataModelManager.Listener {

  /**
   * Set via setOwner and used by update and journalListChanged, so setOwner has to come first.
   */
  private JournalTreeViewModel treeViewModel;
  private FinancialAreaTreeDataNode financialArea;
  private TimeLevelTreeDataNode timeLevel;

  /**
   * One instance lasts the model's whole lifetime. update changes its contents in place, so
   * getRoot, getParent and getChildCount keep comparing against the same object.
   */
  private final TreeDataNode rootNode = new JournalFolderRootTreeDataNode(4801L, Name.valueOf("-"), null, null, null, URIPath.NIL);

  /**
   * Flat list behind getChild and getIndexOfChild; it holds the same nodes as the root's children.
   */
  private final List<SalesTaxTreeDataNode> salesTaxNodes = new ArrayList<>();
  private final SalesTaxDataModelManager dataModelManager;

  public SalesTaxViewModel() {
    dataModelManager = SalesTaxDataModelManager.getInstance();
  }

  @Override
  public void setOwner(JournalTreeViewModel owner) {
    treeViewModel = owner;
  }

  @Override
  public FinancialAreaTreeDataNode getFinancialArea() {
    return financialArea;
  }

  @Override
  public TimeLevelTreeDataNode getTimeLevel() {
    return timeLevel;
  }

  @Override
  public LNTableCellType getCellType(Object o, int i) {
    return null;
  }

  @Override
  public void setDataItem(Object o, Object o1) {
    throw new UnsupportedOperationException("snh: value " + o + ", node " + o1);
  }

  @Override
  public TreeDataNode getNodeToExpandOnJournalChange() {
    return getRoot();
  }

  @Override
  public void sectionSelected() {
    dataModelManager.addListener(this);
  }

  @Override
  public void sectionDeselected() {
    dataModelManager.removeListener(this);
  }

  @Override
  public Object getChild(Object o, int i) {
    // The parent argument is ignored because only the root has children; i indexes salesTaxNodes.
    return salesTaxNodes.get(i);
  }

  @Override
  public int getChildCount(Object o) {
    TreeDataNode item = (TreeDataNode) o;

    // Any node other than the root is a leaf.
    if (item.equals(rootNode)) {
      return salesTaxNodes.size();
    }

    return 0;
  }

  @Override
  public int getIndexOfChild(Object o, Object o1) {
    if (o == null || o1 == null) {
      return -1;
    }
    // Example: with three nodes, the second one gives 1. Non-sales-tax objects and nodes not in
    // the list give -1.
    if (o1 instanceof SalesTaxTreeDataNode) return salesTaxNodes.indexOf(o1);

    return -1;
  }

  @Override
  public Object getParent(Object o) {
    // Every node other than the root has the root as its parent.
    if (o.equals(rootNode)) return null;

    return rootNode;
  }

  @Override
  public Object getDataItem(Object item, int column) {
    // The single column displays the node itself.
    if (column == 0) {
      return item;
    } else {
      return null;
    }
  }

  @Override
  public int getColumnCount() {
    return 1;
  }

  @Override
  public boolean isRootVisible() {
    return true;
  }

  @Override
  public LNCellFormat getCellFormat(Object o, int i) {
    return null;
  }

  @Override
  public TreeDataNode getRoot() {
    return rootNode;
  }

  @Override
  public void journalListChanged() {
    treeViewModel.update();
  }

  @Override
  public List<Class<? extends DPSection>> getCurrentDPSectionClassList(IdentifiableView view) {
    // Only views whose delegate is the persistent sales tax class get a detail section. A null
    // view or any other class gets an empty list.
    if (view == null || view.getDelegateClass() == null ||
        !(view.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.PersistentSalesTax"))) {
      return Collections.emptyList();
    }
    //if there is a view chosen use the SalesTaxDPSection in the DetailPanel
    return Collections.singletonList(SalesTaxDPSection.class);
  }

  @Override
  public void configureDPSectionModel(DPSectionModel sectionModel, boolean isNew) {
    SalesTaxDPSectionModel salesTaxDPSectionModel = (SalesTaxDPSectionModel) sectionModel;
    // The cast assumes the model was created for SalesTaxDPSection, the only section offered by
    // getCurrentDPSectionClassList.
    salesTaxDPSectionModel.init(timeLevel, financialArea);
  }

  @Override
  public void update(FinancialAreaTreeDataNode financialArea, TimeLevelTreeDataNode timeLevel) {
    this.financialArea = financialArea;
    this.timeLevel = timeLevel;

    // Clears first so that switching journals leaves no nodes from the previous one.
    salesTaxNodes.clear();
    // updateBy applies a fresh root carrying the new financial area and time level to the existing
    // instance, which keeps its identity.
    rootNode.updateBy(new JournalFolderRootTreeDataNode(4801L, Name.valueOf("-"), null, this.financialArea, this.timeLevel, URIPath.NIL));
    rootNode.removeAllChildren();
    rootNode.setSymbol(Symbol.FOLDER_ROOT_16);
    rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);

    // Nodes go into both the list and the root's children, in the order the manager returns them.
    salesTaxNodes.addAll(dataModelManager.getSalesTaxList(financialArea, timeLevel, true));
    for (SalesTaxTreeDataNode node : salesTaxNodes) {
      rootNode.addChild(node);
    }

    // Once both collections are rebuilt, tells the owner to reset the whole tree table.
    treeViewModel.fireTreeTableTotalReset();
  }

  @Override
  public boolean isModelLoaded() {
    // Counts as loaded whenever the manager is not fetching data for the current financial area
    // and time level.
    return !dataModelManager.isCurrentlyRetrieving(financialArea, timeLevel);
  }
}
