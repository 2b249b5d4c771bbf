package com.calnolio.sarah.database.model.workspace;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceFolderRQLCapable;

import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A folder of the workspace tree. Which elements it accepts and how its children are read from a
 * workspace file is decided by the model's workspace manager.
 */
public abstract class AbstractWorkspaceFolder extends AbstractFolder implements WorkspaceFolderRQLCapable, WorkspaceElement {

	protected AbstractWorkspaceFolder() {
		super();
	}

	protected AbstractWorkspaceFolder(@NotNull NameData name) {
		super(name);
	}

	protected AbstractWorkspaceFolder(@NotNull LNElement element) {
		super(element);
	}

	protected AbstractWorkspaceFolder(LogConstructorElement element) {
		super(element);
	}

	protected AbstractWorkspaceFolder(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	protected void validate(@NotNull FolderElement element) throws IllegalUserActionException {
		ModelRoot.current().getWorkspaceManager().validate(element, this);
	}

	@Nullable
	@Override
	protected FolderElement createChildByXMLElement(@NotNull LNElement element) {
		return ModelRoot.current().getWorkspaceManager().createChildByXMLElement(element);
	}

	/** A child that writes no type gets the type 0 of a plain entry, since the manager reads a type for every child. */
	@Override
	protected void enrichChildXMLElement(@NotNull LNElement childElement, @NotNull FolderElement child) {
		super.enrichChildXMLElement(childElement, child);
		if (!childElement.hasAttribute("type")) {
			childElement.setAttribute("type", "0");
		}
	}

	/** A folder only groups workspace elements; it opens no section of its own. */
	@Nullable
	@Override
	public SectionClass getSectionClass() {
		return null;
	}

	/** A folder's node is a plain folder node (the workspace filters let every folder pass). */
	@Override
	public TreeDataNode createTreeDataNode() {
		TreeDataNode node = new FolderTreeDataNode(getObjectID(), getNameData(), getClass().getName(), false, IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		return node;
	}

	/** Elements put into or taken out of a workspace folder are told under the Workspace class, as the elements' changes. */
	@Override
	public NotificationKey getNotificationKey() {
		return new ClassNotificationKey(Workspace.class.getName());
	}

	/** The folder's segment in the REST paths: its object ID. */
	@Override
	public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(Long.toString(getObjectID()));
	}

	/** The parent folder, or the model for the root folder. */
	@Override
	public Resource getParentResource() {
		Folder parent = getParent();
		return parent instanceof Resource ? (Resource) parent : ModelRoot.current();
	}
}
