/*
 * Keeps a folder's children as a persistent list of user elements in extra field 0. The list is
 * created only when a folder is made from a name. addChild checks each child with the subclass's
 * isChildValidType hook, appends it and schedules an insert event at its new index. removeChild
 * finds the child's index first, so the remove event carries the position the child had. Domain
 * ids are created, registered and removed through the current model root's user folder domain id
 * manager. Killing a folder kills its children before the folder itself.
 */
package com.calnolio.user.database.model;

import java.util.ArrayList;
import java.util.List;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.user.database.rql.UserFolderDomainIdentifiable;

import ln.base_data.other.Skin;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIAuthority;
import ln.base_data.text.URIScheme;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * A folder of the user tree. Its domain id (kept by the model's user folder domain id manager)
 * names it in resource paths.
 */
public abstract class AbstractUserFolder extends AbstractUserElement implements Folder, DomainIdentifiable, UserFolderDomainIdentifiable {

	/**
	 * The name at index 0 belongs to getExtraField(0) in children(), so names and indices must
	 * stay in the same order.
	 */
	private static final String[] EXTRA_FIELDS = { "children" };

	protected AbstractUserFolder(NameData name) {
		super(name, Symbol.NIL);
		// Only this constructor sets the list; the other two constructors don't set it here.
		initExtraField(0, new PersistentArrayList<UserElement>());
		handleDomainID();
	}

	protected AbstractUserFolder(LogConstructorElement element) {
		super(element);
	}

	protected AbstractUserFolder(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	protected String[] getExtraFieldNames() {
		return EXTRA_FIELDS;
	}

	@SuppressWarnings("unchecked")
	private List<UserElement> children() {
		return (List<UserElement>) getExtraField(0);
	}

	/** Whether the element may be put into this folder. */
	protected abstract boolean isChildValidType(UserElement element);

	@Override
	public List<UserElement> getChildren() {
		// Returns a copy. doKill loops over this copy, so changes to the real list during that
		// loop don't disturb it.
		return new ArrayList<>(children());
	}

	/**
	 * @throws IllegalArgumentException if the element doesn't belong into this kind of folder
	 */
	@Override
	public void addChild(FolderElement child) {
		// The type is checked before the cast, so a wrong element raises IllegalArgumentException
		// rather than ClassCastException. Duplicates are not rejected.
		if (!(child instanceof UserElement) || !isChildValidType((UserElement) child)) {
			throw new IllegalArgumentException(child + " can't be put into " + this);
		}
		children().add((UserElement) child);
		// The index is the slot just filled. For example, the third child gets index 2.
		scheduleModelInsertEvent(child, children().size() - 1);
	}

	@Override
	public void removeChild(FolderElement child) {
		// indexOf uses equals and finds only the first match. An absent child changes nothing and
		// sends no event.
		int index = children().indexOf(child);
		if (index >= 0) {
			children().remove(index);
			// The event gets the index the child had before it was removed.
			scheduleModelRemoveEvent(child, index);
		}
	}

	public Skin getSkin() {
		return Skin.valueOf(getNameData());
	}

	/** The URI naming this folder: its resource path. */
	public URI getIdentifier() {
		// The URI has no authority and NIL for its last two parts. Its path is the same one
		// createIdentifiableView puts into the node.
		return URI.valueOf(URIScheme.LN, URIAuthority.NIL, IdentifiableUtil.getURIPath(this), VarChar.NIL, VarChar.NIL);
	}

	@Override
	public TreeDataNode createIdentifiableView() {
		TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(),
			IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		return node;
	}

	@Override
	public int createDomainID() {
		// Needs a current model root. So do registerDomainID and removeDomainID.
		return ModelRoot.current().getUserFolderDomainIDManager().createDomainID(this);
	}

	@Override
	public void registerDomainID() {
		ModelRoot.current().getUserFolderDomainIDManager().registerDomainID(this, getDomainID());
	}

	@Override
	public void removeDomainID() {
		ModelRoot.current().getUserFolderDomainIDManager().removeDomainID(this);
	}

	/** Kills the children first. */
	@Override
	protected void doKill(java.util.Set<OptionalStructureChangeHint> structureChangeHints) {
		// Each child is killed before super.doKill runs for the folder itself.
		for (UserElement child : getChildren()) {
			child.kill();
		}
		super.doKill(structureChangeHints);
	}

	@Override
	public AbstractUserFolder getCastedInstance() {
		return this;
	}
}
