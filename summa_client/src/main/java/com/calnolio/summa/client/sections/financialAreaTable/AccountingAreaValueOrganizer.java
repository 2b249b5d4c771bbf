/*
 * Presents the accounting areas as a two-level tree: one fixed root taken from the accounting area
 * data model, whose children are the accounting and subsidiary accounting area lists stored in the
 * panel model. Every navigation call rebuilds the child list from the panel model, so the tree
 * follows its current entries, and the parent argument is ignored.
 */
package com.calnolio.summa.client.sections.financialAreaTable;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class AccountingAreaValueOrganizer extends AbstractFinancialAreaValueOrganizer {
  private final TreeDataNode accountingRoot;

  public AccountingAreaValueOrganizer(PanelModel model) {
    super(model);

    // The root is read once at construction and kept for the organizer's lifetime.
    accountingRoot = DimensionAccess.getInstance().getAccountingAreaDataModel().getRoot();
  }

  @Override
  public Set<TreeDataNode> getAllAccountingAreas(){
    return DimensionAccess.getInstance().getAccountingAreaDataModel().getAccountingAreas();
  }

  @Override
  public Set<TreeDataNode> getAllConsolidationAreas(){
    return Collections.emptySet();
  }

  @Override
  @NotNull
  public Set<TreeDataModel> getDataModels() {
    return Set.of(DimensionAccess.getInstance().getAccountingAreaDataModel());
  }

  @Override
  protected Object getChild(Object parent, int index) {
    // Indexes run over the concatenated list, e.g. with 2 accounting and 3 subsidiary areas index
    // 2 is the first subsidiary area; an out-of-range index throws IndexOutOfBoundsException.
    return getAccountingAreaList().get(index);
  }

  @Override
  protected int getChildCount(Object parent) {
    return getAccountingAreaList().size();
  }

  @Override
  protected TreeDataNode getSubRoot(Object node) {
    return accountingRoot;
  }

  @Override
  protected boolean isSubRoot(Object obj) {
    return Util.equals(obj, accountingRoot);
  }

  @Override
  protected boolean isShowAllNodes() {
    // A null value in the model makes the unboxing throw NullPointerException.
    return (Boolean) getModel().get("areAllFinancialAreas");
  }

  /**
   * Only the root counts, so the combined organizer forwards child queries here only for that
   * root.
   */
  protected boolean isResponsibleFor(Object node) {
    return Util.equals(node, accountingRoot);
  }

  @Override
  protected int getIndexOf(Object parent, Object child) {
    // The root reports position 0, its place as the first root of the combined organizer.
    if (Util.equals(child, accountingRoot)){
      return 0;
    }else{
      // A child not in the list gives -1.
      return getAccountingAreaList().indexOf(child);
    }
  }

  @Override
  protected boolean hasChildren(Object parent) {
    return !getAccountingAreaList().isEmpty();
  }

  @Override
  public Object getRoot(int i) {
    return accountingRoot;
  }

  @NotNull
  private List<AccountingAreaTreeDataNode> getAccountingAreaList() {
    // The raw list type lets the panel model's untyped values be added without checking that they
    // are AccountingAreaTreeDataNode; a null entry makes addAll throw NullPointerException.
    List accountingAreaList = new ArrayList<>();
    accountingAreaList.addAll((List) getModel().get("accountingAreas"));
    accountingAreaList.addAll((List) getModel().get("subsidiaryAccountingAreas"));
    return accountingAreaList;
  }

}
