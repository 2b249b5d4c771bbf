package com.calnolio.identifiable.database.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.KillingVetoerMessageManager;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.widgets.selectionsearch.Fields;
import com.calnolio.sarah.database.model.NotIdentifiableKillingVetoer;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;

import ln.base_data.DataType;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_encode.DecodingException;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.CustomKillingVetoerMessage;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the identifiables of the model. Stores three fields, counted before the fields of
 * subclasses: the object id, the name and the domain id (0 while none is given). A new object
 * gets a fresh object id and is registered with the IdentifiableManager of the current database.
 */
public abstract class DefaultIdentifiable extends DefaultPersistentObject
		implements Identifiable, PersistentNotificationKey, DefaultObjectGraphMember {

	private static final int OBJECT_ID_INDEX = 0;
	private static final int NAME_INDEX = 1;
	private static final int DOMAIN_ID_INDEX = 2;
	private static final int FIELD_COUNT = 3;

	/** The objects whose kill is running, per thread (by identity). */
	private static final ThreadLocal<Set<Identifiable>> KILLING =
			ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

	/** The objects of a running kill that have left the model (the base doKill ran), per thread (by identity). */
	private static final ThreadLocal<Set<Identifiable>> LEFT =
			ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

	private long objectID;
	private NameData name;
	private int domainID;

	/** A new object with a fresh object id and the NIL name. */
	protected DefaultIdentifiable() {
		this(Name.TYPE);
	}

	/** A new object with a fresh object id and the NIL name of the given type. */
	protected DefaultIdentifiable(DataType<? extends NameData> nameType) {
		this(IdentifiableManager.current().createObjectID(), 0, (NameData) nameType.NIL());
	}

	protected DefaultIdentifiable(long objectID, NameData name) {
		this(objectID, 0, name);
	}

	protected DefaultIdentifiable(long objectID, int domainID, NameData name) {
		this.objectID = objectID;
		this.name = name == null ? Name.NIL : name;
		this.domainID = domainID;
		register();
	}

	/** Reads the object id, the name and the domain id written by getLNXMLElement. */
	protected DefaultIdentifiable(LNElement element) {
		this.objectID = XMLUtil.containsAttribute(element, "objectID") ? XMLUtil.getLong(element, "objectID")
				: IdentifiableManager.current().createObjectID();
		this.name = readName(element);
		this.domainID = XMLUtil.getInteger(element, "domainID", 0);
		register();
	}

	protected DefaultIdentifiable(LogConstructorElement element) {
		super(element);
		this.objectID = element.getObjectID();
		this.name = Name.NIL;
		register();
	}

	protected DefaultIdentifiable(InstanceConstructorElement element) {
		super(element);
		this.objectID = element.getObjectID();
		this.name = Name.NIL;
		register();
	}

	/**
	 * Registers the object with the identifiable manager; the indexes of subclasses (which may be
	 * keyed by fields not yet set here) get it at the end of the database access.
	 */
	private void register() {
		if (Transaction.containsTransaction()) {
			IdentifiableManager.current().register(this);
			if (DatabaseAccess.isInProgress()) {
				IndexPostDatabaseAccessRunner.getInstance().created(this);
				if (this instanceof PersistentListener) {
					// asked for its subjects at the end of the access, once its fields are set
					((PersistentListener) this).fireListenerModified();
				}
			} else {
				addToIndex();
			}
			managedNameChanged();
		}
	}

	/** Tells the name manager, at the end of the access, that the managed names changed. */
	private void managedNameChanged() {
		if (!(this instanceof ManagedNameIdentifiable)) {
			return;
		}
		if (DatabaseAccess.isInProgress()) {
			NameManagerPostDatabaseAccessRunner.getInstance().nameChanged((ManagedNameIdentifiable) this, false);
		} else {
			NameManager.current().update((ManagedNameIdentifiable) this);
		}
	}

	private static NameData readName(LNElement element) {
		String text = element.getAttribute("name");
		if (text == null) {
			return Name.NIL;
		}
		DataType<?> type = XMLUtil.containsAttribute(element, "nameType")
				? DataType.forID(XMLUtil.getInteger(element, "nameType")) : Name.TYPE;
		if (type == null) {
			throw new IllegalArgumentException("unknown name type in " + element);
		}
		try {
			return (NameData) type.decode(text);
		} catch (DecodingException e) {
			throw new IllegalArgumentException("invalid name in " + element, e);
		}
	}

	@Override
	public long getObjectID() {
		return objectID;
	}

	@Override
	@NotNull
	public NameData getNameData() {
		return (NameData) _ln_getChangeManager(currentTransaction()).getFieldValue(this, NAME_INDEX, currentTransaction());
	}

	@Override
	public String getNameAsString() {
		return getNameData().toString();
	}

	/** The exception telling that the lock owner is working on this element. */
	@NotNull
	public ln.imdb.util.LockingException createLockingException(@NotNull ln.imdb.locking.LockOwner lockOwner) {
		return createLockingException(lockOwner, false);
	}

	/**
	 * Sets the name; where informListeners is set, the property change listeners and the clients
	 * are told. Returns whether the name changed.
	 */
	protected boolean setName(NameData<?> newName, boolean informListeners) {
		NameData oldName = getNameData();
		if (!setNameWithoutFiring(newName)) {
			return false;
		}
		if (informListeners) {
			IdentifiableDependencyManager.current().firePropertyChange(getPersistentNotificationKey(),
				DefaultPropertyChangeEvent.createEditEvent(this, "name", oldName, newName));
			scheduleModelEditEvent();
		}
		return true;
	}

	/**
	 * Sets the name and tells the listeners and the clients; a managed name that another object of
	 * the namespace has is refused with the error code "NameAlreadyInUse" (forceName sets it).
	 */
	public void setName(NameData<?> newName) {
		if (this instanceof ManagedNameIdentifiable && newName != null && !newName.equals(getNameData())) {
			java.util.Iterator<ManagedNameIdentifiable> named = NameManager.searchAll(newName.toString(), ManagedNameIdentifiable.class,
				new String[] {((ManagedNameIdentifiable) this).getNamespace()}, true);
			while (named.hasNext()) {
				if (named.next() != this) {
					throw new IllegalUserActionException(ln.base_data.i18n.UIText.textDE("Der Name '%1' wird bereits verwendet. Soll er trotzdem verwendet werden?")
						.param("%1", newName.toString()).build(), "NameAlreadyInUse", newName);
				}
			}
		}
		setName(newName, true);
	}

	/** Sets the name without telling anyone; returns whether it changed. */
	public boolean setNameWithoutFiring(NameData newName) {
		NameData value = newName == null ? Name.NIL : newName;
		if (value.equals(getNameData())) {
			return false;
		}
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, NAME_INDEX, value, txn);
		managedNameChanged();
		return true;
	}

	public int getDomainID() {
		return (Integer) _ln_getChangeManager(currentTransaction()).getFieldValue(this, DOMAIN_ID_INDEX, currentTransaction());
	}

	public void setDomainID(int newDomainID) {
		if (newDomainID == getDomainID()) {
			return;
		}
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, DOMAIN_ID_INDEX, newDomainID, txn);
		domainIDChanged();
	}

	/**
	 * For a domain identifiable: a new one gets a domain id from its manager (one read in a restore
	 * at the restore's end), one that has its id
	 * already (read or given) is registered under it; either way, what derives from the id (such as
	 * a path segment) is set through domainIDChanged.
	 */
	protected void handleDomainID() {
		if (!(this instanceof DomainIdentifiable)) {
			return;
		}
		DomainIdentifiable self = (DomainIdentifiable) this;
		if (getDomainID() == 0 && XMLRestoreContext.exists()) {
			// read without a domain id: it gets a new one once the whole model is read, so that the
			// fixed ids read meanwhile (e.g. a root's, set after its children are read) are free
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> setDomainID(self.createDomainID()));
		} else if (getDomainID() == 0) {
			setDomainID(self.createDomainID());
		} else {
			self.registerDomainID();
			domainIDChanged();
		}
	}

	/** Called after the domain id was changed. */
	protected void domainIDChanged() {
	}

	/** The place of this object among its siblings, -1 where it has none. */
	protected int getListIndex() {
		return -1;
	}

	@Override
	public IdentifiableView createIdentifiableView() {
		return new IdentifiableView(getObjectID(), getNameData(), getClass().getName(), IdentifiableUtil.getURIPath(this));
	}

	@Override
	public NotificationKey getNotificationKey() {
		return new ClassNotificationKey(getClass().getName());
	}

	/** The subject under which property changes of this object are told. */
	public PersistentNotificationKey getPersistentNotificationKey() {
		return this;
	}

	/** Tells the clients about the change, unless this object was created in the same access. */
	@Override
	public void scheduleModelEditEvent() {
		if (DatabaseAccess.isInProgress() && DatabaseAccess.current().isNewCreated(this)) {
			return;
		}
		// an object its kill unregistered already (e.g. a type leaving its group after) tells no change
		if (isBeingKilled(this) && IdentifiableManager.current().getIdentifiableOptional(getObjectID()).isEmpty()) {
			return;
		}
		NotificationHandler.current().schedule(createEditEvent());
	}

	/** The event that tells the clients about a change of this object. */
	public IdentifiableEditEvent createEditEvent() {
		return new IdentifiableEditEvent(getNotificationKey(), this, getListIndex());
	}

	/** The event that tells the clients this object was inserted into the parent at the index. */
	public IdentifiableInsertEvent createInsertEvent(final Identifiable parent, final int idx) {
		return new IdentifiableInsertEvent(parent.getNotificationKey(), parent, this, idx);
	}

	/** The event that tells the clients this object was removed from the parent at the index. */
	public IdentifiableRemoveEvent createRemoveEvent(final Identifiable parent, final int idx) {
		return new IdentifiableRemoveEvent(parent.getNotificationKey(), parent, this, idx);
	}

	/** Tells the clients that the child was inserted into this object at the index. */
	@Override
	public void scheduleModelInsertEvent(Identifiable child, int index) {
		NotificationHandler.current().schedule(child instanceof DefaultIdentifiable
				? ((DefaultIdentifiable) child).createInsertEvent(this, index)
				: new IdentifiableInsertEvent(getNotificationKey(), this, child, index));
	}

	/** Tells the clients that the child was removed from this object at the index. */
	@Override
	public void scheduleModelRemoveEvent(Identifiable child, int index) {
		NotificationHandler.current().schedule(child instanceof DefaultIdentifiable
				? ((DefaultIdentifiable) child).createRemoveEvent(this, index)
				: new IdentifiableRemoveEvent(getNotificationKey(), this, child, index));
	}

	/** The permissions a user needs to change this object; none by default. */
	public Set<Permission> getWriteAccessPermissions() {
		return Collections.emptySet();
	}

	/** Whether the current context lets anyone change this object regardless of permissions: a restore of the model does. */
	public boolean contextAllowsWriteAccess() {
		return XMLRestoreContext.exists();
	}

	/** Whether this object may be changed regardless of permissions. */
	public boolean objectAllowsWriteAccess() {
		return false;
	}

	/**
	 * Whether the current user may change this object: where the context or the object allows it,
	 * or where the user holds every write access permission.
	 */
	public boolean allowsWriteAccess() {
		if (contextAllowsWriteAccess() || objectAllowsWriteAccess()) {
			return true;
		}
		com.calnolio.permission.SecurityManager securityManager = com.calnolio.permission.SecurityManager.current();
		for (Permission permission : getWriteAccessPermissions()) {
			if (!securityManager.hasPermission(permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Why this object can't be killed, or empty if it can. The reasons are media blocks; callers that only
	 * hand them on to a media document may type them as they like.
	 */
	@SuppressWarnings("unchecked")
	public <T> Optional<List<T>> getKillRejectingReasons() {
		List<MediaBlock> reasons = new ArrayList<>();
		fillWithKillRejectingReasons(reasons);
		return reasons.isEmpty() ? Optional.empty() : Optional.of((List<T>) (List<?>) reasons);
	}

	/** Adds one reason for each killing vetoer that refers to this object. */
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
		addVetoerReasons(this, reasons);
	}

	/**
	 * Adds one reason for each killing vetoer that refers to the identifiable: the message the model's
	 * {@link KillingVetoerMessageManager} gives for the vetoer's URI, else the vetoer's own or a default one.
	 */
	protected static void addVetoerReasons(@NotNull Identifiable identifiable, @NotNull List<MediaBlock> reasons) {
		Object root = Transaction.current().getIMDB().getRoot();
		KillingVetoerMessageManager messages = root instanceof AbstractModelRoot ? ((AbstractModelRoot) root).getKillingVetoerMessageManager() : null;
		for (KillingVetoer vetoer : Transaction.current().getIMDB().getKillingVetoRegistry().getVetoers(identifiable)) {
			MediaContent content = messages == null ? null : messages.getVetoerMessageOrNull(identifiable, getVetoerURI(vetoer));
			if (content == null) {
				String message = vetoer instanceof CustomKillingVetoerMessage
						? ((CustomKillingVetoerMessage) vetoer).getCustomKillingVetoerString(identifiable) : null;
				if (message == null) {
					message = identifiable.getNameAsString() + " is used by "
							+ (vetoer instanceof Identifiable ? ((Identifiable) vetoer).getNameAsString() : vetoer.toString());
				}
				content = new TextContent(message);
			}
			reasons.add(new ParagraphBlock(content));
		}
	}

	/** The model URI of the vetoer: an identifiable's (see {@link IdentifiableDependencyManager#getURI}), or the query of a part that is none. */
	private static URI getVetoerURI(@NotNull KillingVetoer vetoer) {
		return IdentifiableDependencyManager.getURI(vetoer instanceof Identifiable ? (Identifiable) vetoer : null,
				VarChar.valueOf(vetoer instanceof NotIdentifiableKillingVetoer ? ((NotIdentifiableKillingVetoer) vetoer).getURIQuery() : null));
	}

	/** The symbol shown for this object; objects without a symbol of their own show none. */
	public Symbol getSymbol() {
		return Symbol.NIL;
	}

	/** The tree node of this object with the symbol and row format given. */
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		return node;
	}

	/** The tree node of this object with the symbol, row format and task configuration given. */
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID,
			@NotNull TaskableComponentConfiguration taskableComponentConfiguration) {
		TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				taskableComponentConfiguration, IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		return node;
	}

	/** The name as shown in the current display locale (wins over other interfaces' defaults). */
	@Override
	@NotNull
	public Name getName() {
		return Identifiable.super.getName();
	}

	/** Orders by name (first ignoring case), then by object ID, like the views of the objects. */
	public int compareTo(@NotNull Identifiable other) {
		String name = getNameAsString();
		String otherName = other.getNameAsString();
		int result = name.compareToIgnoreCase(otherName);
		if (result == 0) {
			result = name.compareTo(otherName);
		}
		return result != 0 ? result : Long.compare(getObjectID(), other.getObjectID());
	}

	/**
	 * The name read from a legacy model, converted to the name data type the element now uses. Elements whose
	 * legacy names need more than the plain conversion override this.
	 */
	protected NameData legacyConvertName(NameData.NameDataType dt, NameData name) {
		return (NameData) dt.convert(name);
	}

	/** Same as {@link #getName()}. */
	@NotNull
	public Name getName_2() {
		return getName();
	}

	/**
	 * Removes this object from the model.
	 *
	 * @throws IllegalUserActionException if something keeps it from being killed
	 */
	@Override
	public void kill() {
		killWith(new HashSet<>());
	}

	/**
	 * Removes this object from the model; the hints go with the structure change events.
	 *
	 * @throws IllegalUserActionException if something keeps it from being killed
	 */
	@Override
	public void kill(@NotNull Set<OptionalStructureChangeHint> hints) {
		killWith(hints);
	}

	private void killWith(Set<OptionalStructureChangeHint> hints) {
		checkKillable();
		killMarked(hints);
	}

	/**
	 * @throws IllegalUserActionException with the reasons that keep this object from being killed, if any
	 */
	public void checkKillable() {
		Optional<List<MediaBlock>> reasons = getKillRejectingReasons();
		if (reasons.isPresent()) {
			MediaDocument document = new MediaDocument();
			reasons.get().forEach(document::addBlock);
			throw new IllegalUserActionException(document.getTextBlock(), getNotKillableErrorCode(), document);
		}
	}

	/** The error code of the exception thrown where something keeps this object from being killed. */
	public String getNotKillableErrorCode() {
		return "notKillable";
	}

	/** Removes this object from the model without asking for reasons that keep it from being killed. */
	public void killAnyway() {
		killMarked(new HashSet<>());
	}

	private void killMarked(Set<OptionalStructureChangeHint> hints) {
		Set<Identifiable> killing = KILLING.get();
		boolean added = killing.add(this);
		try {
			doKill(hints);
			// an override of doKill that ends without the base one still leaves its folder and the model
			leaveModel();
		} finally {
			if (added) {
				killing.remove(this);
				LEFT.get().remove(this);
			}
		}
	}

	/** Whether the object is being killed right now in this thread. */
	static boolean isBeingKilled(Identifiable identifiable) {
		return KILLING.get().contains(identifiable);
	}

	/** Sets the name, also where a name check of the caller's own would refuse it. */
	public void forceName(@NotNull NameData name) {
		setName(name, true);
	}

	/** The name written into the element by getLNXMLElement, NIL where there is none. */
	protected NameData extractNameData(LNElement element) {
		return readName(element);
	}

	/**
	 * Takes this object out of its folder, tells its listeners that it was killed, drops its own registrations and
	 * unregisters it. Subclasses remove their parts first and then call this.
	 */
	protected void doKill(Set<OptionalStructureChangeHint> structureChangeHints) {
		leaveModel();
	}

	private void leaveModel() {
		if (!LEFT.get().add(this)) {
			return;
		}
		if (this instanceof FolderElement && ((FolderElement) this).getParent() != null) {
			((FolderElement) this).getParent().removeChild((FolderElement) this);
		}
		IdentifiableDependencyManager.current().subjectKilled(this);
		if (this instanceof PersistentListener) {
			((PersistentListener) this).fireListenerKilled();
		}
		if (this instanceof KillingVetoer) {
			((KillingVetoer) this).fireVetoerKilled();
		}
		if (this instanceof DomainIdentifiable) {
			((DomainIdentifiable) this).removeDomainID();
		}
		if (this instanceof ManagedNameIdentifiable) {
			if (DatabaseAccess.isInProgress()) {
				NameManagerPostDatabaseAccessRunner.getInstance().removed((ManagedNameIdentifiable) this);
			} else {
				NameManager.current().remove((ManagedNameIdentifiable) this);
			}
		}
		if (DatabaseAccess.isInProgress() && IndexPostDatabaseAccessRunner.getInstance().killed(this)) {
			IdentifiableManager.current().unregister(this);
		} else {
			removeFromIndex();
		}
	}

	/**
	 * Puts the object into the indexes of the model (the base one maps the object id to the
	 * object); subclasses add their class indexes and call super.
	 */
	protected void addToIndex() {
		IdentifiableManager.current().register(this);
	}

	/** Takes the object out of the indexes addToIndex put it into. */
	protected void removeFromIndex() {
		IdentifiableManager.current().unregister(this);
	}

	/**
	 * Adds the fields the full text index finds this object by: the base adds the name as shown (getName, as
	 * Fields.NAME); subclasses call super and add theirs.
	 */
	protected void doFillIndexable(List<LNField> fields) {
		fields.add(new LNField(Fields.NAME.name(), getName().toString(), LNField.Type.STRING));
	}

	/** The fields the full text index finds this object by, as doFillIndexable gives them. */
	@NotNull
	public final List<LNField> getIndexableFields() {
		List<LNField> fields = new ArrayList<>();
		doFillIndexable(fields);
		return fields;
	}

	/**
	 * An element with the object id (also under "oid", the name the parts' readers use), the name
	 * and, if asked, the domain id; without a tag name it is named by the class.
	 */
	protected LNElement getLNXMLElement(@Nullable String tagName, boolean withDomainID) {
		LNElement element = new LNElement(tagName == null ? getClass().getSimpleName() : tagName);
		element.setAttribute("objectID", XMLUtil.toString(getObjectID()));
		element.setAttribute("oid", XMLUtil.toString(getObjectID()));
		NameData nameData = getXMLNameData();
		element.setAttribute("nameType", XMLUtil.toString(nameData.getDataType().getID()));
		element.setAttribute("name", nameData.encode());
		if (withDomainID) {
			element.setAttribute("domainID", XMLUtil.toString(getDomainID()));
		}
		return element;
	}

	/** The name getLNXMLElement writes, which the XML constructor reads back as the stored name. */
	@NotNull
	protected NameData getXMLNameData() {
		return getNameData();
	}

	private static Transaction currentTransaction() {
		return Transaction.containsTransaction() ? Transaction.current() : null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + objectID + ", " + name + "]";
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		switch (i) {
			case OBJECT_ID_INDEX:
				return objectID;
			case NAME_INDEX:
				return name;
			case DOMAIN_ID_INDEX:
				return domainID;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		switch (i) {
			case OBJECT_ID_INDEX:
				objectID = (Long) o;
				break;
			case NAME_INDEX:
				name = (NameData) o;
				break;
			case DOMAIN_ID_INDEX:
				domainID = (Integer) o;
				break;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public String _ln_getFieldName(int i) {
		switch (i) {
			case OBJECT_ID_INDEX:
				return "objectID";
			case NAME_INDEX:
				return "name";
			case DOMAIN_ID_INDEX:
				return "domainID";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 0 || i >= FIELD_COUNT) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return false;
	}
}
