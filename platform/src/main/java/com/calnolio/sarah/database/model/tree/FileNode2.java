/*
 * Holds one uploaded model file as a tree node, in one persistent field right after those of
 * TaskableNode. The file comes from the constructor, the XML child "ModelFile" or setModelFile,
 * and each setModelFile call schedules a model edit event. createDownloadKey hands the file to the
 * model file manager of the current ModelRoot. When a parent is copied, the copy gets the same
 * ModelFile passed to it through configureNode, unless the copy context carries
 * SKIP_COPY_FILENODE2, in which case this node and everything below it are left out.
 */
package com.calnolio.sarah.database.model.tree;

import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.DownloadableModelFileOwner;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node that holds a file uploaded into the model (a model file). Adds one persistent field to
 * TaskableNode: the model file.
 */
public class FileNode2 extends TaskableNode implements DownloadableModelFileOwner {

	/** Copy flag: file nodes are left out of the copy. */
	public static final String SKIP_COPY_FILENODE2 = "skipCopyFileNode2";

	/**
	 * Used by the _ln_ methods; getModelFile and setModelFile go through the change manager
	 * instead.
	 */
	private ModelFile modelFile;

	/**
	 * A node without a file; getModelFile returns null until one is set.
	 */
	public FileNode2() {
		super();
	}

	public FileNode2(@NotNull ModelFile modelFile) {
		super();
		// Setting the file here also schedules a model edit event for the new node.
		setModelFile(modelFile);
	}

	/** Reads the node written by fillXMLElement2 (the file in a "ModelFile" child). */
	public FileNode2(@NotNull LNElement element) {
		super(element);
		// A missing "ModelFile" child leaves the node without a file.
		LNElement file = element.getChild("ModelFile");
		if (file != null) {
			setModelFile(new ModelFile(file));
		}
	}

	public FileNode2(LogConstructorElement element) {
		super(element);
	}

	public FileNode2(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public NodeID getNodeID() {
		// FolderNode lists this node type among the children it takes.
		return NodeIDs.FILE;
	}

	@Override
	protected Symbol getDefaultSymbol() {
		return Symbol.FOLDER_16;
	}

	/** The file; null while none was uploaded. */
	@Nullable
	public ModelFile getModelFile() {
		// Index super._ln_getFieldCount() is this class's own field, the one _ln_getFieldValue
		// maps to modelFile.
		return (ModelFile) _ln_getChangeManager(Transaction.current()).getFieldValue(this, super._ln_getFieldCount(),
				Transaction.current());
	}

	/**
	 * Offers the node's file to the current session's client for download; returns the key.
	 *
	 * @throws IllegalStateException if the node holds no file
	 */
	@NotNull
	@Override
	public String createDownloadKey() {
		ModelFile modelFile = getModelFile();
		// Checked first, so the file manager is never asked for a key of a null file.
		if (modelFile == null) {
			throw new IllegalStateException("the node " + getObjectID() + " holds no file");
		}
		return ModelRoot.current().getModelFileManager().createDownloadKey(modelFile);
	}

	public void setModelFile(@Nullable ModelFile modelFile) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), modelFile, txn);
		// Every change, null included, schedules an edit event so listeners see the node changed.
		scheduleModelEditEvent();
	}

	@Override
	protected boolean isSkippedWhenCopied(@NotNull CopyContext context) {
		// True only when the copy carries the flag; Node.createCopy then skips this node together
		// with all its children.
		return context.containsCopyFlag(SKIP_COPY_FILENODE2);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// A fresh node without a file; Node.createCopy calls configureNode on it afterwards,
		// before the children are copied.
		return new FileNode2();
	}

	/**
	 * The copy gets the same ModelFile reference, and setModelFile on the copy schedules an edit
	 * event for it.
	 */
	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		((FileNode2) copy).setModelFile(getModelFile());
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		ModelFile file = getModelFile();
		// Without a file no "ModelFile" child is written, which the LNElement constructor reads
		// back as no file.
		if (file != null) {
			element.addChild(file.getXMLElement("ModelFile"));
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Subclasses' own fields start after this one.
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// With n fields in TaskableNode, index n is modelFile and n + 1 or more fails.
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		if (index == super._ln_getFieldCount()) {
			return modelFile;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else if (index == super._ln_getFieldCount()) {
			modelFile = (ModelFile) value;
		} else {
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldName(index);
		}
		if (index == super._ln_getFieldCount()) {
			return "modelFile";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		if (index == super._ln_getFieldCount()) {
			// The model file field is not swapped.
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
