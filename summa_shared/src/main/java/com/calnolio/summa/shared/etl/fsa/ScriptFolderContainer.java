/*
 * Inner node of the container tree, holding an ordered list of child containers that are either
 * folders or script leaves. Iteration walks the whole subtree from this folder through a tree
 * iterator that descends only into folders. Error marks spread upward from folder to parent. A
 * folder that ignores child errors stops them without marking itself. Error queries look upward
 * through all ancestors.
 */
package com.calnolio.summa.shared.etl.fsa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import org.jetbrains.annotations.NotNull;

public class ScriptFolderContainer extends AbstractScriptContainer {
	private final List<AbstractScriptContainer> children = new ArrayList<>();
	private final boolean ignoreChildErrors;
	private NameData name;
	private boolean errorOccurred;

	public ScriptFolderContainer(long objectID, ScriptFolderContainer parent, boolean ignoreChildErrors, @NotNull NameData name) {
		super(objectID, parent);
		this.ignoreChildErrors = ignoreChildErrors;
		this.name = name;
	}

	@Override
	public ScriptFolderContainer getParent() {
		return (ScriptFolderContainer) this.parent;
	}

	public void addChild(AbstractScriptContainer child) {
		this.children.add(child);
	}

	public boolean isIgnoreChildErrors() {
		return ignoreChildErrors;
	}

	@Override
	@NotNull
	public NameData getName() {
		return name;
	}

	@Override
	public Iterator<AbstractScriptContainer> iterator() {
		return IteratorUtil.getTreeIterator(new Tree<AbstractScriptContainer>() {
			@Override
			public AbstractScriptContainer getRoot() {
				return ScriptFolderContainer.this;
			}

			@Override
			public Iterator<AbstractScriptContainer> getChildren(AbstractScriptContainer node) {
				if (node instanceof ScriptFolderContainer) {
					return ((ScriptFolderContainer) node).childIterator();
				} else {
					return IteratorUtil.getEmptyIterator();
				}
			}
		});
	}

	public boolean hasExecutionErrorOccured() {
		// An error counts if this folder or any ancestor is marked, so marking a folder affects
		// the answer for every descendant asked afterwards.
		return this.errorOccurred || getParent() != null && getParent().hasExecutionErrorOccured();
	}

	public void markErrorOccured() {
		// Example: folder C (not ignoring) under B (ignoring) under A. Marking C sets only C,
		// because B returns without marking itself or A. The already-marked check also ends
		// repeated calls at once.
		if (!this.errorOccurred && !this.ignoreChildErrors) {
			this.errorOccurred = true;
			if (getParent() != null) {
				getParent().markErrorOccured();
			}
		}
	}

	private Iterator<AbstractScriptContainer> childIterator() {
		return this.children.iterator();
	}
}
