package com.calnolio.sarah.database.model.workspace;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of the workspace tree: it opens a section of the client (its section class).
 */
public interface WorkspaceElement extends FolderElement, WorkspaceOIDProvider {

	SectionClass getSectionClass();

	@NotNull
	Symbol getSymbol();

	/** The class name the client knows the element by (the delegate class of its node). */
	@NotNull
	default String getDelegateClassName() {
		return getClass().getName();
	}

	/** The tree node of the element; it carries the section class, which the client opens for it. */
	@Override
	default TreeDataNode createTreeDataNode() {
		WorkspaceElementTreeDataNode node = new WorkspaceElementTreeDataNode(getObjectID(), getNameData(), !(this instanceof Folder),
				getDelegateClassName(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		node.setSectionClass(getSectionClass());
		return node;
	}
}
