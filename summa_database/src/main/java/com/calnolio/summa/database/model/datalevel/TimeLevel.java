/*
 * Holds the persistent state that the actual and planning time levels share, stored in the object
 * database's field slots. Each own field is read and written through readField and writeField,
 * which shift the own index past the superclass fields and go through the change manager of the
 * current transaction; the _ln_ methods expose the same slots by absolute index. Fresh and XML
 * construction run init, which creates the folder parent support and the journal map and takes a
 * byte id from the time level model; doKill gives that id back after killing journals, values and
 * the description. Month range changes go through applyMonthRange, which shifts stored values and
 * notifies listeners, the audit trail and comments.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.ByteIndexedIdentifiable;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.accountvalue.changeactions.TimeLevelMonthRangeChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_encode.Encodings;
import ln.base_util.IteratorUtil;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the actual and the planning time levels: a month range, one journal per financial area,
 * a byte id from the time level model and a place in the time level folder tree.
 */
public abstract class TimeLevel extends DefaultIdentifiable implements TimeLevelElement,
                                                                   RQLTimeLevel,
                                                                   ChangeEventOwner,
                                                                   Chapter,
                                                                   ByteIndexedIdentifiable,
                                                                   ManagedNameIdentifiable,
                                                                   DefaultObjectGraphMember,
                                                                   Navigatable {

	/**
	 * Returned by getNamespace for every time level.
	 */
	public static final String NAMESPACE_TIMELEVEL = "namespaceTimeLevel";

	/**
	 * These fields are the raw slots behind the change manager: the rest of the class goes through
	 * readField and writeField, and only the _ln_ methods touch the fields directly.
	 */
	private PersistentMediaDocument descriptionMediaDocument;
	private FolderElementParentSupport<TimeLevelFolder, TimeLevelElement> parentSupport;
	private byte byteId;
	private MonthRange monthRange;
	private PersistentHashMap<FinancialArea, Journal> journals;

	// Own field indices, after the three fields of the superclass
	private static final int DESCRIPTION_MEDIA_DOCUMENT_FIELD = 0;
	private static final int PARENT_SUPPORT_FIELD = 1;
	private static final int BYTE_ID_FIELD = 2;
	private static final int MONTH_RANGE_FIELD = 3;
	private static final int JOURNALS_FIELD = 4;
	/**
	 * Must equal the superclass's field count, or the own slot indices would collide with the
	 * superclass slots.
	 */
	private static final int SUPER_FIELD_COUNT = 3;
	private static final int OWN_FIELD_COUNT = 5;

	/**
	 * A new level. Its journals are created on first access per financial area; a new planning
	 * level creates those of the existing areas at once, so its synchronisation reads them all.
	 */
	protected TimeLevel(boolean isStandard) {
		// init uses Transaction.current() and the current SummaRoot, so a transaction and a model
		// context must be active when a level is built.
		super();
		init();
	}

	protected TimeLevel(long objectID, NameData name) {
		super(objectID, name);
		init();
	}

	/**
	 * Unlike the log and instance constructors, this path runs init first and then overrides the
	 * description and month range from the element.
	 */
	protected TimeLevel(LNElement element) {
		super(element);
		init();
		Transaction transaction = Transaction.current();
		writeField(PersistentMediaDocument.fromXMLElement(element, "DescriptionMediaDocument", "description", getObjectID()),
				DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction);
		// Without the attribute the month range stays null; getLNXMLElement writes the attribute
		// only for a non-null range, so a null range survives a round trip.
		if (element.getAttribute("monthRange") != null) {
			writeField(LisaXMLUtil.getMonthRange(element, "monthRange"), MONTH_RANGE_FIELD, transaction);
		}
	}

	/**
	 * init is not called here or in the next constructor, so no new parent support, journal map or
	 * byte id is created.
	 */
	protected TimeLevel(LogConstructorElement element) {
		super(element);
	}

	protected TimeLevel(InstanceConstructorElement element) {
		super(element);
	}

	private void init() {
		Transaction transaction = Transaction.current();
		writeField(new FolderElementParentSupport<TimeLevelFolder, TimeLevelElement>(), PARENT_SUPPORT_FIELD, transaction);
		writeField(new PersistentHashMap<FinancialArea, Journal>(), JOURNALS_FIELD, transaction);
		// The id returned by register is kept as this level's byte id; doKill deregisters the
		// level again.
		writeField(SummaRoot.current().getTimeLevelModel().getIndexedIdentifiableManager().register(this), BYTE_ID_FIELD,
				transaction);
	}

	@NotNull
	public abstract UIText getType();

	public abstract boolean isArchived();

	public abstract boolean isClosed();

	public abstract boolean isActualTimeLevel();

	public abstract int getRowFormatID();

	@NotNull
	public abstract Symbol getSymbol();

	/** The range users may work in. */
	public abstract MonthRange getUsableMonthRange();

	public abstract void setMonthRange(MonthRange monthRange);

	public abstract SummaKeys.Constants.TimeLevelSyncStatus getSyncState();

	public MonthRange getMonthRange() {
		return (MonthRange) readField(MONTH_RANGE_FIELD, Transaction.current());
	}

	/**
	 * Stores the range as it is, the stored values kept in their months; the subclasses check and create the change
	 * event. A changed range is told to the time level model's listeners (old value the old range), the audit trails
	 * and the comments of the level, and the open clients' models of the level.
	 */
	protected void applyMonthRange(MonthRange range) {
		// The old range must be read before the write, because afterwards readField returns the
		// new one.
		MonthRange old = getMonthRange();
		writeField(range, MONTH_RANGE_FIELD, Transaction.current());
		// A null old range, as on the first set, skips both the value shift and the notifications
		// below.
		if (old != null && !old.getFirstMonth().equals(range.getFirstMonth())) {
			// the action shifts the values by the months from the old first month to the range now held
			LNValueStorage.current().accountValueChange(new TimeLevelMonthRangeChangeAction(this, old.getFirstMonth()));
		}
		// A change that keeps the first month still lands here: for example, the same first month
		// with a later last month shifts no values but fires every notification.
		if (old != null && !old.equals(range)) {
			IdentifiableDependencyManager.current().firePropertyChange(SummaRoot.current().getTimeLevelModel(),
					DefaultPropertyChangeEvent.createEditEvent(this, "propertyMonthRangeChanged", old, range));
			SummaRoot.current().getAuditTrailManager().timeLevelMonthRangeChange(this);
			CommentManager.timeLevelMonthRangeChanged(this);
			scheduleModelEditEvent();
		}
	}

	protected void setMonthRangeWithoutFiring(MonthRange range) {
		applyMonthRange(range);
	}

	@Override
	public byte getByteID() {
		// The stored Byte is unboxed, so the slot must have been filled, by init or from the
		// stored state.
		return (Byte) readField(BYTE_ID_FIELD, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private Map<FinancialArea, Journal> journals() {
		return (Map<FinancialArea, Journal>) readField(JOURNALS_FIELD, Transaction.current());
	}

	/**
	 * The journal of the given area, created when the area has none yet.
	 */
	@NotNull
	public Journal getJournal(@NotNull FinancialArea financialArea) {
		// journals() is read twice, once for the lookup and once for the put; both reads go
		// through the current transaction.
		Journal journal = journals().get(financialArea);
		if (journal == null) {
			// A missing entry creates the journal for this level and area; it is stored so that
			// later calls return the same instance.
			journal = new Journal(this, financialArea);
			journals().put(financialArea, journal);
		}
		return journal;
	}

	/** Creates the journal of the area where the area has none yet. */
	public void createMissingJournal(@NotNull FinancialArea financialArea) {
		getJournal(financialArea);
	}

	/** Creates a journal from its XML form and registers it under its financial area. */
	public Journal createJournal(LNElement element) {
		Journal journal = new Journal(element);
		// Map.put replaces any journal already registered for the same area; the replaced journal
		// is not killed here.
		journals().put(journal.getFinancialArea(), journal);
		return journal;
	}

	@NotNull
	public List<Journal> getJournalList() {
		// The list is a copy, so callers may change the map, as doKill does by killing journals,
		// while walking it.
		return new ArrayList<>(journals().values());
	}

	public void removeJournal(Journal journal) {
		// Removal is by area, so whichever journal is registered for that area is dropped, even if
		// it is not the given instance.
		journals().remove(journal.getFinancialArea());
	}

	@Override
	public TimeLevelFolder getParent() {
		return parentSupport().getParent();
	}

	@Override
	public void setParent(Folder parent) {
		parentSupport().setParent(parent, this);
	}

	@SuppressWarnings("unchecked")
	private FolderElementParentSupport<TimeLevelFolder, TimeLevelElement> parentSupport() {
		return (FolderElementParentSupport<TimeLevelFolder, TimeLevelElement>) readField(PARENT_SUPPORT_FIELD,
				Transaction.current());
	}

	@Override
	protected int getListIndex() {
		// The position comes from the parent support, that is, the level's place among its
		// folder's elements.
		return parentSupport().getListIndex(this);
	}

	/** The level's node with its state, as the holders of rates per level hand it on. */
	@Override
	public final TreeDataNode createIdentifiableView() {
		return createTimeLevelTreeDataNode();
	}

	/** The node of the level in the time level tree: the view with its state. */
	@Override
	public TimeLevelTreeDataNode createTreeDataNode() {
		return createTimeLevelTreeDataNode();
	}

	/** The view of the level with its state: actual or not, synchronized, closed and its months. */
	public TimeLevelTreeDataNode createTimeLevelTreeDataNode() {
		// The node carries the concrete class name, whether the level is actual, and the URI path
		// of the level.
		TimeLevelTreeDataNode node = new TimeLevelTreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				isActualTimeLevel(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		node.setRowFormatID(getRowFormatID());
		node.setSynchronized(getSyncState().isSynchronized());
		node.setClosed(isClosed());
		// The node gets the usable range from the subclass, not the stored range of getMonthRange.
		node.setTimeLevelMonthRange(getUsableMonthRange());
		return node;
	}

	@Override
	public Chapter[] getChapterChildren() {
		// A time level has no sub-chapters in the documentation tree.
		return no_children;
	}

	@Override
	public MediaDocument getMediaDocument() {
		return PersistentMediaDocument.toMediaDocument(
				(PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, Transaction.current()));
	}

	public void setDescriptionMediaDocument(MediaDocument document) {
		Transaction transaction = Transaction.current();
		// updateBy merges the new document into the stored one, and the result is written back, so
		// the change is recorded in the current transaction.
		writeField(PersistentMediaDocument.updateBy(
				(PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction), document, getObjectID()),
				DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction);
	}

	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		// Creating the navigation point also checks the permission to show time levels.
		return new ObjectIDNavigationPoint("timeLevelSection_", getNameData(), getObjectID())
				.checkPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS);
	}

	@NotNull
	public Permission createPermission(boolean isWriteAccess) {
		return SummaPermissions.createTimeLevelAccessPermission(getObjectID(), isWriteAccess);
	}

	@Override
	@NotNull
	public Set<Permission> getWriteAccessPermissions() {
		// Writing requires only the write-access permission of this level's own object ID.
		return Set.of(createPermission(true));
	}

	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> result = new HashMap<>();
		result.put("name", getNameData());
		result.put("mediaDocumentDescription", getMediaDocument());
		// The attribute values are copied into a new HashMap, so the panel data is a separate map
		// from the model's.
		result.put("attributeValueMap", new HashMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)));
		result.put("oid", getObjectID());
		return result;
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.TIMELEVEL;
	}

	@Override
	@NotNull
	public Data getAttributableTypeDescription() {
		// The type text is handed out as Data by a plain cast.
		return (Data) getType();
	}

	@Override
	public String getNamespace() {
		return NAMESPACE_TIMELEVEL;
	}

	@Override
	public long getWorkspaceOID() {
		// Every time level reports the object ID of the time level model, so all levels share one
		// workspace.
		return SummaRoot.current().getTimeLevelModel().getObjectID();
	}

	/** A level that still holds bookings is killed only anyway (TimeLevelServlet.deleteTimeLevelAnyway). */
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
		// With no bookings, nothing is added and the reasons list stays as it was.
		int bookings = getBookingCount();
		if (bookings > 0) {
			reasons.add(new ParagraphBlock(new TextContent(UIText.textDE("Die Datenebene '%1' enthält noch %2 Buchungen.")
					.param("%1", getNameData()).param("%2", bookings).build())));
		}
	}

	/** The business events of all its journals, counted as the database analyser counts them. */
	private int getBookingCount() {
		int count = 0;
		for (Journal journal : getJournalList()) {
			// Counting walks each journal's business events, so the cost grows with the number of
			// events across all journals.
			count += IteratorUtil.getIterationCount(journal.getBusinessEvents());
		}
		return count;
	}

	/** The name as a value for messages. */
	public NameData getNameValue() {
		return getNameData();
	}

	@Override
	public String getNotKillableErrorCode() {
		int bookings = getBookingCount();
		// With bookings, the count is appended to the error code in its XML encoding; for example,
		// 3 bookings give TIME_LEVEL_HAS_BOOKINGS followed by the encoded 3, and 0 gives
		// CANNOT_KILL.
		return bookings > 0 ? SummaKeys.ErrorCodes.TIME_LEVEL_HAS_BOOKINGS + Encodings.encodeToXML(Int32.valueOf(bookings))
				: SummaKeys.ErrorCodes.CANNOT_KILL;
	}

	public LNElement getLNXMLElement(String name) {
		// The superclass builds the base element; the month range and description are added so the
		// XML constructor can read them back.
		LNElement result = getLNXMLElement(name, false);
		MonthRange range = getMonthRange();
		if (range != null) {
			result.setAttribute("monthRange", LisaXMLUtil.toString(range));
		}
		PersistentMediaDocument.fillXMLElement(result,
				(PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, Transaction.current()),
				"DescriptionMediaDocument");
		return result;
	}

	/**
	 * Kills the journals (whose entries count off no values while the level is killed), deletes the level's values and
	 * the description, then the level; the byte id is given back last.
	 */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
		Transaction transaction = Transaction.current();
		// Journals are killed from a copied list, so changes to the map during a kill do not
		// disturb the loop.
		for (Journal journal : getJournalList()) {
			journal.kill();
		}
		LNValueStorage.current().clear(this);
		// The description is deleted and the result of delete is written back into the slot in the
		// same transaction.
		writeField(PersistentMediaDocument.delete((PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction)),
				DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction);
		// The change event is created while the level still exists, before super.doKill runs.
		ChangeEventService.get().create(this, 1008);
		super.doKill(optionalHints);
		SummaRoot.current().getTimeLevelModel().getIndexedIdentifiableManager().deregister(this);
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indices 0 to 2 belong to the superclass and 3 to 7 to this class; for example, absolute
		// index 7 minus 3 gives JOURNALS_FIELD.
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_getFieldValue(index);
		}
		switch (index - SUPER_FIELD_COUNT) {
			case DESCRIPTION_MEDIA_DOCUMENT_FIELD:
				return descriptionMediaDocument;
			case PARENT_SUPPORT_FIELD:
				return parentSupport;
			case BYTE_ID_FIELD:
				return byteId;
			case MONTH_RANGE_FIELD:
				return monthRange;
			case JOURNALS_FIELD:
				return journals;
			default:
				// Any index of 8 or more is rejected.
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		if (index < SUPER_FIELD_COUNT) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - SUPER_FIELD_COUNT) {
			case DESCRIPTION_MEDIA_DOCUMENT_FIELD:
				descriptionMediaDocument = (PersistentMediaDocument) value;
				return;
			case PARENT_SUPPORT_FIELD:
				parentSupport = (FolderElementParentSupport<TimeLevelFolder, TimeLevelElement>) value;
				return;
			case BYTE_ID_FIELD:
				// The slot holds a Byte object, unboxed into the primitive field.
				byteId = (Byte) value;
				return;
			case MONTH_RANGE_FIELD:
				monthRange = (MonthRange) value;
				return;
			case JOURNALS_FIELD:
				journals = (PersistentHashMap<FinancialArea, Journal>) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Three superclass slots plus five own slots make eight in total.
		return SUPER_FIELD_COUNT + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_getFieldName(index);
		}
		switch (index - SUPER_FIELD_COUNT) {
			case DESCRIPTION_MEDIA_DOCUMENT_FIELD:
				return "descriptionMediaDocument";
			case PARENT_SUPPORT_FIELD:
				return "parentSupport";
			case BYTE_ID_FIELD:
				return "id";
			case MONTH_RANGE_FIELD:
				return "monthRange";
			case JOURNALS_FIELD:
				return "journals";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < SUPER_FIELD_COUNT) {
			return super._ln_isSwappedField(index);
		}
		// None of the own slots is swapped; any index past the eight slots throws.
		if (index < SUPER_FIELD_COUNT + OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int fieldIndex, Transaction transaction) {
		// The own field index is shifted by SUPER_FIELD_COUNT to the absolute slot that the change
		// manager and the _ln_ methods use.
		return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + SUPER_FIELD_COUNT, transaction);
	}

	private void writeField(Object value, int fieldIndex, Transaction transaction) {
		// Writes go through the change manager of the given transaction.
		_ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + SUPER_FIELD_COUNT, value, transaction);
	}
}
