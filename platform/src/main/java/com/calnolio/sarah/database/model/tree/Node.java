package com.calnolio.sarah.database.model.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import ln.base_data.other.RowFormat;
import ln.imdb.search.LNField;
import ln.base_data.Data;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import ln.base_data.other.Skin;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIAuthority;
import ln.base_data.text.URIScheme;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a tree in a workspace. A node knows its parent, its ordered children and its tree; it
 * has a name, a symbol, a row format and a description document. Subclasses say which node type
 * they are (getNodeID), what may be added below them, how they are copied (newInstance,
 * configureNode) and what they add to their XML form (fillXMLElement2).
 *
 * Persistent fields: the 7 fields below follow those of DefaultIdentifiable; subclasses' own
 * fields start at _ln_getFieldCount() of this class.
 */
public abstract class Node extends DefaultIdentifiable implements HierarchyElement, SearchElement, Navigatable,
		ChangeEventOwner, ChangeEventContextProvider, PanelDataProvider, PanelDataCapable {

	private static final int PARENT = 0;
	private static final int CHILDREN = 1;
	private static final int TREE = 2;
	private static final int SKIN = 3;
	private static final int SYMBOL = 4;
	private static final int ROW_FORMAT = 5;
	private static final int MEDIA_DOCUMENT = 6;
	private static final int OWN_FIELD_COUNT = 7;

	private HierarchyElement parent;
	private PersistentList<Node> children;
	private Tree tree;
	private Skin skin;
	private Symbol symbol;
	private Integer rowFormatID;
	private MediaDocument mediaDocument;

	protected Node() {
		super();
		Transaction txn = Transaction.current();
		writeNodeField(new PersistentArrayList<Node>(), CHILDREN, txn);
		writeNodeField(0, ROW_FORMAT, txn);
		writeNodeField(new MediaDocument(), MEDIA_DOCUMENT, txn);
	}

	/** A node with a fixed object id (a node every model has once). */
	protected Node(long objectID, @NotNull NameData name) {
		super(objectID, name);
		Transaction txn = Transaction.current();
		writeNodeField(new PersistentArrayList<Node>(), CHILDREN, txn);
		writeNodeField(0, ROW_FORMAT, txn);
		writeNodeField(new MediaDocument(), MEDIA_DOCUMENT, txn);
	}

	/**
	 * Reads the attributes written by {@link #fillXMLElement(LNElement)}: iconID and rowFormatID
	 * (the name is read by DefaultIdentifiable). The children are restored by the caller and added
	 * with addChild.
	 */
	protected Node(@NotNull LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		writeNodeField(new PersistentArrayList<Node>(), CHILDREN, txn);
		if (XMLUtil.containsAttribute(element, "iconID")) {
			writeNodeField(Symbol.valueOf(XMLUtil.getInteger(element, "iconID")), SYMBOL, txn);
		}
		writeNodeField(XMLUtil.getInteger(element, "rowFormatID", 0), ROW_FORMAT, txn);
		writeNodeField(new MediaDocument(), MEDIA_DOCUMENT, txn);
	}

	protected Node(LogConstructorElement element) {
		super(element);
	}

	protected Node(InstanceConstructorElement element) {
		super(element);
	}

	/** The type of this node. */
	public abstract NodeID getNodeID();

	// >>> hierarchy >>>

	/** The parent node; null for the root of a tree. */
	@Nullable
	@Override
	public Node getParent() {
		HierarchyElement p = (HierarchyElement) readNodeField(PARENT, Transaction.current());
		return p instanceof Node ? (Node) p : null;
	}

	/** The element the node hangs below: its parent node, or the tree it is the root of. */
	@Nullable
	public HierarchyElement getHierarchyParent() {
		return (HierarchyElement) readNodeField(PARENT, Transaction.current());
	}

	/** Sets the parent only; {@link #addChild(Node)} and {@link #removeChild(Node)} keep both sides. */
	protected void setParent(@Nullable HierarchyElement newParent) {
		writeNodeField(newParent, PARENT, Transaction.current());
	}

	/** The tree this node belongs to: its own where set, else its parent's. */
	@Nullable
	public Tree getTree() {
		Tree own = (Tree) readNodeField(TREE, Transaction.current());
		if (own != null) {
			return own;
		}
		HierarchyElement p = getHierarchyParent();
		if (p instanceof Node) {
			return ((Node) p).getTree();
		}
		return p instanceof Tree ? (Tree) p : null;
	}

	/**
	 * Opens the section of the node's tree (keyed by the tree's workspace) at the node.
	 *
	 * @throws NavigationException if the node belongs to no tree (any more)
	 */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		Tree tree = getTree();
		if (tree == null) {
			throw NavigationException.invalid(getNameData());
		}
		// the section of a tree that is a workspace itself has the key of its section class; that of an inner tree is
		// its workspace's object id
		String sectionKey = tree instanceof WorkspaceElement ? ((WorkspaceElement) tree).getSectionClass().getKey()
				: Long.toString(tree.getWorkspaceOID());
		return new ObjectIDNavigationPoint(sectionKey, getNameData(), getObjectID());
	}

	/**
	 * The navigation points of the elements on the path to the root from the index on (see getPathToRoot); elements
	 * that can't be navigated to are left out.
	 */
	@NotNull
	protected final com.calnolio.lisa.applicationframe.navigation.NavigationPoint[] createNavigationPointPath(int firstIndex) {
		HierarchyElement[] path = getPathToRoot();
		List<com.calnolio.lisa.applicationframe.navigation.NavigationPoint> points = new ArrayList<>();
		for (int i = Math.max(firstIndex, 0); i < path.length; i++) {
			if (path[i] instanceof Navigatable) {
				try {
					points.add(((Navigatable) path[i]).createNavigationPoint());
				} catch (NavigationException e) {
					// an element outside of any tree has no navigation point
				}
			}
		}
		return points.toArray(new com.calnolio.lisa.applicationframe.navigation.NavigationPoint[0]);
	}

	/** The navigation points of the path leading to this node (see createNavigationPointPath); node types may start it further down. */
	@NotNull
	public com.calnolio.lisa.applicationframe.navigation.NavigationPoint[] getNavigationPath() {
		return createNavigationPointPath(0);
	}

	/** The link nodes that show this node elsewhere in the model. */
	@NotNull
	public List<LinkNode> getLinks() {
		List<LinkNode> links = new ArrayList<>();
		for (com.calnolio.identifiable.database.model.Identifiable identifiable
				: com.calnolio.identifiable.database.model.IdentifiableManager.current().getAllIdentifiables()) {
			if (identifiable instanceof LinkNode && ((LinkNode) identifiable).getOwner() == this) {
				links.add((LinkNode) identifiable);
			}
		}
		return links;
	}

	// >>> tree data, search, chapters >>>

	/** A node's view is its tree data node. */
	@Override
	public TreeDataNode createIdentifiableView() {
		return createTreeDataNode();
	}

	/** The node for the client's trees (see doCreateTreeDataNode). */
	@NotNull
	public TreeDataNode createTreeDataNode() {
		return doCreateTreeDataNode();
	}

	/**
	 * Builds the node for the client's trees: object ID, name, class, resource path, symbol and row
	 * format. Subclasses add their user objects to it.
	 */
	@NotNull
	protected TreeDataNode doCreateTreeDataNode() {
		TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		node.setRowFormatID(getRowFormatID());
		node.setNodeID(getNodeID());
		return node;
	}

	/** Whether a link node may stand for this node at another place. */
	protected boolean isLinkNodeTarget() {
		return true;
	}

	/** The client class of additional user actions of the node; null where there are none. */
	@Nullable
	protected String getAdditionalUserActionListControllerJavaClassName() {
		return null;
	}

	/** What the client's popup needs of the node: the kinds it takes and the client class of its additional actions. */
	@NotNull
	public NodeInfoContainer createNodeInfoContainer(@Nullable NodeInfoContainer.TreeInfo treeInfo) {
		return new NodeInfoContainer(treeInfo).setAddableNodeIDs(getAddableNodeIDs())
				.setAdditionalUserActionListControllerJavaClassName(getAdditionalUserActionListControllerJavaClassName());
	}

	/** The kind of the node as shown in search facets: the name of its node type. */
	@NotNull
	public Data getFacetType() {
		NodeID id = getNodeID();
		return NodeMetaInfo.nodeMetaInfoExists(id) ? NodeMetaInfo.getNodeMetaInfo(id).getTypeName() : Name.safeValueOf(getClass().getSimpleName());
	}

	/** The fields the full text search indexes for the node; subclasses add theirs to those of this class (the name). */
	protected void doFillIndexable(@NotNull List<LNField> fields) {
		fields.add(new LNField("name", getNameAsString(), LNField.Type.TEXT));
	}

	/** Whether the node matches the search; by default its name is searched. */
	protected boolean doSearch(@NotNull SearchContext searchContext) {
		return searchContext.found(getNameAsString());
	}

	@Override
	public boolean match(@NotNull SearchContext searchContext) {
		return doSearch(searchContext);
	}

	/** The sub nodes that are chapters of a generated document, in order. */
	@NotNull
	public Chapter[] getChapterChildren() {
		List<Chapter> chapters = new ArrayList<>();
		for (Node child : getChildren()) {
			if (child instanceof Chapter) {
				chapters.add((Chapter) child);
			}
		}
		return chapters.toArray(Chapter.no_children);
	}

	/** The name of the node's tree (its workspace); the node's own name while it belongs to none. */
	@NotNull
	@Override
	public NameData getWorkspaceName() {
		Tree tree = getTree();
		return tree == null ? getNameData() : tree.getNameData();
	}

	/** The object ID of the node's tree; -1 while it belongs to none. */
	public long getTreeOID() {
		Tree tree = getTree();
		return tree == null ? -1L : tree.getObjectID();
	}

	/**
	 * The node's change events are recorded in the context of its tree's workspace (its own while it has no tree); in a
	 * multidimensional workspace, of its inner tree (e.g. a consolidated statement's time level and group).
	 */
	@Override
	public long getChangeEventContextOID() {
		Tree tree = getTree();
		return tree == null ? getObjectID() : tree instanceof InnerMultidimensionalTree ? tree.getObjectID() : tree.getWorkspaceOID();
	}

	/**
	 * Whether changes of the node are recorded as change events: only once it belongs to a tree,
	 * so nodes being built or read log none. Subclasses may restrict this further.
	 */
	protected boolean logChangeEvents() {
		return getTree() != null;
	}

	public void setTree(@Nullable Tree tree) {
		writeNodeField(tree, TREE, Transaction.current());
	}

	/** The children in their order; the list can't be changed. */
	@SuppressWarnings("unchecked")
	@NotNull
	@Override
	public List<Node> getChildren() {
		List<Node> list = (List<Node>) readNodeField(CHILDREN, Transaction.current());
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}

	public int getChildCount() {
		return getChildren().size();
	}

	@NotNull
	public Node getChild(int index) {
		return getChildren().get(index);
	}

	public int indexOf(@NotNull Node child) {
		return getChildren().indexOf(child);
	}

	/** Appends the child; see {@link #addChild(int, Node)}. */
	public void addChild(@NotNull Node child) {
		addChild(getChildCount(), child);
	}

	/**
	 * Puts the child at the index, first taking it from its old parent.
	 *
	 * @throws IllegalArgumentException if the child is this node or one of its ancestors
	 */
	public void addChild(int index, @NotNull Node child) {
		addHierarchyElementChild(index, child);
	}

	public void removeChild(@NotNull Node child) {
		removeHierarchyElementChild(child);
	}

	protected void addHierarchyElementChild(int index, @NotNull HierarchyElement element) {
		Node child = (Node) element;
		for (HierarchyElement e = this; e instanceof Node; e = ((Node) e).getParent()) {
			if (e == child) {
				throw new IllegalArgumentException("a node can't be added below itself: " + child.getNameAsString());
			}
		}
		HierarchyElement oldParent = child.getParent();
		if (oldParent instanceof Node) {
			((Node) oldParent).removeHierarchyElementChild(child);
		}
		Transaction txn = Transaction.current();
		mutableChildren(txn).add(Math.min(index, getChildCount()), child);
		child.setParent(this);
		scheduleModelEditEvent();
	}

	protected void removeHierarchyElementChild(@NotNull HierarchyElement element) {
		Transaction txn = Transaction.current();
		if (mutableChildren(txn).remove(element)) {
			((Node) element).setParent(null);
			scheduleModelEditEvent();
		}
	}

	@SuppressWarnings("unchecked")
	private List<Node> mutableChildren(Transaction txn) {
		List<Node> list = (List<Node>) readNodeField(CHILDREN, txn);
		if (list == null) {
			list = new PersistentArrayList<>();
			writeNodeField(list, CHILDREN, txn);
		}
		return list;
	}

	/** This node and all nodes below it, depth first. */
	@NotNull
	public Iterator<Node> getTreeIterator() {
		return IteratorUtil.getTreeIterator(new ln.base_util.Tree<Node>() {
			@Override
			public Node getRoot() {
				return Node.this;
			}

			@Override
			public Iterator<? extends Node> getChildren(Node node) {
				return node.getChildren().iterator();
			}
		});
	}

	/** The nodes of the given type among this node and all nodes below it, depth first. */
	@NotNull
	public <T> Iterator<T> getTreeIterator(@NotNull Class<T> type) {
		return IteratorUtil.getTypeFilterIterator(getTreeIterator(), type);
	}

	/** The elements from the root of the hierarchy down to this node (this node last). */
	@NotNull
	public HierarchyElement[] getPathToRoot() {
		List<HierarchyElement> path = new ArrayList<>();
		for (HierarchyElement e = this; e != null; e = e instanceof Node ? ((Node) e).getHierarchyParent() : null) {
			path.add(0, e);
		}
		return path.toArray(new HierarchyElement[0]);
	}

	/** The names of the nodes above the node, from the root down to its parent. */
	@NotNull
	protected static List<NameData> getStringPathToRoot(@NotNull Node node) {
		List<NameData> path = new ArrayList<>();
		for (Node n = node.getParent() instanceof Node ? node.getParent() : null; n != null;
				n = n.getParent() instanceof Node ? n.getParent() : null) {
			path.add(0, n.getNameData());
		}
		return path;
	}

	/** The topmost node above this one (this node where it has no node parent). */
	@NotNull
	public Node getRoot() {
		Node n = this;
		while (n.getParent() instanceof Node) {
			n = n.getParent();
		}
		return n;
	}

	// >>> name, symbol, format, description >>>

	public Name getName_2() {
		return getName();
	}

	/** The node's name in the global language. */
	@NotNull
	public Name getName() {
		return getNameData().getGlobalName();
	}

	/** The URI naming the node: its resource path in the "ln" scheme (empty for nodes that are no resource). */
	@NotNull
	public URI getIdentifier() {
		return URI.valueOf(URIScheme.LN, URIAuthority.NIL, IdentifiableUtil.getURIPath(this), VarChar.NIL, VarChar.NIL);
	}

	/** Removes the node (with its sub nodes) from the model. */
	public void delete() {
		kill();
	}

	/** Sets the name as given (where a name check would refuse it too) and tells the listeners. */
	public void forceName(@NotNull NameData name) {
		setName(name, true);
	}

	/**
	 * @param scheduleEditEvents whether listeners are told of the change
	 * @return whether the name changed
	 */
	@Override
	public boolean setName(@NotNull NameData name, boolean scheduleEditEvents) {
		return super.setName(name, scheduleEditEvents);
	}

	/** Sets the name and tells the listeners. */
	public void setName(@NotNull NameData name) {
		setName(name, true);
	}

	/** The skin (display name) chosen for the node; where none is chosen, one of its name. */
	@NotNull
	public Skin getSkin() {
		Skin s = (Skin) readNodeField(SKIN, Transaction.current());
		return s == null ? Skin.valueOf(getNameData(), getSymbol(), RowFormat.valueOf(getRowFormatID())) : s;
	}

	public void setSkin(@Nullable Skin skin) {
		writeNodeField(skin, SKIN, Transaction.current());
	}

	/** The symbol set for this node, else its default symbol. */
	public Symbol getSymbol() {
		Symbol s = (Symbol) readNodeField(SYMBOL, Transaction.current());
		return s == null || s.isNIL() ? getDefaultSymbol() : s;
	}

	public void setSymbol(@Nullable Symbol symbol) {
		writeNodeField(symbol, SYMBOL, Transaction.current());
	}

	/** The symbol of the node type, shown where the node has none of its own. */
	protected Symbol getDefaultSymbol() {
		return Symbol.FOLDER_16;
	}

	/** The symbol of the node type, whatever symbol was set on the node. */
	public Symbol getOriginSymbol() {
		return getDefaultSymbol();
	}

	public int getRowFormatID() {
		Integer id = (Integer) readNodeField(ROW_FORMAT, Transaction.current());
		return id == null ? 0 : id;
	}

	public void setRowFormatID(int rowFormatID) {
		writeNodeField(rowFormatID, ROW_FORMAT, Transaction.current());
	}

	public MediaDocument getMediaDocument() {
		return (MediaDocument) readNodeField(MEDIA_DOCUMENT, Transaction.current());
	}

	public void setMediaDocument(@Nullable MediaDocument document) {
		writeNodeField(document == null ? new MediaDocument() : document, MEDIA_DOCUMENT, Transaction.current());
	}

	// >>> panel data >>>

	/** The values shown in the node's detail panel. */
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = new HashMap<>();
		data.put("oid", getObjectID());
		data.put("name", getNameData());
		data.put("symbol", getSymbol());
		data.put("rowFormatID", getRowFormatID());
		data.put("descriptionMediaDocument", getMediaDocument());
		data.put("treeOID", getTreeOID());
		return data;
	}

	/** Takes the values of the detail panel; keys that are missing leave their value as it is. */
	public void setPanelData(@NotNull Map<String, Object> data) {
		if (data.get("name") instanceof NameData) {
			setName((NameData) data.get("name"), true);
		}
		if (data.containsKey("symbol")) {
			setSymbol((Symbol) data.get("symbol"));
		}
		if (data.get("rowFormatID") instanceof Integer) {
			setRowFormatID((Integer) data.get("rowFormatID"));
		}
		if (data.containsKey("descriptionMediaDocument")) {
			setMediaDocument((MediaDocument) data.get("descriptionMediaDocument"));
		}
		scheduleModelEditEvent();
	}

	/** The class names of the client sections that show this node's details. */
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create();
	}

	/** The section class names of this node, for the servlets outside this package. */
	public final DPSectionJavaClassNameInfo getDPSectionJavaClassNameInfo() {
		return getDPSectionJavaClassNames();
	}

	// >>> structure rules >>>

	/** The kinds of node that may be added below this one; by default none. */
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.empty();
	}

	/** The kinds of node that may be added below this one, for the servlets outside this package. */
	@NotNull
	public final List<NodeID> getAddableNodeIDs() {
		return getAddableChildrenConfig().getAddableNodeIDs();
	}

	public boolean isChildAddable(@NotNull Node child) {
		return getAddableChildrenConfig().isAddable(child);
	}

	protected PasteValidator getPasteValidator() {
		return DefaultPasteValidator.INSTANCE;
	}

	public void checkPasteValid(@NotNull Node newNode, boolean cut) {
		if (cut) {
			getPasteValidator().checkCutPasteValid(this, newNode);
		} else {
			getPasteValidator().checkCopyPasteValid(this, newNode);
		}
	}

	public boolean isCopyable() {
		return true;
	}

	/**
	 * Pastes the node below this one: a copy of it (with its copyable children), or the node itself moved
	 * here from its old parent. Returns the node now below this one.
	 */
	@NotNull
	public Node pasteChild(@NotNull Node child, boolean copy) {
		checkPasteValid(child, !copy);
		Node pasted = copy ? (Node) child.createCopy(this, new CopyContext(this)) : child;
		addChild(pasted);
		return pasted;
	}

	/** The children in their order, which the user may change. */
	@NotNull
	public List<Node> getSortableChildren() {
		return getChildren();
	}

	/**
	 * True when the children stand in the alphabetical order of their names (kept from the
	 * children's order, so no field of its own).
	 */
	public boolean isSortAlphabetically() {
		String previous = null;
		for (Node child : getChildren()) {
			String name = child.getNameAsString();
			if (previous != null && previous.compareToIgnoreCase(name) > 0) {
				return false;
			}
			previous = name;
		}
		return true;
	}

	public boolean isCuttable() {
		return true;
	}

	/** Whether the node may stand in the given workspace. */
	public boolean isValidForWorkspace(@NotNull WorkspaceElement workspaceElement) {
		return true;
	}

	// >>> copy >>>

	/**
	 * Copies this node with all copyable children for the new parent. The copy is not yet added to
	 * the new parent. Each copy is registered in the context under the source's object ID.
	 */
	@NotNull
	public HierarchyElement createCopy(@Nullable HierarchyElement newParent, @NotNull CopyContext context) {
		Node copy = (Node) newInstance(context);
		copy.setNameWithoutFiring(getNameData());
		copy.setSymbol((Symbol) readNodeField(SYMBOL, Transaction.current()));
		copy.setRowFormatID(getRowFormatID());
		copy.setSkin((Skin) readNodeField(SKIN, Transaction.current()));
		copy.setMediaDocument(getMediaDocument());
		configureNode(context, copy);
		context.registerCopy(getObjectID(), copy);
		for (Node child : getChildren()) {
			if (child.isCopyable() && !child.isSkippedWhenCopied(context)) {
				copy.addChild((Node) child.createCopy(copy, context));
			}
		}
		return copy;
	}

	/** Whether the copy flags of the context leave this node out of a copy of its parent. */
	protected boolean isSkippedWhenCopied(@NotNull CopyContext context) {
		return false;
	}

	/** A new, empty node of this node's type. */
	protected abstract HierarchyElement newInstance(@NotNull CopyContext context);

	/** Copies the subclass's own values from this node to the new copy. */
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
	}

	// >>> XML >>>

	/**
	 * This node (without its children) as an XML element with the given name: the identity written
	 * by DefaultIdentifiable, the node's values and the subclass's part (fillXMLElement2).
	 */
	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = getLNXMLElement(tagName, true);
		fillXMLElement(element);
		return element;
	}

	/** Writes the node's values as attributes, then the subclass's part (fillXMLElement2). */
	public void fillXMLElement(@NotNull LNElement element) {
		element.setAttribute("class", getClass().getName());
		Symbol own = (Symbol) readNodeField(SYMBOL, Transaction.current());
		if (own != null && !own.isNIL()) {
			element.setAttribute("iconID", XMLUtil.toString(own.getIconID()));
		}
		element.setAttribute("rowFormatID", XMLUtil.toString(getRowFormatID()));
		fillXMLElement2(element);
	}

	/** Adds the subclass's values to the XML element; by default nothing. */
	protected void fillXMLElement2(@NotNull LNElement element) {
	}

	/** Replaces the icon ID oldIconID in the element by newIconID (for files of older versions). */
	@NotNull
	protected static LNElement legacyUpdateIconID(@NotNull LNElement element, int oldIconID, int newIconID) {
		if (XMLUtil.getInteger(element, "iconID", -1) == oldIconID) {
			element.setAttribute("iconID", XMLUtil.toString(newIconID));
		}
		return element;
	}

	// >>> kill >>>

	/** Kills the children first, then takes this node from its parent. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		for (Node child : new ArrayList<>(getChildren())) {
			child.kill();
		}
		HierarchyElement p = getParent();
		if (p instanceof Node) {
			((Node) p).removeHierarchyElementChild(this);
		}
		super.doKill(hints);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getObjectID() + ", " + getNameAsString() + "]";
	}

	// >>> persistence >>>

	private Object readNodeField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void writeNodeField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		switch (index - base) {
			case PARENT: return parent;
			case CHILDREN: return children;
			case TREE: return tree;
			case SKIN: return skin;
			case SYMBOL: return symbol;
			case ROW_FORMAT: return rowFormatID;
			case MEDIA_DOCUMENT: return mediaDocument;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - base) {
			case PARENT: parent = (HierarchyElement) value; return;
			case CHILDREN: children = (PersistentList<Node>) value; return;
			case TREE: tree = (Tree) value; return;
			case SKIN: skin = (Skin) value; return;
			case SYMBOL: symbol = (Symbol) value; return;
			case ROW_FORMAT: rowFormatID = (Integer) value; return;
			case MEDIA_DOCUMENT: mediaDocument = (MediaDocument) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		switch (index - base) {
			case PARENT: return "parent";
			case CHILDREN: return "children";
			case TREE: return "tree";
			case SKIN: return "skin";
			case SYMBOL: return "symbol";
			case ROW_FORMAT: return "rowFormatID";
			case MEDIA_DOCUMENT: return "mediaDocument";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		if (index - base < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
