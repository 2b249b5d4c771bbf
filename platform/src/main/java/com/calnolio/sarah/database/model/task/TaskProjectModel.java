package com.calnolio.sarah.database.model.task;

import com.calnolio.sarah.client.misc.SectionGenerators;
import com.calnolio.sarah.database.model.tree.DefaultTree;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A task project: a workspace holding a tree of task folders, below which the tasks of the project are kept. The
 * plain tree section shows it.
 */
public class TaskProjectModel extends DefaultTree {

	/** A new project with a fixed object ID and a root task folder of the same name. */
	public TaskProjectModel(long objectID, @NotNull NameData name) {
		super(objectID, name, SectionGenerators.TreeSectionGenerator.class.getName(), new TaskableFolderNode(name));
		setSymbol(Symbol.TASKPROJECT_16);
	}

	/** Reads the project written by getLNXMLElement, with all its nodes. */
	public TaskProjectModel(@NotNull LNElement element) {
		super(element);
	}

	public TaskProjectModel(LogConstructorElement element) {
		super(element);
	}

	public TaskProjectModel(InstanceConstructorElement element) {
		super(element);
	}
}
