/*
 * Wraps a delegate tree view model and adds one extra overview node to the tree it shows. When
 * overviewIsRoot is true, a shared sentinel node becomes the root, with two children: the overview
 * node at index 0 and the delegate's root at index 1. Otherwise the delegate's root stays the
 * root, the overview node is inserted as its first child, and the delegate's own children move
 * down one index. Synthetic nodes are recognised by identity (==). All other questions, user
 * actions and lifecycle calls are forwarded to the delegate. Change events from the delegate are
 * re-fired with this model as their source.
 */
package com.calnolio.summa.client.misc.sections;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelListener;
import com.calnolio.lisa.widgets.treetable.TreeDataItem;
import com.calnolio.sarah.client.sections.AbstractTreeDataNodeExplorerViewModel;
import com.calnolio.sarah.shared.datamodel.OverviewTreeDataNode;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

public class OverviewTDNExplorerTreeViewModel extends AbstractTreeDataNodeExplorerViewModel implements LNTreeTableModelListener {
  /**
   * Static and shared by every instance; it only works as a marker because nodes are compared by
   * identity.
   */
  private static final TreeDataNode sentinelNode = new TreeDataNode(-1L, (NameData) Name.NIL, null, URIPath.NIL);
  private final AbstractExplorerViewModel delegate;
  private final OverviewTreeDataNode overviewNode;
  private final boolean overviewIsRoot;
  
  public OverviewTDNExplorerTreeViewModel(ExplorerContext explorerContext, AbstractTreeDataNodeExplorerViewModel delegate,
      OverviewTreeDataNode overviewNode, boolean overviewIsRoot) {
    
    // The root passed to the superclass is the sentinel in overview-root mode, and otherwise the
    // delegate's own root.
    super(overviewIsRoot ? sentinelNode : (TreeDataNode)delegate.getRoot(), explorerContext);
    this.overviewNode = overviewNode;
    this.delegate = delegate;
    // Registering here makes the delegate's change events reach modelChanged, which re-fires them
    // to this model's listeners.
    this.delegate.addTreeTableModelListener(this);
    this.overviewIsRoot = overviewIsRoot;
  }
  
  @Override
  public boolean sortChildren(Object parent) {
    return this.delegate.sortChildren(parent);
  }
  
  /**
   * Always false, so no cell in this view can be edited.
   */
  protected boolean setDataItem(Object node, int column, Object value) {
    return false;
  }
  
  @Override
  public Object getParent(Object node) {
    if (this.overviewIsRoot) {
      if (node == sentinelNode) {
        return null;
      } else if (node == overviewNode) {
        return sentinelNode;
      } else {
        // The delegate's root has no parent there; here it hangs under the sentinel.
        Object parent = this.delegate.getParent(node);
        if (parent == null) {
          return sentinelNode;
        }
        return parent;
      }
    } else {
      if (node == overviewNode) {
        return this.delegate.getRoot();
      }
      return this.delegate.getParent(node);
    }
  }
  
  @Override
  public Object getChild(Object node, int index) {
    if (this.overviewIsRoot) {
      if (node == sentinelNode) {
        if (index == 0) {
          return this.overviewNode;
        }
        // Any index other than 0 yields the delegate root, because the sentinel has only those two
        // children.
        return this.delegate.getRoot();
      } else {
        return this.delegate.getChild(node, index);
      }
    } else {
      if (node == this.delegate.getRoot()) {
        if (index == 0) {
          return this.overviewNode;
        }
        // Shifts past the overview node; for example, index 3 here is the delegate's child at
        // index 2.
        return this.delegate.getChild(node, index-1);
      } else {
        return this.delegate.getChild(node, index);
      }
    }
  }
  
  @Override
  public int getChildCount(Object parent) {
    if (this.overviewIsRoot) {
      if (parent == sentinelNode) {
        // Fixed count: the overview node plus the delegate root.
        return 2;
      } else if (parent == overviewNode) {
        return 0;
      } else {
        return this.delegate.getChildCount(parent);
      }
    } else {
      if (parent == this.delegate.getRoot()) {
        // One extra child for the overview node placed at index 0.
        return this.delegate.getChildCount(parent)+1;
      } else {
        return this.delegate.getChildCount(parent);
      }
    }
  }
  
  @Override
  public int getIndexOfChild(Object parent, Object child) {
    if (this.overviewIsRoot) {
      if (parent == sentinelNode) {
        // Any child other than the overview node is reported at index 1, the position of the
        // delegate root.
        return (child == overviewNode) ? 0 : 1;
      } else {
        return this.delegate.getIndexOfChild(parent, child);
      }
    } else {
      if (parent == this.delegate.getRoot()) {
        if (child == overviewNode) {
          return 0;
        }
        // Matches the shift in getChild; a delegate index of 2 is reported here as 3.
        return this.delegate.getIndexOfChild(parent, child)+1;
      } else {
        return this.delegate.getIndexOfChild(parent, child);
      }
    }
  }
  
  /**
   * Goes through this model's getChildCount, so the sentinel and the adjusted root are judged by
   * their changed counts.
   */
  public boolean isLeaf(Object node) {
    return getChildCount(node) == 0;
  }
  
  @Override
  public Object getDataItem(Object node, int column) {
    if (node == sentinelNode || node == overviewNode) {
      // Synthetic nodes show themselves in the first column and leave every other column empty.
      return column == 0 ? node : null;
    }
    return this.delegate.getDataItem(node, column);
  }
  
  @Override
  public int getColumnCount() {
    return this.delegate.getColumnCount();
  }
  
  @Override
  public int getColumnLabelRowCount() {
    return delegate.getColumnLabelRowCount();
  }
  
  @Override
  public Object getColumnLabel(int column, int row) {
    return delegate.getColumnLabel(column, row);
  }
  
  @Override
  public void sectionSelected() {
    this.delegate.sectionSelected();
  }
  
  @Override
  public void sectionDeselected() {
    this.delegate.sectionDeselected();
  }
  
  @Override
  public void modelChanged(LNTreeTableModelEvent lnTreeTableModelEvent) {
    // Keeps the event type and the editing-cell mode but makes this model the source, so listeners
    // see the wrapping model.
    this.fireTreeTableModelEvent(new LNTreeTableModelEvent(this, lnTreeTableModelEvent.getType(), lnTreeTableModelEvent.getHandleEditingCellMode()));
  }
  
  @Override
  public void refresh() {
    // Refreshes this model's state and then the delegate; activate and deactivate below follow the
    // same order.
    super.refresh();
    this.delegate.refresh();
  }
  
  @Override
  public void activate() {
    super.activate();
    this.delegate.activate();
  }
  
  @Override
  public void deactivate() {
    super.deactivate();
    this.delegate.deactivate();
  }
  
  @Override
  public void setUserInteractionController(AbstractLNTreeTableViewModel.UserInteractionController controller) {
    // The controller, the user actions and the data items are all handled by the delegate, so they
    // work on the delegate's nodes.
    this.delegate.setUserInteractionController(controller);
  }
  
  @Override
  public UserActionList getUserActionList(LNTreeTableContext context) {
    return this.delegate.getUserActionList(context);
  }
  
  @Override
  public void setDataItems(TreeDataItem[] items) {
    this.delegate.setDataItems(items);
  }
}
