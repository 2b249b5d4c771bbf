/*
 * Keeps trees of consolidation area elements up to date with the model and answers single-element
 * lookups. Each tree starts at a chosen model element and shows only the descendant kinds in its
 * kind set. createBranch builds a tree recursively, and the tree is registered in liveTrees.
 * Insert, remove and edit events then become tree changes that are handed to the runner. init must
 * run before getGroupModel, while dimension and scope trees are built on first request and reused
 * afterwards. Callers never get a live tree itself, only a view filtered by the session's
 * permission filter.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.consolidationareaelement;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.tree.BeamableNodeUpdate;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefUpdate;
import com.calnolio.fi_api.common.bindings.TreeFilterModification;
import com.calnolio.fi_api.group.ConsolidationScope;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.fi_api.group.ConsolidationScopeRetrievalOptions;
import com.calnolio.fi_api.group.ConsolidationUnit;
import com.calnolio.fi_api.group.ConsolidationUnitGroup;
import com.calnolio.fi_api.group.ConsolidationUnitGroupRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.Group;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The logic behind the consolidation area element actor: the group tree and the dimension and scope trees asked
 * for, kept up to date from the model events, and the lookups of single elements. The trees handed out are
 * filtered by the consolidation area permissions of the session.
 */
public final class ConsolidationAreaElementHandler {

	/**
	 * Each kind set decides which children createBranch descends into, so an element of any other
	 * kind is left out together with its whole subtree, even if kinds from the set lie below it.
	 */
	private static final Set<ConsolidationAreaElementMetaData> GROUP_KINDS =
			EnumSet.of(ConsolidationAreaElementMetaData.GROUP, ConsolidationAreaElementMetaData.GROUP_FOLDER);
	private static final Set<ConsolidationAreaElementMetaData> DIMENSION_KINDS = EnumSet.of(
			ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION, ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_FOLDER,
			ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT,
			ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT_FOLDER);
	private static final Set<ConsolidationAreaElementMetaData> SCOPE_KINDS = EnumSet.of(
			ConsolidationAreaElementMetaData.CONSOLIDATION_AREA, ConsolidationAreaElementMetaData.CONSOLIDATION_AREA_FOLDER,
			ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT, ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_GROUP,
			ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_SUBTOTAL);

	/** A tree kept in step with the model: its root element and the kinds of elements below the root it shows. */
	private static final class LiveTree {
		/**
		 * After the tree is registered, it changes only through reset, clear, injectAt, extractIf
		 * and node updates, all run through the runner.
		 */
		final WTree<NamedRef> tree = WTree.of();
		/**
		 * Together with kinds, this identifies a tree: liveTree hands back an existing tree only
		 * when both the root OID and the kind set match.
		 */
		final long rootOID;
		final Set<ConsolidationAreaElementMetaData> kinds;

		LiveTree(long rootOID, Set<ConsolidationAreaElementMetaData> kinds) {
			this.rootOID = rootOID;
			this.kinds = kinds;
		}

		/**
		 * Only nodes below the root are tested, so the root element is shown whatever its kind.
		 */
		boolean accepts(@NotNull ConsolidationAreaElement element) {
			return kinds.contains(element.getMetaData());
		}
	}

	/**
	 * Receives every change to a tree that is already registered, instead of applying it in place.
	 * A tree that is not yet in liveTrees is filled directly.
	 */
	private final Consumer<Runnable> runner;
	private final ConsolidationAreaPermissionFilter permissionFilter;
	/** Read by the model event handling and grown by the actor, hence a copy-on-write list. */
	private final List<LiveTree> liveTrees = new CopyOnWriteArrayList<>();
	/**
	 * Stays null until init runs. Until then getGroupModel throws, and
	 * convertAndFilterConsolidationScopes without a group ref yields an empty set.
	 */
	@Nullable
	private LiveTree groupTree;

	public ConsolidationAreaElementHandler(@NotNull String sessionId, @NotNull Consumer<Runnable> runner) {
		this.runner = runner;
		this.permissionFilter = new ConsolidationAreaPermissionFilter(sessionId);
	}

	/** Builds the group tree below the group folder. */
	public void init(@NotNull PersistentGroupFolder groupFolder) {
		// A second init replaces the group tree. Dropping the old one from liveTrees stops model
		// events from reaching it.
		if (groupTree != null) {
			liveTrees.remove(groupTree);
		}
		groupTree = new LiveTree(groupFolder.getObjectID(), GROUP_KINDS);
		// The tree is filled before it joins liveTrees, so the event handlers only reach it once
		// it is built.
		groupTree.tree.reset(createBranch(groupFolder, groupTree));
		liveTrees.add(groupTree);
	}

	@NotNull
	public RTree<NamedRef> getGroupModel() {
		if (groupTree == null) {
			throw new IllegalStateException("The group tree is read before init.");
		}
		// Each call wraps the same live group tree in a new permission-filtered view.
		return filtered(groupTree.tree);
	}

	@NotNull
	public RTree<NamedRef> consolidationDimensions(@NotNull NamedRef rootRef) throws IdentifiableNotFoundException {
		// Asking again for the same root gives the same live tree. A scope tree and a dimension
		// tree for one root stay separate because their kind sets differ.
		return filtered(liveTree(rootRef.oid(), DIMENSION_KINDS));
	}

	@NotNull
	public RTree<NamedRef> consolidationScopes(@NotNull NamedRef groupRef) throws IdentifiableNotFoundException {
		return filtered(liveTree(groupRef.oid(), SCOPE_KINDS));
	}

	/** Rebuilds every tree from the model, so that names shown in another locale are shown anew. */
	public void resetFiCoModel() {
		// Works on a copy because trees whose root has gone are removed from liveTrees inside the
		// loop.
		for (LiveTree liveTree : new ArrayList<>(liveTrees)) {
			// The root may have been deleted since the tree was built. In that case the tree is
			// unregistered and cleared, instead of being rebuilt.
			Identifiable root = IdentifiableManager.current().<Identifiable>getIdentifiableOptional(liveTree.rootOID).orElse(null);
			if (root instanceof ConsolidationAreaElement) {
				WBranch<NamedRef> branch = createBranch((ConsolidationAreaElement) root, liveTree);
				// The branch is built here from current model data, but only the swap into the
				// tree goes through the runner.
				runner.accept(() -> liveTree.tree.reset(branch));
			} else {
				liveTrees.remove(liveTree);
				runner.accept(liveTree.tree::clear);
			}
		}
	}

	/** Applies inserts, removals and edits of consolidation area elements to the trees that show them. */
	public void modelChanged(@NotNull ModelEvent event) {
		// Event types other than insert, remove and edit are ignored.
		if (event instanceof IdentifiableInsertEvent) {
			handleInsert((IdentifiableInsertEvent) event);
		} else if (event instanceof IdentifiableRemoveEvent) {
			handleRemove((IdentifiableRemoveEvent) event);
		} else if (event instanceof IdentifiableEditEvent) {
			handleEdit((IdentifiableEditEvent) event);
		}
	}

	@NotNull
	public Group lookupGroup(long oid) throws IdentifiableNotFoundException {
		// lookup throws IdentifiableNotFoundException unless the OID names an element of exactly
		// the GROUP kind, so a group folder's OID fails here.
		return new Group(GroupRef.of(oid), nameOf(lookup(oid, ConsolidationAreaElementMetaData.GROUP)));
	}

	@NotNull
	public ConsolidationUnit lookupConsolidationUnit(long oid) throws IdentifiableNotFoundException {
		return toUnit(lookup(oid, ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT));
	}

	@NotNull
	public ConsolidationScope lookupConsolidationScope(long oid) throws IdentifiableNotFoundException {
		return toScope(lookup(oid, ConsolidationAreaElementMetaData.CONSOLIDATION_AREA));
	}

	@NotNull
	public ConsolidationUnitGroup lookupConsolidationUnitGroup(long oid) throws IdentifiableNotFoundException {
		return new ConsolidationUnitGroup(ConsolidationUnitGroupRef.of(oid),
				nameOf(lookup(oid, ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_GROUP)));
	}

	/** The consolidation units below the consolidation scope (also those in unit groups), in tree order. */
	@NotNull
	public IList<ConsolidationUnit> lookupConsolidationUnits(@NotNull ConsolidationScopeRef scopeRef) throws IdentifiableNotFoundException {
		List<ConsolidationAreaElement> units = new ArrayList<>();
		// collect searches every level below the scope, so units inside unit groups, or nested
		// deeper, are found in depth-first order.
		collect(lookup(scopeRef.oid, ConsolidationAreaElementMetaData.CONSOLIDATION_AREA),
				EnumSet.of(ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT), units);
		return units.stream().map(ConsolidationAreaElementHandler::toUnit).collect(IList.collector());
	}

	/** The consolidation scopes of the group in the options, or of all groups where it names none, that the session may see. */
	@NotNull
	public IListSet<ConsolidationScope> convertAndFilterConsolidationScopes(@NotNull ConsolidationScopeRetrievalOptions options) {
		List<ConsolidationAreaElement> scopes = new ArrayList<>();
		Set<ConsolidationAreaElementMetaData> wanted = EnumSet.of(ConsolidationAreaElementMetaData.CONSOLIDATION_AREA);
		// A named group must really be a GROUP element, otherwise lookup throws. Without a group
		// ref, the whole group folder from init is searched, which covers scopes of every group
		// below it.
		if (options.getGroupRef() != null) {
			collect(lookup(options.getGroupRef().oid, ConsolidationAreaElementMetaData.GROUP), wanted, scopes);
		} else if (groupTree != null) {
			Identifiable root = IdentifiableManager.current().getIdentifiable(groupTree.rootOID);
			collect((ConsolidationAreaElement) root, wanted, scopes);
		}
		// Scopes the session's permission filter rejects are dropped before conversion.
		return scopes.stream()
				.filter(scope -> permissionFilter.test(ConsolidationAreaElementConverter.convertToNamedRef(scope)))
				.map(ConsolidationAreaElementHandler::toScope)
				.collect(IListSet.collector());
	}

	// --- trees

	@NotNull
	private WTree<NamedRef> liveTree(long rootOID, @NotNull Set<ConsolidationAreaElementMetaData> kinds) {
		// Returns a tree already built for this root and kind set, so repeated requests share one
		// tree kept current by events.
		for (LiveTree liveTree : liveTrees) {
			if (liveTree.rootOID == rootOID && liveTree.kinds.equals(kinds)) {
				return liveTree.tree;
			}
		}
		Identifiable root = IdentifiableManager.current().getIdentifiable(rootOID);
		// Any OID that is not a consolidation area element is reported as not found. The root's
		// own kind is not checked against kinds.
		if (!(root instanceof ConsolidationAreaElement)) {
			throw new IdentifiableNotFoundException(rootOID);
		}
		LiveTree liveTree = new LiveTree(rootOID, kinds);
		liveTree.tree.reset(createBranch((ConsolidationAreaElement) root, liveTree));
		liveTrees.add(liveTree);
		return liveTree.tree;
	}

	@NotNull
	private RTree<NamedRef> filtered(@NotNull WTree<NamedRef> tree) {
		// The view filters the live tree through the session's permission filter, as a
		// TreeFilterModification.
		return new TreeFilterModification<>(tree, permissionFilter).apply(tree);
	}

	@NotNull
	private static WBranch<NamedRef> createBranch(@NotNull ConsolidationAreaElement element, @NotNull LiveTree liveTree) {
		// The node for element is always made. Recursion then continues only through children that
		// the tree's kinds accept, keeping the model's child order.
		WBranch<NamedRef> branch = WBranch.of(ConsolidationAreaElementConverter.convertToNamedRef(element));
		for (SearchElement child : element.getChildren()) {
			if (child instanceof ConsolidationAreaElement && liveTree.accepts((ConsolidationAreaElement) child)) {
				branch.wChildren().inject(createBranch((ConsolidationAreaElement) child, liveTree));
			}
		}
		return branch;
	}

	private void handleInsert(@NotNull IdentifiableInsertEvent insert) {
		// Inserts of anything other than a consolidation area element leave every tree unchanged.
		if (!(insert.getInsertedChild() instanceof ConsolidationAreaElement)) {
			return;
		}
		ConsolidationAreaElement child = (ConsolidationAreaElement) insert.getInsertedChild();
		Identifiable parent = insert.getParent();
		for (LiveTree liveTree : liveTrees) {
			// Each tree accepting the child's kind gets its own branch, because what lies below
			// the child depends on that tree's kinds.
			if (!liveTree.accepts(child)) {
				continue;
			}
			WBranch<NamedRef> branch = createBranch(child, liveTree);
			// Index and parent OID are read from the model now, while the runner applies them
			// later. For example, parent children [unit A, folder F, new unit] in a tree that
			// shows only units give index 1.
			int index = shownIndex(parent, child, liveTree);
			long parentOID = parent.getObjectID();
			runner.accept(() -> {
				WNode<NamedRef> parentNode = findNode(liveTree.tree, parentOID);
				// When the parent is not shown in this tree (another root, or a kind this tree
				// leaves out), the insert is skipped for it.
				if (parentNode != null) {
					// If the tree holds fewer shown children than the model count, Math.min puts
					// the branch last instead of out of range.
					parentNode.asBranch().wChildren().injectAt(Math.min(index, parentNode.asBranch().wChildren().size()), branch);
				}
			});
		}
	}

	/** The index of the child among the children of the parent the tree shows. */
	private static int shownIndex(@NotNull Identifiable parent, @NotNull ConsolidationAreaElement child, @NotNull LiveTree liveTree) {
		// Counts the accepted siblings that come before the child, matching by identity. The
		// result is 0 when the parent is not a SearchElement, and all accepted siblings when the
		// child is not found among them.
		int index = 0;
		if (parent instanceof SearchElement) {
			for (SearchElement sibling : ((SearchElement) parent).getChildren()) {
				if (sibling == child) {
					break;
				}
				if (sibling instanceof ConsolidationAreaElement && liveTree.accepts((ConsolidationAreaElement) sibling)) {
					index++;
				}
			}
		}
		return index;
	}

	private void handleRemove(@NotNull IdentifiableRemoveEvent remove) {
		// No kind check is made here: every tree holding the parent node loses any child with the
		// removed OID, together with that child's subtree.
		long parentOID = remove.getParent().getObjectID();
		long removedOID = remove.getRemovedChildOID();
		// Only the two OIDs are captured, so the deferred task does not read the event again.
		runner.accept(() -> {
			for (LiveTree liveTree : liveTrees) {
				WNode<NamedRef> parentNode = findNode(liveTree.tree, parentOID);
				if (parentNode != null) {
					parentNode.asBranch().wChildren().extractIf(node -> node.payload().oid() == removedOID);
				}
			}
		});
	}

	private void handleEdit(@NotNull IdentifiableEditEvent edit) {
		if (!(edit.getIdentifiable() instanceof ConsolidationAreaElement)) {
			return;
		}
		// The NamedRef is built now with the element's current name and then applied later to each
		// tree.
		NamedRef namedRef = ConsolidationAreaElementConverter.convertToNamedRef((ConsolidationAreaElement) edit.getIdentifiable());
		runner.accept(() -> {
			for (LiveTree liveTree : liveTrees) {
				// findNode gives only the first node with this OID per tree, so at most one node
				// per tree is updated.
				WNode<NamedRef> node = findNode(liveTree.tree, namedRef.oid());
				if (node != null) {
					node.update(BeamableNodeUpdate.of(new NamedRefUpdate(namedRef)));
				}
			}
		});
	}

	@Nullable
	private static WNode<NamedRef> findNode(@NotNull WTree<NamedRef> tree, long oid) {
		// A tree cleared by resetFiCoModel has no root and matches nothing.
		if (!tree.hasRoot()) {
			return null;
		}
		// Scans the root and all its descendants one by one, so the cost grows with tree size for
		// every event.
		for (WNode<NamedRef> node : tree.root().wFollowedByDescendants()) {
			if (node.payload().oid() == oid) {
				return node;
			}
		}
		return null;
	}

	// --- lookups

	@NotNull
	private static ConsolidationAreaElement lookup(long oid, @NotNull ConsolidationAreaElementMetaData kind) throws IdentifiableNotFoundException {
		// The OID must name a consolidation area element of exactly the requested kind; anything
		// else, including a wrong kind, is reported as not found.
		Identifiable identifiable = IdentifiableManager.current().getIdentifiable(oid);
		if (!(identifiable instanceof ConsolidationAreaElement) || ((ConsolidationAreaElement) identifiable).getMetaData() != kind) {
			throw new IdentifiableNotFoundException(oid);
		}
		return (ConsolidationAreaElement) identifiable;
	}

	/**
	 * Walks the whole subtree depth first. Wanted elements are added and also searched further, so
	 * a wanted element nested inside another wanted one is found too.
	 */
	private static void collect(@NotNull ConsolidationAreaElement element, @NotNull Set<ConsolidationAreaElementMetaData> wanted,
			@NotNull List<ConsolidationAreaElement> result) {
		for (SearchElement child : element.getChildren()) {
			// Children that are not consolidation area elements are skipped together with
			// everything below them.
			if (child instanceof ConsolidationAreaElement) {
				ConsolidationAreaElement areaElement = (ConsolidationAreaElement) child;
				if (wanted.contains(areaElement.getMetaData())) {
					result.add(areaElement);
				}
				collect(areaElement, wanted, result);
			}
		}
	}

	@NotNull
	private static ConsolidationUnit toUnit(@NotNull ConsolidationAreaElement unit) {
		return new ConsolidationUnit(ConsolidationUnitRef.of(unit.getObjectID()), nameOf(unit));
	}

	@NotNull
	private static ConsolidationScope toScope(@NotNull ConsolidationAreaElement scope) {
		return new ConsolidationScope(ConsolidationScopeRef.of(scope.getObjectID()), nameOf(scope));
	}

	@NotNull
	private static String nameOf(@NotNull ConsolidationAreaElement element) {
		// The name depends on the current display format context, so it may differ when read under
		// another context.
		return DisplayDataFormatContextManager.toDisplayString(element.getNameData());
	}
}
