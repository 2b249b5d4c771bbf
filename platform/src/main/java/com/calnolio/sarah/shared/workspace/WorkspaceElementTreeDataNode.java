package com.calnolio.sarah.shared.workspace;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.applicationframe.section.SectionClass;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.Nullable;

/**
 * An element of the workspace tree, shown by the section of its section class. A leaf element
 * is shown without children; the mnemonic is its short key.
 */
public class WorkspaceElementTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	private final boolean leaf;
	@Nullable
	private final String mnemonic;
	@Nullable
	private SectionClass sectionClass;

	public WorkspaceElementTreeDataNode(long objectID, NameData nameData, boolean leaf, String delegateClass, URIPath uriPath) {
		this(objectID, nameData, leaf, delegateClass, null, uriPath);
	}

	public WorkspaceElementTreeDataNode(long objectID, NameData nameData, boolean leaf, String delegateClass,
			@Nullable String mnemonic, URIPath uriPath) {
		super(objectID, nameData, delegateClass, uriPath);
		this.leaf = leaf;
		this.mnemonic = mnemonic;
	}

	public boolean isLeaf() {
		return leaf;
	}

	@Nullable
	public String getMnemonic() {
		return mnemonic;
	}

	@Nullable
	public SectionClass getSectionClass() {
		return sectionClass;
	}

	public void setSectionClass(@Nullable SectionClass sectionClass) {
		this.sectionClass = sectionClass;
	}

	/**
	 * Whether the node itself lets its description be edited, whatever the section allows. The
	 * server marks no workspace element so: its description is edited where the section enables it.
	 */
	public boolean isDescriptionEditable() {
		return false;
	}

	@Override
	public void updateBy(Updatable updatable) {
		super.updateBy(updatable);
		if (updatable instanceof WorkspaceElementTreeDataNode) {
			this.sectionClass = ((WorkspaceElementTreeDataNode) updatable).sectionClass;
		}
	}

	@Override
	public TreeDataNode stripToTreeDataNode() {
		WorkspaceElementTreeDataNode node = new WorkspaceElementTreeDataNode(getObjectID(), getNameData(), leaf,
				getDelegateClass(), mnemonic, getUriPath());
		node.updateBy(this);
		return node;
	}
}
