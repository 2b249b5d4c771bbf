/*
 * Presents a flat list data model as a two-level, one-column tree in which a single folder root
 * holds every list item as a direct child. Structure queries answer from the list's current
 * contents, so the tree always mirrors the list. The list's change listener is registered only
 * while the section is selected. Its events either refresh the tree's data or reset the whole
 * tree.
 */
package com.calnolio.summa.client.sections.yeartodate;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.AbstractTreeDataNodeExplorerViewModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;

public class YearToDateTreeViewModel extends AbstractTreeDataNodeExplorerViewModel {

   /**
    * Static, so every instance of this view model shares one root, and each constructor call sets
    * its symbol, row format and change-protocol flag again.
    */
   private static final FolderTreeDataNode rootNode = 
      new FolderTreeDataNode(4000, (NameData) UIName.DE("Year-To-Date"), "com.calnolio.summa.database.model.yeartodate.YearToDateModel", false, URIPath.NIL);

   @SuppressWarnings("unchecked")
   private final ListDataModel dataModel;

   /**
    * Active only between sectionSelected and sectionDeselected, so list changes made while the
    * section is hidden fire no tree events.
    */
   private final DataModelListener dataModelListener = new DataModelListener() {
      @Override
      public void dataModelChanged(DataModelEvent event) {
         // action type 13 only refreshes the data, anything else resets the whole tree
         if (event.getActionType() == 13) {
            fireTreeTableDataChanged();
         } else {
            fireTreeTableTotalReset();
         }
      }
   };

   @SuppressWarnings("unchecked")
   public YearToDateTreeViewModel(ListDataModel dataModel, ExplorerContext context) {
      super(rootNode, context);
      this.dataModel = dataModel;
      rootNode.setSymbol(Symbol.FOLDER_ROOT_16);
      rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
      rootNode.setShowChangeEventProtocolEnabled();
   }

   @Override
   public void sectionSelected() {
      // The listener is added first and the tree is then reset, so the view rebuilds from the list
      // as it is now and picks up any later change.
      DataModelAccess.addDataModelListener(dataModel, dataModelListener);
      fireTreeTableTotalReset();
   }

   @Override
   public void sectionDeselected() {
      DataModelAccess.removeDataModelListener(dataModel, dataModelListener);
   }

   @Override
   @SuppressWarnings("unchecked")
   public Object getParent(Object node) {
      // Any node found in the list has the root as parent; the root and unknown nodes get null.
      if (dataModel.contains((IdentifiableView) node)) {
         return rootNode;
      }
      return null;
   }

   @Override
   public Object getChild(Object parent, int index) {
      if (Util.equals(parent, rootNode)) {
         return dataModel.get(index);
      }
      // A null parent yields the root whatever the index; any other non-root parent has no
      // children.
      return parent == null ? rootNode : null;
   }

   @Override
   public int getChildCount(Object parent) {
      // With a list of three items the root reports three children and each item reports zero.
      return Util.equals(parent, rootNode) ? dataModel.size() : 0;
   }

   @Override
   @SuppressWarnings("unchecked")
   public int getIndexOfChild(Object parent, Object child) {
      return Util.equals(parent, rootNode) ? dataModel.indexOf((IdentifiableView) child) : -1;
   }

   @SuppressWarnings("unchecked")
   public boolean isLeaf(Object node) {
      // A node is a leaf exactly when it is in the list, so the root counts as a non-leaf unless
      // it is itself in the list.
      return dataModel.indexOf((IdentifiableView) node) != -1;
   }

   @Override
   public Object getDataItem(Object node, int column) {
      // Column 0 is the only column, and it returns the node itself for rendering.
      if (column == 0) {
         return node;
      }
      throw new UnsupportedOperationException("no table in this section!");
   }

   protected boolean setDataItem(Object node, int column, Object value) {
      // Nothing in this tree is editable.
      return false;
   }

   @Override
   public int getColumnCount() {
      return 1;
   }

   @Override
   public int getColumnLabelRowCount() {
      // With zero label rows there is no valid row to pass to the two label methods below, which
      // throw.
      return 0;
   }

   @Override
   public Object getColumnLabel(int row, int column) {
      throw new UnsupportedOperationException("no labels in this section!");
   }

   @Override
   public int getColumnLabelSpanning(int row, int column) {
      throw new UnsupportedOperationException("no labels in this section!");
   }

   @Override
   public boolean sortChildren(Object node) {
      // Only the root can be sorted, and its own sortChildren does the work; any other node
      // throws.
      if (Util.equals(node, rootNode)) {
         return rootNode.sortChildren();
      }
      throw new UnsupportedOperationException("Sorting only on model root supported!");
   }
}
