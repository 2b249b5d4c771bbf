package com.calnolio.sarah.database.model;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderProperties;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.resources.SymbolOwner;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A folder of model elements: it holds its children in order and has a symbol, a row format and
 * a description. Subclasses say which children they accept (validate), how children other than sub
 * folders are read from XML (createChildByXMLElement) and how the folder is copied (createFolderCopy).
 *
 * Persistent fields: 5 after those of DefaultIdentifiable (8 in all).
 */
public abstract class AbstractFolder extends DefaultIdentifiable implements Folder, FolderProperties, Attributable,
		ChangeEventOwner, Navigatable, PersistentListener, PanelDataProvider, PanelDataCapable, SymbolOwner {

	private static final int PARENT = 0;
	private static final int CHILDREN = 1;
	private static final int SYMBOL = 2;
	private static final int ROW_FORMAT = 3;
	private static final int DESCRIPTION = 4;
	private static final int OWN_FIELD_COUNT = 5;

	private Folder parent;
	private PersistentList<FolderElement> children;
	private Symbol symbol;
	private Integer rowFormatID;
	private MediaDocument description;

	/** Whether sub folders may be created below this folder. */
	private final boolean subFolderHierarchy;

	/** Set while the XML constructor reads the children (see addChild). */
	private boolean readingChildren;

	protected AbstractFolder() {
		this(true);
	}

	private AbstractFolder(boolean subFolderHierarchy) {
		super();
		this.subFolderHierarchy = subFolderHierarchy;
		init();
	}

	protected AbstractFolder(@NotNull NameData name) {
		this(name, true);
	}

	/**
	 * @param subFolderHierarchy whether sub folders may be created below this folder
	 */
	protected AbstractFolder(@NotNull NameData name, boolean subFolderHierarchy) {
		this(subFolderHierarchy);
		setNameWithoutFiring(name);
	}

	protected AbstractFolder(long objectID, @NotNull NameData name) {
		this(objectID, 0, name);
	}

	protected AbstractFolder(long objectID, int domainID, @NotNull NameData name) {
		super(objectID, domainID, name);
		this.subFolderHierarchy = true;
		init();
	}

	/** A new folder with the name, symbol, row format and description of the template. */
	protected AbstractFolder(@NotNull AbstractFolder template) {
		this(template.getNameData(), template.subFolderHierarchy);
		setSymbol(template.getSymbol());
		setRowFormatID(template.getRowFormatID());
		setDescription(template.getMediaDocument());
	}

	/** Reads the folder written by getLNXMLElement, with its children (see createChildByXMLElement). */
	protected AbstractFolder(@NotNull LNElement element) {
		super(element);
		this.subFolderHierarchy = XMLUtil.getBoolean(element, "subFolderHierarchy", true);
		init();
		Transaction txn = Transaction.current();
		if (XMLUtil.containsAttribute(element, "iconID")) {
			write(Symbol.valueOf(XMLUtil.getInteger(element, "iconID")), SYMBOL, txn);
		}
		write(XMLUtil.getInteger(element, "rowFormatID", 0), ROW_FORMAT, txn);
		write(PersistentMediaDocument.toMediaDocument(PersistentMediaDocument.fromXMLElement(element, "Description", null, getObjectID())), DESCRIPTION, txn);
		readingChildren = true;
		try {
			for (LNElement childElement : element.getChildren("ChildElement")) {
				// a sub folder, written by getLNXMLElement, is read by its class; the subclass reads the other children
				FolderElement child = childElement.hasAttribute("subFolderHierarchy") ? createByClass(childElement) : createChildByXMLElement(childElement);
				if (child != null) {
					child.setParent(this);
				}
			}
		} finally {
			readingChildren = false;
		}
	}

	protected AbstractFolder(LogConstructorElement element) {
		super(element);
		this.subFolderHierarchy = true;
	}

	protected AbstractFolder(InstanceConstructorElement element) {
		super(element);
		this.subFolderHierarchy = true;
	}

	private void init() {
		Transaction txn = Transaction.current();
		write(new PersistentArrayList<FolderElement>(), CHILDREN, txn);
		write(0, ROW_FORMAT, txn);
		write(new MediaDocument(), DESCRIPTION, txn);
	}

	public boolean isSubFolderHierarchy() {
		return subFolderHierarchy;
	}

	// >>> structure >>>

	@Override
	@Nullable
	public Folder getParent() {
		return (Folder) read(PARENT, Transaction.current());
	}

	/** Moves the folder below the new parent (or takes it out of the tree for null). */
	@Override
	public void setParent(@Nullable Folder newParent) {
		Folder old = getParent();
		if (old == newParent) {
			return;
		}
		if (newParent != null) {
			validateParent(newParent);
		}
		if (old != null) {
			old.removeChild(this);
		}
		write(newParent, PARENT, Transaction.current());
		if (newParent != null) {
			newParent.addChild(this);
		}
		scheduleModelEditEvent();
	}

	/**
	 * Checks that the folder may go below the parent.
	 *
	 * @throws IllegalUserActionException if the parent is this folder or lies below it
	 */
	protected void validateParent(@NotNull Folder parentFolder) {
		for (FolderElement f = parentFolder; f != null; f = f.getParent()) {
			if (f == this) {
				throw new IllegalUserActionException((Data) UIText.DE("Ein Ordner kann nicht in sich selbst verschoben werden."));
			}
		}
	}

	/** Folders are attributable as elements used internally by the user interface; subclasses narrow this. */
	@NotNull
	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.UITYPE_INTERN;
	}

	/**
	 * A plain folder is no navigation target; folders shown in a section override this.
	 *
	 * @throws NavigationException always
	 */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		throw NavigationException.invalid(getNameData());
	}

	public boolean isRoot() {
		return getParent() == null;
	}

	@SuppressWarnings("unchecked")
	@NotNull
	@Override
	public List<FolderElement> getChildren() {
		List<FolderElement> list = (List<FolderElement>) read(CHILDREN, Transaction.current());
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}

	@NotNull
	public Iterator<FolderElement> getChildIterator() {
		return getChildren().iterator();
	}

	/** A plain folder depends on no other object; subclasses add their subjects. */
	@Override
	public void register(ListenerRegistrationHelper helper) {
	}

	/** A plain folder registers no subjects, so no killed subject concerns it. */
	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
	}

	/** This folder and everything below it, depth first. */
	@NotNull
	public Iterator<FolderElement> getTreeIterator() {
		return ln.base_util.IteratorUtil.getTreeIterator(new ln.base_util.Tree<FolderElement>() {
			@Override
			public FolderElement getRoot() {
				return AbstractFolder.this;
			}

			@Override
			public Iterator<? extends FolderElement> getChildren(FolderElement element) {
				return element instanceof Folder ? ((Folder) element).getChildren().iterator() : Collections.emptyIterator();
			}
		});
	}

	public int getChildCount() {
		return getChildren().size();
	}

	/**
	 * Adds the child at the end; it is checked with validate first. Called by the child's setParent. A child read with
	 * the folder from XML is not told as inserted: the folder is still in its constructor (a subclass's fields, such as
	 * those its notification key is made of, not yet set), and it is new as a whole.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void addChild(@NotNull FolderElement child) {
		List<FolderElement> list = (List<FolderElement>) read(CHILDREN, Transaction.current());
		if (list.contains(child)) {
			return;
		}
		validate(child);
		list.add(child);
		if (!readingChildren) {
			scheduleModelInsertEvent(child, list.size() - 1);
		}
	}

	/** Moves a child to the index among the children; an index past the end moves it last. */
	@SuppressWarnings("unchecked")
	public void moveChildToIndex(@NotNull FolderElement child, int index) {
		List<FolderElement> list = (List<FolderElement>) read(CHILDREN, Transaction.current());
		int oldIndex = list.indexOf(child);
		if (oldIndex < 0) {
			throw new IllegalArgumentException(child + " is no child of " + this);
		}
		int newIndex = Math.max(0, Math.min(index, list.size() - 1));
		if (newIndex == oldIndex) {
			return;
		}
		list.remove(oldIndex);
		scheduleModelRemoveEvent(child, oldIndex);
		list.add(newIndex, child);
		scheduleModelInsertEvent(child, newIndex);
	}

	/** The children that the user can put in order: all of them, in their present order. */
	@NotNull
	public List<FolderElement> getSortableChildren() {
		return new ArrayList<>(getChildren());
	}

	/**
	 * Orders the children as in the given list; children missing from it keep their order after
	 * it. Returns whether the order changed.
	 */
	public boolean sort(@NotNull List<FolderElement> sortedChildren) {
		List<FolderElement> before = new ArrayList<>(getChildren());
		int index = 0;
		for (FolderElement child : sortedChildren) {
			if (before.contains(child)) {
				moveChildToIndex(child, index++);
			}
		}
		boolean changed = !before.equals(getChildren());
		if (changed) {
			scheduleModelEditEvent();
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void removeChild(@NotNull FolderElement child) {
		List<FolderElement> list = (List<FolderElement>) read(CHILDREN, Transaction.current());
		int index = list.indexOf(child);
		if (index >= 0) {
			list.remove(index);
			scheduleModelRemoveEvent(child, index);
		}
	}

	/**
	 * Checks that the element may become a child; by default a sub folder is refused where the
	 * folder has no sub folder hierarchy.
	 *
	 * @throws IllegalUserActionException if it may not
	 */
	protected void validate(@NotNull FolderElement element) throws IllegalUserActionException {
		if (element instanceof AbstractFolder && !subFolderHierarchy) {
			throw new IllegalUserActionException((Data) UIText.DE("In diesem Ordner können keine Unterordner angelegt werden."));
		}
	}

	/** The place of the root folder of this kind among the roots of its model (-1: none). */
	protected int getRootFolderListIndex() {
		return -1;
	}

	@Override
	protected int getListIndex() {
		Folder p = getParent();
		return p == null ? getRootFolderListIndex() : p.getChildren().indexOf(this);
	}

	/** The folder's tree node (a folder node the clients can add to), with its symbol and row format. */
	@Override
	public TreeDataNode createIdentifiableView() {
		TreeDataNode node = new com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode(getObjectID(), getNameData(),
				getClass().getName(), false, com.calnolio.identifiable.database.model.IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		node.setRowFormatID(getRowFormatID());
		// the children stand in the order Sortieren gave them
		node.setSortChildren(false);
		return node;
	}

	// >>> properties >>>

	@NotNull
	public Symbol getSymbol() {
		Symbol s = (Symbol) read(SYMBOL, Transaction.current());
		return s == null || s.isNIL() ? Symbol.FOLDER_16 : s;
	}

	@Override
	public void setSymbol(@Nullable Symbol symbol) {
		write(symbol, SYMBOL, Transaction.current());
		scheduleModelEditEvent();
	}

	public int getRowFormatID() {
		Integer id = (Integer) read(ROW_FORMAT, Transaction.current());
		return id == null ? 0 : id;
	}

	@Override
	public void setRowFormatID(int rowFormatID) {
		write(rowFormatID, ROW_FORMAT, Transaction.current());
		scheduleModelEditEvent();
	}

	@NotNull
	public MediaDocument getMediaDocument() {
		MediaDocument d = (MediaDocument) read(DESCRIPTION, Transaction.current());
		return d == null ? new MediaDocument() : d;
	}

	public void setDescription(@Nullable MediaDocument document) {
		write(document == null ? new MediaDocument() : document, DESCRIPTION, Transaction.current());
		scheduleModelEditEvent();
	}

	/** The help topic of the folder's elements; null where there is none. */
	@Nullable
	protected HelpID getFolderElementHelpID() {
		return null;
	}

	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = new HashMap<>();
		data.put("oid", getObjectID());
		data.put("name", getNameData());
		data.put("symbol", getSymbol());
		data.put("rowFormatID", getRowFormatID());
		data.put("descriptionMediaDocument", getMediaDocument());
		return data;
	}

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
			setDescription((MediaDocument) data.get("descriptionMediaDocument"));
		}
	}

	/** A report listing the elements with name and symbol, one row each. */
	@NotNull
	public static SimpleTableReport createFolderElementsReport(@NotNull Iterator<? extends Identifiable> elements) {
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(UIText.DE("Name"));
		while (elements.hasNext()) {
			Identifiable element = elements.next();
			report.addRow().addValue(element.getNameData(), element.createIdentifiableView().getSymbol(), null, false);
		}
		return report;
	}

	// >>> copy >>>

	/** A copy of the folder with copies of its copyable children. */
	@NotNull
	public FolderElement createCopy() {
		AbstractFolder copy = createFolderCopy();
		copy.setSymbol((Symbol) read(SYMBOL, Transaction.current()));
		copy.setRowFormatID(getRowFormatID());
		copy.setDescription(getMediaDocument());
		// a child's copy may be made in this folder first (e.g. a consolidation circle's, in its source's parent)
		for (FolderElement child : new ArrayList<>(getChildren())) {
			if (isChildElementCopyable(child)) {
				FolderElement childCopy = child instanceof AbstractFolder ? ((AbstractFolder) child).createCopy()
						: copyElement(child);
				childCopy.setParent(copy);
			}
		}
		return copy;
	}

	/**
	 * A new empty folder of this folder's class with its name; by default made with the class's
	 * constructor taking a NameData.
	 */
	@NotNull
	protected AbstractFolder createFolderCopy() {
		return (AbstractFolder) instantiate(getClass(), NameData.class, getNameData());
	}

	/** Whether the child is copied along with the folder; by default sub folders only. */
	protected boolean isChildElementCopyable(@NotNull FolderElement child) {
		return child instanceof AbstractFolder;
	}

	/** A copy of a child that is not a folder: its createCopy method, where it has one. */
	@NotNull
	private static FolderElement copyElement(@NotNull FolderElement child) {
		try {
			return (FolderElement) child.getClass().getMethod("createCopy").invoke(child);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("can't copy " + child, e);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException("can't copy " + child, e.getCause());
		}
	}

	// >>> XML >>>

	/**
	 * The folder with its children (each in a "ChildElement" element, see enrichChildXMLElement); a sub folder writes
	 * itself whole and is read by its class, so the subclass enriches only its other children.
	 */
	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = getLNXMLElement(tagName, true);
		element.setAttribute("class", getClass().getName());
		Symbol own = (Symbol) read(SYMBOL, Transaction.current());
		if (own != null && !own.isNIL()) {
			element.setAttribute("iconID", XMLUtil.toString(own.getIconID()));
		}
		element.setAttribute("rowFormatID", XMLUtil.toString(getRowFormatID()));
		element.setAttribute("subFolderHierarchy", XMLUtil.toString(subFolderHierarchy));
		PersistentMediaDocument description = new PersistentMediaDocument();
		description.fillWithMediaDocument(getMediaDocument(), getObjectID());
		PersistentMediaDocument.fillXMLElement(element, description, "Description");
		for (FolderElement child : getChildren()) {
			LNElement childElement = child instanceof AbstractFolder ? ((AbstractFolder) child).getLNXMLElement("ChildElement")
					: getOwnXMLElement(child);
			if (!(child instanceof AbstractFolder)) {
				enrichChildXMLElement(childElement, child);
			}
			element.addChild(childElement);
		}
		return element;
	}

	/**
	 * The element a child writes of itself, where its class has a public getLNXMLElement(String),
	 * with the class named; else an element naming only its class.
	 */
	@NotNull
	private static LNElement getOwnXMLElement(@NotNull FolderElement child) {
		LNElement element;
		try {
			element = (LNElement) child.getClass().getMethod("getLNXMLElement", String.class).invoke(child, "ChildElement");
		} catch (NoSuchMethodException e) {
			element = new LNElement("ChildElement");
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("can't write " + child, e);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException("can't write " + child, e.getCause());
		}
		if (!element.hasAttribute("class")) {
			element.setAttribute("class", child.getClass().getName());
		}
		return element;
	}

	/** Adds what the child needs to be read again; by default the child's object ID. */
	protected void enrichChildXMLElement(@NotNull LNElement childElement, @NotNull FolderElement child) {
		if (!XMLUtil.containsAttribute(childElement, "objectID")) {
			childElement.setAttribute("objectID", XMLUtil.toString(child.getObjectID()));
		}
	}

	/**
	 * The child read from its element; by default an instance of the class named in the element,
	 * made with its constructor taking an LNElement.
	 */
	@Nullable
	protected FolderElement createChildByXMLElement(@NotNull LNElement element) {
		return createByClass(element);
	}

	@Nullable
	private static FolderElement createByClass(@NotNull LNElement element) {
		String className = element.getAttribute("class");
		if (className == null) {
			return null;
		}
		try {
			return (FolderElement) instantiate(Class.forName(className), LNElement.class, element);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("unknown folder element class " + className, e);
		}
	}

	private static Object instantiate(Class<?> type, Class<?> parameterType, Object argument) {
		try {
			Constructor<?> constructor = type.getDeclaredConstructor(parameterType);
			constructor.setAccessible(true);
			return constructor.newInstance(argument);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("can't create " + type.getName(), e);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException("can't create " + type.getName(), e.getCause());
		}
	}

	// >>> kill >>>

	/** Kills the children first, then leaves the parent. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		for (FolderElement child : new ArrayList<>(getChildren())) {
			child.kill();
		}
		Folder p = getParent();
		if (p != null) {
			p.removeChild(this);
		}
		super.doKill(hints);
	}

	// >>> persistence >>>

	private Object read(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		switch (index - base) {
			case PARENT: return parent;
			case CHILDREN: return children;
			case SYMBOL: return symbol;
			case ROW_FORMAT: return rowFormatID;
			case DESCRIPTION: return description;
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
			case PARENT: parent = (Folder) value; return;
			case CHILDREN: children = (PersistentList<FolderElement>) value; return;
			case SYMBOL: symbol = (Symbol) value; return;
			case ROW_FORMAT: rowFormatID = (Integer) value; return;
			case DESCRIPTION: description = (MediaDocument) value; return;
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
			case SYMBOL: return "symbol";
			case ROW_FORMAT: return "rowFormatID";
			case DESCRIPTION: return "description";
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
