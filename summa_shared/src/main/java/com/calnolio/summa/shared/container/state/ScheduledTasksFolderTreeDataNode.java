/*
 * Folder node whose children are scheduled task nodes. It derives an error flag and a status
 * symbol from the children's task states, and holds a list of job trigger names that is only set
 * from outside.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class ScheduledTasksFolderTreeDataNode extends SummaStateFolderTreeDataNode
{

  private List<Data> jobTriggerNames;

  public ScheduledTasksFolderTreeDataNode(final long id, @NotNull final NameData name, final StateTypeInterface stateType)
  {
    super(id, name, stateType);
  }

  public List<Data> getJobTriggerNames()
  {
    return jobTriggerNames;
  }

  public boolean isErrorState() {
    // Every child is cast to ScheduledTaskStateTreeDataNode, so any other child type throws
    // ClassCastException. Any state other than SUCCEEDED, including SCHEDULED or WARN, counts as
    // an error here.
    return getChildren().stream().anyMatch(e -> !((ScheduledTaskStateTreeDataNode) e).getTreeDataNode().getState().equals(SarahKeys.Constants.ScheduledTaskState.SUCCEEDED));
  }

  @Override
  protected Symbol doGetSymbol() {
    // Checks run from most to least severe, so children in WARN and SCHEDULED show the warning
    // symbol. An empty folder and one with only succeeded tasks both show OK.
    if (getChildCount() == 0) {
      return Symbol.OK_16;
    }
    if (hasNodeWithState(SarahKeys.Constants.ScheduledTaskState.FAILED)) {
      return Symbol.ERROR_16;
    }
    if (hasNodeWithState(SarahKeys.Constants.ScheduledTaskState.WARN)) {
      return Symbol.WARNING_16;
    }
    if (hasNodeWithState(SarahKeys.Constants.ScheduledTaskState.RESCHEDULED) || hasNodeWithState(SarahKeys.Constants.ScheduledTaskState.SCHEDULED)) {
      return Symbol.DAILYTASKS_16;
    }
    if (hasNodeWithState(SarahKeys.Constants.ScheduledTaskState.SUCCEEDED_WITH_INFO)) {
      return Symbol.createCascadingSymbol(Symbol.OK_16, Symbol.SMALL_WARNING_16);
    }
    return Symbol.OK_16;
  }

  private boolean hasNodeWithState(SarahKeys.Constants.ScheduledTaskState state) {
    return getChildren().stream().map(e -> ((ScheduledTaskStateTreeDataNode) e).getTreeDataNode().getState()).anyMatch(taskState -> taskState.equals(state));
  }

  public void setJobTriggerNames(final List<Data> jobTriggerNames)
  {
    this.jobTriggerNames = jobTriggerNames;
  }

}
