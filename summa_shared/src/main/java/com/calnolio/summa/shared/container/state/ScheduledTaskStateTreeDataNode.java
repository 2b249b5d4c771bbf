/*
 * State tree node wrapping a delayed-execution task node. It registers itself as that node's
 * parent, labels itself as a planned action, and takes its data text from the task name.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.sarah.shared.datamodel.DelayedExecutionTaskTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class ScheduledTaskStateTreeDataNode extends AbstractIdentifiableStateTreeDataNode {

  private DelayedExecutionTaskTreeDataNode treeDataNode;

  public ScheduledTaskStateTreeDataNode(DelayedExecutionTaskTreeDataNode treeDataNode, StateTypeInterface stateType) {
    super(treeDataNode, stateType);
    this.treeDataNode = treeDataNode;
    // The wrapped node serves first as the identifiable view for the superclass and is then
    // pointed back at this wrapper as its parent.
    this.treeDataNode.setParent(this);
  }

  @NotNull
  @Override
  public Data getTypeName() {
    return UIText.DE("Geplante Aktion:");
  }

  @NotNull
  public Data toData() {
    return treeDataNode.getTaskName();
  }

  public DelayedExecutionTaskTreeDataNode getTreeDataNode() {
    return treeDataNode;
  }

}
