/*
 * Shows the delayed-execution tasks as a folder in the state view and stores no data of its own:
 * it writes an empty XML element and reads nothing back. createStateTreeDataNode takes the folder
 * index and name from the root's state model. It attaches job trigger names gathered from the job
 * system for the current transaction's model key. It then adds the scheduled tasks followed by the
 * executed tasks. A scheduled task that has not run is marked WARN when no trigger exists.
 */
package com.calnolio.summa.database.model.state;

import com.calnolio.common.dom.taskmanagement.elements.JobExecutionTrigger;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionManager;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionTask;
import com.calnolio.sarah.database.model.state.State;
import com.calnolio.sarah.database.model.state.StateModel;
import com.calnolio.sarah.server.jobsystem.JobSystemControl;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.datamodel.DelayedExecutionTaskTreeDataNode;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.container.state.ScheduledTaskStateTreeDataNode;
import com.calnolio.summa.shared.container.state.ScheduledTasksFolderTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.time.point.DateTime;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class TasksPlannedState extends DefaultPersistentObject implements State, DefaultObjectGraphMember
{

    @Override
    public LNElement getLNXMLElement(final String rootName)
    {
        // The element carries only the given root name and no content.
        return new LNElement(rootName);
    }

    @Override
    public void initByXMLElement(final LNElement state)
    {
    }

    @Override
    public StateFolderTreeDataNode createStateTreeDataNode(final com.calnolio.permission.SecurityManager securityManager)
    {
        // Index and folder name come from the root's state model for the ScheduledTasks type, so
        // this folder sits in the same position that SummaStateModel gives it.
        final StateModel securityState = SummaRoot.current().getStateModel();
        final SarahKeys.Constants.StateType type = SarahKeys.Constants.StateType.ScheduledTasks;

        final DelayedExecutionManager delayedExecutionManager = DelayedExecutionManager.getInstance();

        final ScheduledTasksFolderTreeDataNode folder = new ScheduledTasksFolderTreeDataNode(securityState.getIndexOf(type), (NameData) securityState.getFolderName(type), type);

        // Trigger names are computed once, before the loops, because the warning rule below
        // depends on whether the list is empty.
        final List<Data> jobTriggerNames = getJobTriggerNames();
        folder.setJobTriggerNames(jobTriggerNames);

        // add the tasks to actual workflow data model
        final List<DelayedExecutionTask> delayed = (List<DelayedExecutionTask>) (List) delayedExecutionManager.getScheduledTasks();
        for (final DelayedExecutionTask task : delayed)
        {
            final DelayedExecutionTaskTreeDataNode node = task.createIdentifiableView();
            // With no next execution time and no nondeterministic triggers, the list is empty, so
            // a task that has not yet executed is shown as WARN; a task that has already executed
            // keeps its own state.
            if (jobTriggerNames.isEmpty() && !task.getState().isExecuted())
            {
                node.setState(SarahKeys.Constants.ScheduledTaskState.WARN);
            }
            folder.addChild(new ScheduledTaskStateTreeDataNode(node, type));
        }
        // Executed tasks are appended after the scheduled ones and never receive the warning.
        final List<DelayedExecutionTask> executed = (List<DelayedExecutionTask>) (List) delayedExecutionManager.getExecutedTasks();
        for (final DelayedExecutionTask task : executed)
        {
            DelayedExecutionTaskTreeDataNode node = task.createIdentifiableView();
            folder.addChild(new ScheduledTaskStateTreeDataNode(node, type));
        }
        return folder;
    }

    @NotNull
    private static List<Data> getJobTriggerNames()
    {
        final List<Data> jobTriggerNames = new ArrayList<>();
        // The model key comes from the current transaction's IMDB, so an active transaction is
        // required.
        final ModelKey modelKey = Transaction.current().getIMDB().getModuleKey().getModelKey();
        // check if the job is scheduled based on a trigger
        final JobSystemControl jobControl = JobSystemControl.getInstance();
        DateTime nextExecutionTime = jobControl.getNextExecutionTimeForDelayedExecutionJob(modelKey);
        // A NIL time means no execution is planned; otherwise the time is converted to UTC and
        // becomes the first list entry.
        if (!nextExecutionTime.isNIL())
        {
            jobTriggerNames.add(nextExecutionTime.toUTC());
        }
        // Names of the nondeterministic triggers follow after the next execution time.
        jobControl.getNonDeterministicTriggersForDelayedExecutionJobs(modelKey).stream()
                .map(JobExecutionTrigger::getName)
                .forEach(jobTriggerNames::add);
        return jobTriggerNames;
    }

    public TasksPlannedState()
    {
    }

    public TasksPlannedState(LogConstructorElement element)
    {
        super(element);
    }

    public TasksPlannedState(InstanceConstructorElement element)
    {
        super(element);
    }

    private static int reserved = 0;
}
