package com.calnolio.sarah.shared.datamodel.task;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * A task in a task tree; it refers to the node of the object (the taskable) the task works on.
 */
public class TaskTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final TreeDataNode taskable;

	public TaskTreeDataNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath, @NotNull TreeDataNode taskable) {
		super(objectID, nameData, delegateClass, uriPath);
		this.taskable = taskable;
	}

	/** The node of the object the task works on. */
	@NotNull
	public TreeDataNode getTaskable() {
		return taskable;
	}
}
