/*
 * Serves the tree editing requests of the clients on two kinds of hierarchy: tree nodes (Node),
 * whose children are placed through the node itself, and folders (Folder), whose elements are
 * placed by setting their parent. Each writing method first resolves its target through
 * ServletObjects, which decides whether the user may read or change it. Each then branches on the
 * target's type and turns the model's refusals and argument errors into ServerAccessException with
 * a user message. Reordering a node's children is done in place by reorder, which both the
 * explicit sort and the alphabetical switch use.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.AbstractIdentifiableFolder;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderProperties;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.tree.LinkNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * The editing common to the trees of all sections, on tree nodes ({@link Node}) and on folder
 * hierarchies ({@link Folder}): paste, paste as link, delete, rename, symbol and the order of
 * the children.
 */
public class TreeEditServletImpl extends AbstractIMDBServlet implements TreeEditServlet {

	/**
	 * Message thrown when the order the client sends no longer matches the parent's present
	 * sortable children, so the user has to sort again from a fresh list.
	 */
	private static final Data CHANGED_CHILDREN = UIText.DE("Die Unterelemente haben sich inzwischen geändert. Bitte sortieren Sie erneut.");

	/** Copies (copy) or moves the objects below the parent, in the order given; roots are not moved. */
	@Override
	public void executeWritingPaste(long parentObjectID, List<Long> objectIDs, boolean copy) throws ServerAccessException {
		// The parent is checked once before the loop, so a parent the user may not change fails
		// before any element is touched.
		Identifiable parent = writableParent(parentObjectID);
		try {
			for (long objectID : objectIDs) {
				// A copy only reads the source, so reading rights are enough; a move changes the
				// element, so it has to be writable.
				Identifiable element = copy ? ServletObjects.findReadable(objectID) : ServletObjects.findWritable(objectID);
				// Copying a root is allowed, because only moving takes it out of the top of its
				// hierarchy.
				if (!copy && isRoot(element)) {
					throw new ServerAccessException(UIText.DE("'" + element.getNameAsString() + "' steht zuoberst und kann nicht verschoben werden."));
				}
				// writableParent only returns a Node or a Folder, so the else branch always has a
				// Folder parent.
				if (parent instanceof Node) {
					Node node = element instanceof Node ? (Node) element : null;
					// A node parent accepts only nodes, and only those that allow the chosen
					// operation, copyable for a copy and cuttable for a move.
					if (node == null || !(copy ? node.isCopyable() : node.isCuttable())) {
						throw notHere(element);
					}
					((Node) parent).pasteChild(node, copy);
				} else {
					if (!(element instanceof FolderElement)) {
						throw notHere(element);
					}
					// For folders, a copy is made first and only the copy is given the new parent;
					// a move sets the parent of the element itself.
					FolderElement pasted = copy ? ((FolderElement) element).createCopy() : (FolderElement) element;
					pasted.setParent((Folder) parent);
				}
			}
		} catch (IllegalUserActionException e) {
			// Refusals from the model keep their own message through ServletObjects.refusal
			// instead of the generic paste message below.
			throw ServletObjects.refusal(e);
		} catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
			throw new ServerAccessException(UIText.DE("Das Einfügen ist hier nicht möglich: " + e.getMessage()));
		}
	}

	/** Adds links to the nodes (to the nodes they stand for, where they are links themselves) below the parent node. */
	@Override
	public void executeWritingPasteAsLink(long parentObjectID, List<Long> objectIDs) throws ServerAccessException {
		// Links are only allowed in trees, so a folder parent is refused even though
		// writableParent accepts it.
		Identifiable parent = writableParent(parentObjectID);
		if (!(parent instanceof Node)) {
			throw new ServerAccessException(UIText.DE("Verknüpfungen können nur in Verzeichnisstrukturen eingefügt werden."));
		}
		try {
			for (long objectID : objectIDs) {
				Identifiable element = ServletObjects.findReadable(objectID);
				// A link to a link is resolved to the node it stands for, so every new link points
				// at a real node; anything that is neither a Node nor a LinkNode has no owner and
				// is refused.
				Node owner = element instanceof LinkNode ? ((LinkNode) element).getOwner() : element instanceof Node ? (Node) element : null;
				if (owner == null) {
					throw notHere(element);
				}
				// The new link is checked as a paste before it is added, so a link the parent
				// would refuse is never attached.
				LinkNode link = new LinkNode(owner);
				((Node) parent).checkPasteValid(link, false);
				((Node) parent).addChild(link);
			}
		} catch (IllegalUserActionException e) {
			throw ServletObjects.refusal(e);
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw new ServerAccessException(UIText.DE("Die Verknüpfung ist hier nicht möglich: " + e.getMessage()));
		}
	}

	/**
	 * Deletes the objects; roots, those the user may not change and those something keeps from being deleted stay and are returned. Objects
	 * already gone (e.g. below one deleted before) count as deleted.
	 */
	@Override
	public Set<Long> deleteObjects(List<Long> objectIDs) throws ServerAccessException {
		// Only the IDs that stay are returned; IDs that were not found are left out, so the client
		// can treat them as gone.
		Set<Long> notDeleted = new HashSet<>();
		for (long objectID : objectIDs) {
			Optional<Identifiable> found = IdentifiableManager.current().getIdentifiableOptional(objectID);
			if (found.isEmpty()) {
				continue;
			}
			Identifiable identifiable = found.get();
			// A root, an object the user may not change, and an object that reports any reason
			// against deletion are kept and reported instead of causing an error.
			if (isRoot(identifiable) || !ServletObjects.isWritable(identifiable) || identifiable.getKillRejectingReasons().isPresent()) {
				notDeleted.add(objectID);
				continue;
			}
			try {
				// A refusal at this point ends the whole request with an exception, not with an
				// entry in the returned set.
				identifiable.deleteOnUserActionRequest();
			} catch (IllegalUserActionException e) {
				throw ServletObjects.refusal(e);
			}
		}
		return notDeleted;
	}

	@Override
	public void updateName(long objectID, Name name, boolean force) throws ServerAccessException {
		// The object is resolved before the name is checked, so an unknown or read-only object
		// fails first even when the name is empty.
		Identifiable identifiable = ServletObjects.findWritable(objectID);
		// A null name and a NIL name are both treated as no name.
		if (name == null || name.isNIL()) {
			throw new ServerAccessException(ServletObjects.NO_NAME);
		}
		if (!(identifiable instanceof DefaultIdentifiable)) {
			throw new ServerAccessException(UIText.DE("Der Name dieses Elements kann nicht geändert werden."));
		}
		try {
			// With force the name is passed to forceName, otherwise to setName.
			if (force) {
				((DefaultIdentifiable) identifiable).forceName(name);
			} else {
				((DefaultIdentifiable) identifiable).setName(name);
			}
		} catch (IllegalUserActionException e) {
			throw ServletObjects.refusal(e);
		}
	}

	@Override
	public void updateSymbol(long objectID, Symbol symbol) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findWritable(objectID);
		// Nodes and folder properties each keep their own symbol; every other type is refused
		// before anything changes.
		if (identifiable instanceof Node) {
			((Node) identifiable).setSymbol(symbol);
		} else if (identifiable instanceof FolderProperties) {
			((FolderProperties) identifiable).setSymbol(symbol);
		} else {
			throw new ServerAccessException(UIText.DE("Das Symbol dieses Elements kann nicht geändert werden."));
		}
		// The edit event is scheduled only after a successful change.
		identifiable.scheduleModelEditEvent();
	}

	/** The children in the order the user can change, as views. */
	@Override
	public List<IdentifiableView> readChildrenList(long parentObjectID) throws ServerAccessException {
		// Reading rights are enough to list the children.
		Identifiable parent = ServletObjects.findReadable(parentObjectID);
		List<? extends Identifiable> children;
		// The order of the checks matters: a parent that is Sortable uses that interface even if
		// it is also a Node or folder, and only a plain Folder or HierarchyElement falls back to
		// all its children.
		if (parent instanceof Sortable) {
			children = ((Sortable<?>) parent).getSortableChildren();
		} else if (parent instanceof Node) {
			children = ((Node) parent).getSortableChildren();
		} else if (parent instanceof AbstractFolder) {
			children = ((AbstractFolder) parent).getSortableChildren();
		} else if (parent instanceof Folder) {
			children = ((Folder) parent).getChildren();
		} else if (parent instanceof HierarchyElement) {
			children = ((HierarchyElement) parent).getChildren();
		} else {
			throw new ServerAccessException(UIText.DE("Das Element hat keine Unterelemente."));
		}
		// A parent without children yields an empty list, not an error.
		List<IdentifiableView> views = new ArrayList<>();
		for (Identifiable child : children) {
			views.add(child.createIdentifiableView());
		}
		return views;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void executeWritingSortChildren(long parentObjectID, List<IdentifiableView> children) throws ServerAccessException {
		// The IDs are resolved into objects before the parent's type is checked, in the order the
		// client sent them.
		Identifiable parent = ServletObjects.findWritable(parentObjectID);
		List<Identifiable> sorted = new ArrayList<>();
		for (IdentifiableView view : children) {
			sorted.add(ServletObjects.find(view.getObjectID()));
		}
		try {
			if (parent instanceof Sortable) {
				((Sortable) parent).sort(sorted);
			} else if (parent instanceof Node) {
				// Every child of a node parent must still be a node; anything else means the list
				// is out of date.
				List<Node> nodes = new ArrayList<>();
				for (Identifiable child : sorted) {
					if (!(child instanceof Node)) {
						throw new ServerAccessException(CHANGED_CHILDREN);
					}
					nodes.add((Node) child);
				}
				reorder((Node) parent, nodes);
			} else if (parent instanceof AbstractFolder) {
				((AbstractFolder) parent).sort((List) sorted);
			} else if (parent instanceof AbstractIdentifiableFolder) {
				((AbstractIdentifiableFolder) parent).sort((List) sorted);
			} else {
				throw new ServerAccessException(UIText.DE("Die Unterelemente dieses Elements können nicht sortiert werden."));
			}
		} catch (IllegalUserActionException e) {
			throw ServletObjects.refusal(e);
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new ServerAccessException(UIText.DE("Die Reihenfolge kann so nicht übernommen werden: " + e.getMessage()));
		}
	}

	/**
	 * Switches the alphabetical order of the children on or off. A node keeps no switch of its own
	 * (its order counts as alphabetical while its children stand in the order of their names): on
	 * puts them in that order, off keeps the present order.
	 */
	@Override
	public void updateSortChildrenAlphabetically(long parentObjectID, boolean alphabetically) throws ServerAccessException {
		Identifiable parent = ServletObjects.findWritable(parentObjectID);
		if (parent instanceof Sortable) {
			((Sortable<?>) parent).setSortAlphabetically(alphabetically);
		} else if (parent instanceof Node) {
			if (alphabetically) {
				List<Node> nodes = new ArrayList<>(((Node) parent).getSortableChildren());
				nodes.sort(Comparator.comparing(Node::getNameAsString, String.CASE_INSENSITIVE_ORDER));
				reorder((Node) parent, nodes);
			}
		} else {
			throw new ServerAccessException(UIText.DE("Dieses Element kennt keine alphabetische Sortierung."));
		}
	}

	/** Puts the node's sortable children in the given order, on the places they hold among all its children. */
	private static void reorder(@NotNull Node parent, @NotNull List<Node> sorted) throws ServerAccessException {
		// The client's list must contain exactly the present sortable children: a different count,
		// or any child added or removed since, is refused before anything moves.
		List<Node> sortable = parent.getSortableChildren();
		if (sortable.size() != sorted.size() || !new HashSet<>(sortable).equals(new HashSet<>(sorted))) {
			throw new ServerAccessException(CHANGED_CHILDREN);
		}
		// The places held by the sortable children, in ascending order; children that cannot be
		// sorted keep their own places between them.
		List<Integer> places = new ArrayList<>();
		for (Node child : sortable) {
			places.add(parent.indexOf(child));
		}
		places.sort(null);
		// Each step puts the i-th wanted child on the i-th place and sends the child that held it
		// to the wanted child's old place. Example: sortable A at 1, B at 3, C at 4, wanted C, A,
		// B. Step 0 gives C 1, A 4. Step 1 gives A 3, B 4. Step 2 finds B already at 4.
		for (int i = 0; i < sorted.size(); i++) {
			int from = parent.indexOf(sorted.get(i));
			if (from != places.get(i)) {
				Node displaced = null;
				for (Node child : sortable) {
					if (parent.indexOf(child) == places.get(i)) {
						displaced = child;
					}
				}
				parent.addChild(places.get(i), sorted.get(i));
				parent.addChild(from, displaced);
			}
		}
	}

	/** The element to paste into: a node or folder the user may change; for a tree, its root node. */
	@NotNull
	private static Identifiable writableParent(long parentObjectID) throws ServerAccessException {
		Identifiable parent = ServletObjects.findWritable(parentObjectID);
		// A tree stands for its root node, and the root is checked for writing as well, since it
		// is what actually changes.
		if (parent instanceof Tree) {
			parent = ((Tree) parent).getRoot();
			ServletObjects.checkWritable(parent);
		}
		if (!(parent instanceof Node) && !(parent instanceof Folder)) {
			throw new ServerAccessException(UIText.DE("In dieses Element kann nichts eingefügt werden."));
		}
		return parent;
	}

	/** Whether the element stands at the top of its tree or folder hierarchy (the clients neither delete nor move those). */
	private static boolean isRoot(@NotNull Identifiable element) {
		// Only nodes and folders can be roots; every other type counts as not a root.
		return element instanceof Node ? ((Node) element).getParent() == null
				: element instanceof Folder && ((Folder) element).getParent() == null;
	}

	@NotNull
	private static ServerAccessException notHere(@NotNull Identifiable element) {
		// The exception is only built here; the callers throw it.
		return new ServerAccessException(UIText.DE("Das Element '" + element.getNameAsString() + "' kann hier nicht eingefügt werden."));
	}
}
