/*
 * Models a book as a persistent publishing node that can embed library nodes and keep, for each
 * embedded library, its own values for that library's script parameters. The four own fields come
 * after the 21 inherited ones, and all reads and writes go through the current transaction's
 * change manager. Embedded libraries and parameter stores sit in two lists paired by index. Adding
 * and removing always touch both lists, so store i holds the values for library i. Panel exchange,
 * copying, XML export and the import finalizer all walk the two lists by that shared index.
 * Place-holder lookups for an embedded library merge the library's own parameters with the book's
 * values.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TreesHierarchyXMLSupport;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.etl.fsa.DOMUserDefinedParameter;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.dom.DOMPreferencesStore;
import com.calnolio.summa.database.model.script.ScriptNodeConfig;
import com.calnolio.summa.database.model.script.ScriptVariableHandler;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.publishing.PublishingScriptContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A book: a publishing node that can embed libraries. For each embedded library it keeps its own
 * values of the library's script parameters (the store at the same list position). Its fields
 * follow the 21 fields of PublishingNode.
 */
public class BookNode extends PublishingNode implements DefaultObjectGraphMember {

	/**
	 * Count of fields inherited from PublishingNode; each own index constant is an offset from it,
	 * so global index 21 is showImageCaption and 24 is the store list. If this differs from the
	 * superclass field count, reads and writes land on the wrong field.
	 */
	private static final int SUPER_FIELDS = 21;
	private static final int SHOW_CAPTION_INDEX = 0;
	private static final int EMBED_LIBRARIES_INDEX = 1;
	private static final int LIBRARIES_INDEX = 2;
	private static final int LIBRARY_STORES_INDEX = 3;

	/**
	 * Backing slots set only through _ln_setFieldValue. Every getter in this class reads through
	 * readOwnField and the change manager, never these fields directly.
	 */
	private boolean showImageCaption;
	private boolean embedUsedLibraries;
	private PersistentList<LibraryNode> embeddedLibraries;
	private PersistentList<DOMPreferencesStore> libraryParameterStores;

	public BookNode() {
		writeDefaults();
	}

	/**
	 * Defaults are written first so both lists exist, then the two flags are overwritten from
	 * their attributes, where a missing attribute gives false. Library elements are handed to a
	 * finalizer registered with the current import; with no EmbeddedLibrary children none is
	 * registered and the lists stay empty.
	 */
	public BookNode(LNElement element) {
		super(element);
		writeDefaults();
		Transaction transaction = Transaction.current();
		writeOwnField(XMLUtil.getBoolean(element, "showImageCaption", false), SHOW_CAPTION_INDEX, transaction);
		writeOwnField(XMLUtil.getBoolean(element, "embedUsedLibraries", false), EMBED_LIBRARIES_INDEX, transaction);
		List<LNElement> libraryElements = element.getChildren("EmbeddedLibrary");
		if (!libraryElements.isEmpty()) {
			TreesHierarchyXMLSupport.currentFinalizer().addFinalizer(new EmbeddedLibrariesFinalizer(getObjectID(), libraryElements));
		}
	}

	/**
	 * Unlike the other two constructors, this one and the next write no defaults.
	 */
	public BookNode(LogConstructorElement element) {
		super(element);
	}

	public BookNode(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Both lists start empty and so equal in length, which the index pairing relies on from here
	 * on.
	 */
	private void writeDefaults() {
		Transaction transaction = Transaction.current();
		writeOwnField(false, SHOW_CAPTION_INDEX, transaction);
		writeOwnField(false, EMBED_LIBRARIES_INDEX, transaction);
		writeOwnField(new PersistentArrayList<LibraryNode>(), LIBRARIES_INDEX, transaction);
		writeOwnField(new PersistentArrayList<DOMPreferencesStore>(), LIBRARY_STORES_INDEX, transaction);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.BOOK;
	}

	@Override
	@NotNull
	public Symbol getOriginSymbol() {
		return NodeMetaInfo.getNodeMetaInfo(NodeIDs.BOOK).getSymbol();
	}

	@Override
	@NotNull
	public NameData getType() {
		return (NameData) NodeMetaInfo.getNodeMetaInfo(NodeIDs.BOOK).getTypeName();
	}

	@Override
	public boolean isShowImageCaption() {
		return (Boolean) readOwnField(SHOW_CAPTION_INDEX, Transaction.current());
	}

	public boolean isEmbedUsedLibraries() {
		return (Boolean) readOwnField(EMBED_LIBRARIES_INDEX, Transaction.current());
	}

	// ------ Embedded libraries ------

	@NotNull
	public List<LibraryNode> getEmbeddedLibraries() {
		// Read-only view, so callers cannot add or remove a library without its store; changes go
		// through addEmbeddedLibrary and removeEmbeddedLibrary.
		return Collections.unmodifiableList(libraries());
	}

	@SuppressWarnings("unchecked")
	private PersistentList<LibraryNode> libraries() {
		return (PersistentList<LibraryNode>) readOwnField(LIBRARIES_INDEX, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentList<DOMPreferencesStore> stores() {
		return (PersistentList<DOMPreferencesStore>) readOwnField(LIBRARY_STORES_INDEX, Transaction.current());
	}

	/**
	 * Appends the library and a fresh empty store together, so both lists grow at the same index.
	 * A library already present is skipped, which keeps each library in the list once and leaves
	 * its existing values alone. Unlike removal, it schedules no edit event itself.
	 */
	private void addEmbeddedLibrary(@NotNull LibraryNode library) {
		if (!libraries().contains(library)) {
			libraries().add(library);
			stores().add(new DOMPreferencesStore());
		}
	}

	/** Drops the library and this book's values for it; nothing happens if it isn't embedded. */
	public void removeEmbeddedLibrary(@NotNull LibraryNode library) {
		// Removing at the same index from both lists keeps them paired; for example, dropping the
		// second of three libraries also drops stores().get(1), and the third library and its
		// store both move to index 1.
		int index = libraries().indexOf(library);
		if (index >= 0) {
			libraries().remove(index);
			stores().remove(index);
			scheduleModelEditEvent();
		}
	}

	/**
	 * The library's script changed to the given parameters: this book keeps its values only for
	 * parameters the script still has.
	 */
	public void updateEmbeddedLibrary(@NotNull LibraryNode library, @NotNull List<DOMParameter> parameterList) {
		int index = libraries().indexOf(library);
		if (index < 0) {
			return;
		}
		// Variable IDs are compared as encoded strings against the stored entries' IDs. For
		// example, if the script now has variables A and C and the store held values for A and B,
		// only a copy of A's entry is put back after clearing. A library not embedded is left
		// alone and no event is scheduled.
		Set<String> variableIDs = new HashSet<>();
		for (DOMParameter parameter : parameterList) {
			variableIDs.add(parameter.getVariableID().encode());
		}
		DOMPreferencesStore store = stores().get(index);
		List<DOMUserDefinedParameter> kept = new ArrayList<>();
		for (DOMUserDefinedParameter parameter : store.getParameterList()) {
			if (variableIDs.contains(parameter.getVariableID())) {
				kept.add(new DOMUserDefinedParameter(parameter));
			}
		}
		store.clear();
		store.addAllUserParameter(kept);
		scheduleModelEditEvent();
	}

	/** This book's values for the parameters of the embedded library with the given OID; empty if it isn't embedded. */
	@NotNull
	public List<DOMParameter> getEmbeddedParameterList(long libraryOID) {
		// Matches the library by object ID rather than by reference, then converts each stored
		// value with the library's script variable handler, which is null when the library has no
		// model file.
		List<LibraryNode> libraries = libraries();
		for (int i = 0; i < libraries.size(); i++) {
			LibraryNode library = libraries.get(i);
			if (library.getObjectID() == libraryOID) {
				ScriptVariableHandler handler = handlerOf(library);
				List<DOMParameter> result = new ArrayList<>();
				for (DOMUserDefinedParameter parameter : stores().get(i).getParameterList()) {
					result.add(parameter.getDOMParameter(handler));
				}
				return result;
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Replaces every value this book holds for the library; a library not embedded is ignored. No
	 * edit event is scheduled here, and setPanelData schedules one at its end.
	 */
	private void setEmbeddedParameterList(@NotNull LibraryNode library, @NotNull List<DOMParameter> parameters) {
		int index = libraries().indexOf(library);
		if (index < 0) {
			return;
		}
		DOMPreferencesStore store = stores().get(index);
		store.clear();
		for (DOMParameter parameter : parameters) {
			store.addAllUserParameter(new DOMUserDefinedParameter(parameter));
		}
	}

	@Nullable
	private static ScriptVariableHandler handlerOf(@NotNull LibraryNode library) {
		ScriptNodeConfig config = library.getScriptNodeConfig();
		return config.hasModelFile() ? ScriptVariableHandler.getScriptVariableHandler(library.getObjectID(), config.getModelFile()) : null;
	}

	/** For an embedded library: its own parameters, with this book's values in place of its own. */
	@Override
	@NotNull
	protected List<DOMParameter> getPlaceHolderParameters(long publishingNodeOID) {
		// The book's own OID uses the inherited behaviour. For an embedded library, its own
		// parameters are keyed by variable ID and then overwritten by the book's values. A
		// LinkedHashMap keeps a key's first position on overwrite, so library parameters A, B, C
		// plus a book value for B give A, the book's B, C. Book values for variables the library
		// lacks go at the end. An OID matching neither the book nor a library gives an empty list.
		if (publishingNodeOID == getObjectID()) {
			return super.getPlaceHolderParameters(publishingNodeOID);
		}
		for (LibraryNode library : libraries()) {
			if (library.getObjectID() == publishingNodeOID) {
				Map<Object, DOMParameter> byVariable = new LinkedHashMap<>();
				for (DOMParameter parameter : library.getParameterList()) {
					byVariable.put(parameter.getVariableID(), parameter);
				}
				for (DOMParameter parameter : getEmbeddedParameterList(publishingNodeOID)) {
					byVariable.put(parameter.getVariableID(), parameter);
				}
				return new ArrayList<>(byVariable.values());
			}
		}
		return Collections.emptyList();
	}

	@Override
	protected List<PublishingScriptContainer> createPublishingScriptContainerList() {
		// The book's own script comes first, then one container per embedded library in list
		// order, carrying the library's parameters and this book's values for them. setPanelData
		// reads these containers back, matching them by script node OID.
		List<PublishingScriptContainer> containers = new ArrayList<>();
		containers.add(new PublishingScriptContainer(createIdentifiableView(), getParameterList(), getVersionString()));
		for (LibraryNode library : libraries()) {
			containers.add(new PublishingScriptContainer(library.createIdentifiableView(), library.getParameterList(),
					library.getVersionString(), getEmbeddedParameterList(library.getObjectID())));
		}
		return containers;
	}

	@Override
	public Set<UsageOwner> getUsedObjects() {
		// Embedded libraries are added to the inherited used objects, so they count as used by
		// this book.
		Set<UsageOwner> used = super.getUsedObjects();
		used.addAll(libraries());
		return used;
	}

	// ------ Panel ------

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		// Libraries are sent as identifiable views. setPanelData, by contrast, takes the library
		// nodes themselves under the same key.
		Map<String, Object> panelData = super.getPanelData();
		panelData.put("bookShowCaption", isShowImageCaption());
		panelData.put("bookEmbedUsedLibraries", isEmbedUsedLibraries());
		List<IdentifiableView> libraryViews = new ArrayList<>();
		for (LibraryNode library : libraries()) {
			libraryViews.add(library.createIdentifiableView());
		}
		panelData.put("bookUsedLibraries", libraryViews);
		return panelData;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setPanelData(Map<String, Object> panelData) {
		super.setPanelData(panelData);
		Transaction transaction = Transaction.current();
		// A missing key leaves the stored flag as it was; the same holds for the next flag.
		if (panelData.get("bookShowCaption") != null) {
			writeOwnField((Boolean) panelData.get("bookShowCaption"), SHOW_CAPTION_INDEX, transaction);
		}
		if (panelData.get("bookEmbedUsedLibraries") != null) {
			writeOwnField((Boolean) panelData.get("bookEmbedUsedLibraries"), EMBED_LIBRARIES_INDEX, transaction);
		}
		// the libraries the client chose, as the panel servlet hands them on: the library nodes themselves
		List<Object> chosenLibraries = (List<Object>) panelData.get("bookUsedLibraries");
		if (chosenLibraries != null) {
			List<LibraryNode> chosen = new ArrayList<>();
			// The embed flag is read after the write above. Turning it off in the same call
			// therefore gives an empty choice, and every library is removed together with its
			// values.
			if (isEmbedUsedLibraries()) {
				for (Object library : chosenLibraries) {
					if (library instanceof LibraryNode) {
						chosen.add((LibraryNode) library);
					}
				}
			}
			// Iterates a copy because removeEmbeddedLibrary changes the list. Removing before
			// adding means libraries that stay keep their stores, since addEmbeddedLibrary skips
			// them, while newly chosen ones get empty stores.
			for (LibraryNode library : new ArrayList<>(libraries())) {
				if (!chosen.contains(library)) {
					removeEmbeddedLibrary(library);
				}
			}
			for (LibraryNode library : chosen) {
				addEmbeddedLibrary(library);
			}
		}
		// Runs after the library list is updated, so values reach only libraries still embedded. A
		// container whose script node matches no embedded library, such as the book's own, changes
		// nothing here.
		List<PublishingScriptContainer> containers = (List<PublishingScriptContainer>) panelData.get("publishScriptContainerList");
		if (containers != null) {
			for (PublishingScriptContainer container : containers) {
				for (LibraryNode library : libraries()) {
					if (library.getObjectID() == container.getScriptNode().getObjectID()) {
						setEmbeddedParameterList(library, container.getLibraryNodeParameterList());
					}
				}
			}
		}
		// One edit event covers the whole update, since addEmbeddedLibrary and
		// setEmbeddedParameterList schedule none of their own.
		scheduleModelEditEvent();
	}

	// ------ Tree ------

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create("com.calnolio.summa.client.sections.publishing.BookNodeDPSection");
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(NodeIDs.TOC, NodeIDs.CHAPTER, NodeIDs.SECTION, NodeIDs.BLOCK, NodeIDs.IMAGE,
				NodeIDs.BOOK_FOLDER, com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		SummaIndexManager.current().getBookNodeClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getBookNodeClassIndex().remove(this);
	}

	@Override
	protected HierarchyElement newInstance(CopyContext copyContext) {
		// The copy starts with default fields; configureNode then fills them in.
		return new BookNode();
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
		super.configureNode(context, copy);
		BookNode copiedBook = (BookNode) copy;
		Transaction transaction = Transaction.current();
		copiedBook.writeOwnField(isShowImageCaption(), SHOW_CAPTION_INDEX, transaction);
		copiedBook.writeOwnField(isEmbedUsedLibraries(), EMBED_LIBRARIES_INDEX, transaction);
		// The copy's lists start empty and the source holds no duplicates, so each add lands at
		// the same index i and the store just created there takes the source store's values. The
		// copy refers to the same library nodes as the source.
		List<LibraryNode> libraries = libraries();
		for (int i = 0; i < libraries.size(); i++) {
			copiedBook.addEmbeddedLibrary(libraries.get(i));
			copiedBook.stores().get(i).updateBy(stores().get(i));
		}
	}

	@Override
	protected void fillXMLElement2(LNElement element) {
		super.fillXMLElement2(element);
		element.setAttribute("showImageCaption", XMLUtil.toString(isShowImageCaption()));
		element.setAttribute("embedUsedLibraries", XMLUtil.toString(isEmbedUsedLibraries()));
		// Each library becomes an EmbeddedLibrary child with its object ID and a PreferencesStore
		// child, in list order. The XML constructor and EmbeddedLibrariesFinalizer read back this
		// same shape.
		List<LibraryNode> libraries = libraries();
		for (int i = 0; i < libraries.size(); i++) {
			LNElement libraryElement = new LNElement("EmbeddedLibrary");
			libraryElement.setAttribute("objectID", XMLUtil.toString(libraries.get(i).getObjectID()));
			LNElement storeElement = new LNElement("PreferencesStore");
			stores().get(i).fillXMLElement(storeElement);
			libraryElement.addChild(storeElement);
			element.addChild(libraryElement);
		}
	}

	/** The libraries are resolved once the whole import is read, so they may come after the book. */
	private static class EmbeddedLibrariesFinalizer implements XMLImportFinalizer.Finalizer {
		private final long bookOID;
		private final List<LNElement> libraryElements;

		private EmbeddedLibrariesFinalizer(long bookOID, List<LNElement> libraryElements) {
			this.bookOID = bookOID;
			this.libraryElements = libraryElements;
		}

		@Override
		public void execute() {
			// The book and each library are looked up by OID, and a missing one throws a runtime
			// exception. The store index is found after adding, because a library already present
			// keeps its earlier index. Without a PreferencesStore child, the store stays empty or
			// keeps its earlier values.
			BookNode book = IdentifiableManager.current().getIdentifiableThrowRuntimeException(bookOID);
			for (LNElement libraryElement : libraryElements) {
				LibraryNode library = IdentifiableManager.current().getIdentifiableThrowRuntimeException(
						XMLUtil.getLong(libraryElement, "objectID"));
				book.addEmbeddedLibrary(library);
				LNElement storeElement = libraryElement.getChild("PreferencesStore");
				if (storeElement != null) {
					book.stores().get(book.libraries().indexOf(library)).initByXMLElement(storeElement);
				}
			}
		}
	}

	// ------ Persistence ------

	@Override
	public Object _ln_getFieldValue(int index) {
		// Maps a global field index onto the own fields by subtracting SUPER_FIELDS; for example,
		// 23 - 21 = 2 selects the library list. Lower indices go to the superclass, and anything
		// above 24 throws.
		if (index < SUPER_FIELDS) {
			return super._ln_getFieldValue(index);
		}
		switch (index - SUPER_FIELDS) {
			case SHOW_CAPTION_INDEX:
				return showImageCaption;
			case EMBED_LIBRARIES_INDEX:
				return embedUsedLibraries;
			case LIBRARIES_INDEX:
				return embeddedLibraries;
			case LIBRARY_STORES_INDEX:
				return libraryParameterStores;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		if (index < SUPER_FIELDS) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - SUPER_FIELDS) {
			case SHOW_CAPTION_INDEX:
				showImageCaption = (Boolean) value;
				return;
			case EMBED_LIBRARIES_INDEX:
				embedUsedLibraries = (Boolean) value;
				return;
			case LIBRARIES_INDEX:
				embeddedLibraries = (PersistentList<LibraryNode>) value;
				return;
			case LIBRARY_STORES_INDEX:
				libraryParameterStores = (PersistentList<DOMPreferencesStore>) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// 21 inherited plus four own fields, so valid indices run from 0 to 24. A new field needs
		// this count, a new index constant and a case in each switch.
		return SUPER_FIELDS + 4;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < SUPER_FIELDS) {
			return super._ln_getFieldName(index);
		}
		switch (index - SUPER_FIELDS) {
			case SHOW_CAPTION_INDEX:
				return "showImageCaption";
			case EMBED_LIBRARIES_INDEX:
				return "embedUsedLibraries";
			case LIBRARIES_INDEX:
				return "embeddedLibraries";
			case LIBRARY_STORES_INDEX:
				return "libraryParameterStores";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < SUPER_FIELDS) {
			return super._ln_isSwappedField(index);
		}
		// None of the four own fields is swapped; an index of 25 or more throws.
		if (index - SUPER_FIELDS <= LIBRARY_STORES_INDEX) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readOwnField(int index, Transaction transaction) {
		// Adds SUPER_FIELDS to get the change manager's global index, so LIBRARY_STORES_INDEX 3
		// becomes 24. Values are read and written in the given transaction.
		return _ln_getChangeManager(transaction).getFieldValue(this, index + SUPER_FIELDS, transaction);
	}

	private void writeOwnField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + SUPER_FIELDS, value, transaction);
	}
}
