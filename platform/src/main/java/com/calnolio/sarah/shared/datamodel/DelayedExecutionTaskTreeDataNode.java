/*
 * Tree node for a scheduled task that adds the task's name and a changeable state to the base node
 * data.
 */
package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.SarahKeys;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * A scheduled (delayed) task with its name and state.
 */
public class DelayedExecutionTaskTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Data taskName;
	@NotNull
	private SarahKeys.Constants.ScheduledTaskState state;

	public DelayedExecutionTaskTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass, URIPath uriPath,
			@NotNull Data taskName, @NotNull SarahKeys.Constants.ScheduledTaskState state) {
		super(objectID, nameData, delegateClass, uriPath);
		this.taskName = taskName;
		this.state = state;
	}

	@NotNull
	public Data getTaskName() {
		return taskName;
	}

	@NotNull
	public SarahKeys.Constants.ScheduledTaskState getState() {
		return state;
	}

	public void setState(@NotNull SarahKeys.Constants.ScheduledTaskState state) {
		this.state = state;
	}

	@Override
	public TreeDataNode stripToTreeDataNode() {
		// Builds a node of this same class rather than a plain TreeDataNode, so the task name and
		// state survive stripping; updateBy(this) then brings the copy up to date from this node.
		DelayedExecutionTaskTreeDataNode node = new DelayedExecutionTaskTreeDataNode(getObjectID(), getNameData(),
				getDelegateClass(), getUriPath(), taskName, state);
		node.updateBy(this);
		return node;
	}
}
