package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.ElementFormattable;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.tree.multidimension.MasterSlaveConnector;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.SummaNavigationPointFactory;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.automaticbooking.CounterBooking;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBE;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBEHandler;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBE;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.JournalFolderHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.wizard.BusinessEventWizardConfig;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.DateInterval;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all {@link TimeLevel}-based entities, which can save
 * financial data as information and has the main intension to act as container
 * for {@link BookingEntry}s.
 */
public abstract class BusinessEvent extends DefaultIdentifiable implements SlaveCapable, JournalElement, PersistentListenerSubject, ElementFormattable, PanelDataProvider,
		DefaultObjectGraphMember {

	private MasterCapable master;

	public boolean shouldBeExported() {
		return true;
	}

	public void checkLicense(License license) {
		// nothing to do
	};

	public void deleteOnUserActionRequest() {
		cancelOrThrowRuntimeException();
	}

	/**
	 * Returns if this business event can be added to the given
	 * {@link Journal}.<br>
	 * The default implementation returns <code>true</code> in any case, it
	 * must be overridden for a special check.
	 * 
	 * @param journal
	 *            the journal
	 * @return <code>true</code> if adding to the given journal is allowed,
	 *         <code>false</code> otherwise
	 */
	public boolean isAddToJournalAllowed(Journal journal) {
		return true;
	}

	/**
	 * Returns if the business event is capable for historical rates
	 */
	public boolean isHistoricalRateCapableBusinessEvent() {
		return false;
	}

	/**
	 * Decides in which kind of time level an event subclass may be created. Each subclass names
	 * one of these constants through getPermittedTimeLevelType().
	 */
	public enum PermittedTimeLevelType {
		ONLY_ACTUAL {
			@Override
			public boolean isPermitted(TimeLevel level) {
				return level instanceof ActualTimeLevel;
			}
		}, ONLY_PANNING {
			@Override
			public boolean isPermitted(TimeLevel level) {
				return level instanceof PlanningTimeLevel;
			}
		}, ACTUAL_AND_PLANNING {
			@Override
			public boolean isPermitted(TimeLevel level) {
				return true;
			}
		};

		public abstract boolean isPermitted(TimeLevel level);

	}

	public static class BusinessEventRemoveEvent extends IdentifiableRemoveEvent {

		/**
		 * Index -1 is passed because the event carries no position. checkIsObsolete always returns
		 * false, so the event is never treated as obsolete.
		 */
		BusinessEventRemoveEvent(NotificationKey key, Identifiable element, Identifiable parent) {
			super(key, element, parent, -1);
		}

		public boolean checkIsObsolete(AbstractModelRoot root) {
			return false;
		}
	}

	private BusinessEventWizardConfig wizardConfig;

	/** Reference to the {@link Journal}, which contains the business event. */
	private Journal journal;

	/**
	 * <code>true</code>: die Buchung wurde mit einer BusinessEventData
	 * gespeichert und ist in Bearbeitung.
	 */
	private boolean stored;

	/**
	 * eine Buchungsnummer wird mit einem Geschäftsereignis verknüpft wenn der
	 * Zeitebene nicht geplant ist. Nach dem Verbuchen eines Geschäftsereignisses
	 * wird dieser solange nicht bearbeitbar gemacht und nur noch über einen
	 * Storno-Vorgang rückgängig gemacht.
	 */
	private int businessEventNumber;

	/**
	 * The number and stored flag get their defaults first. The journal must be set before
	 * checkPermittedTimeLevel, because that check reads the time level through getJournal().
	 */
	protected BusinessEvent(@NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea) {
		super();

		Transaction txn = Transaction.current();
		setSlotValue(Boolean.FALSE, storedIndex, txn);
		setSlotValue(Integer.valueOf(0), businessEventNumberIndex, txn);

		setSlotValue(timeLevel.getJournal(financialArea), journalIndex, txn);

		checkPermittedTimeLevel();
	}

	/**
	 * The XML constructor sets the same defaults first, and restoreFromXML then overwrites the
	 * number and the journal. Stored stays false here, and the permitted time level is not checked
	 * on this path.
	 */
	protected BusinessEvent(LNElement xmlElement) {
		super(xmlElement);

		Transaction txn = Transaction.current();
		setSlotValue(Boolean.FALSE, storedIndex, txn);
		setSlotValue(Integer.valueOf(0), businessEventNumberIndex, txn);

		restoreFromXML(xmlElement);
	}

	/**
	 * An event that cannot be found for navigation is reported as an invalid navigation point
	 * under its name.
	 */
	@Override
	public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
		try {
			return SummaNavigationPointFactory.createJournalNavigationPoint(this);
		} catch (IdentifiableNotFoundException e) {
			throw NavigationException.invalid(getNameData());
		}
	}

	@Override
	@Nullable
	public JournalFolder getParent() {
		Transaction txn = Transaction.current();
		// Returns null when the journal has no folder handler or no root folder. Otherwise the
		// folder containing this event is found by searching from the root.
		JournalFolderHandler journalFolderHandler = ((Journal) getSlotValue(journalIndex, txn)).getJournalFolderHandler();
		return	(journalFolderHandler == null || journalFolderHandler.getRootFolder() == null ?	null :
				journalFolderHandler.getRootFolder().getParentOf(BusinessEvent.this));
	}

	/**
	 * Returns the journal, which contains the business event at the moment.
	 * 
	 * @return the journal
	 */
	@Override
	public final Journal getJournal() {
		Transaction txn = Transaction.current();
		return (Journal) getSlotValue(journalIndex, txn);
	}

	/**
	 * Returns <code>true</code> if the businessEvent was created by a
	 * BusinessEventData and is now in planned.
	 */
	public final boolean isStored() {
		Transaction txn = Transaction.current();
		return (Boolean) getSlotValue(storedIndex, txn);
	}

	/**
	 * Return true if the BusinessEvent can be closed.
	 */
	abstract protected boolean isClosable();
	
	@Override
	public String toString() {
		return getNameAsString() + " [" + this.getClass().getName() + "]";
	}

	/**
	 * Returns true if this business event has been given a business event number.
	 */
	public boolean isClosed() {
		Transaction txn = Transaction.current();
		// A number of 0 means open. The constructors start at 0, and close() only ever stores a
		// positive value.
		return ((Integer) getSlotValue(businessEventNumberIndex, txn)).intValue() > 0;
	}

	@Override
	public ColumnValue[] getColumns() {

		// A failed navigation point leaves the URL column null instead of failing the whole row.
		String internalURL;
		try {
			internalURL = createNavigationPoint().getInternalURL().toString();
		} catch (NavigationException e) {
			internalURL = null;
		}

		return new ColumnValue[] {
			new ColumnValue((byte) 1, (Data) UIText.DE("Name"), getNameData(), getSymbol(), internalURL),
		};
	}

	/**
	 * Gets the business event number; it is greater than 0 once the business event is closed.
	 */
	public final int getBusinessEventNumber() {
		Transaction txn = Transaction.current();
		return ((Integer) getSlotValue(businessEventNumberIndex, txn)).intValue();
	}

	/**
	 * Returns the time level, which this business event is related to.<br>
	 * The time level is given by the journal, in which this business event
	 * is contained.<br>
	 * <b>Important</b>The journal must be known, when this method is called.
	 * 
	 * @return the time level
	 */
	public TimeLevel getTimeLevel() {
		Transaction txn = Transaction.current();
		return ((Journal) getSlotValue(journalIndex, txn)).getTimeLevel();
	}

	/**
	 * Returns the financial area, which this business event is related to.<br>
	 * The financial area is given by the journal, in which this business
	 * event is contained.<br>
	 * <b>Important</b>The journal must be known, when this method is
	 * called.
	 * 
	 * @return the financial area
	 */
	@NotNull
	public final FinancialArea getFinancialArea() {
		Transaction txn = Transaction.current();
		return ((Journal) getSlotValue(journalIndex, txn)).getFinancialArea();
	}

	/**
	 * Closes the Business Event.
	 */
	public void close() {
		// Closing requires a stored event that is closable and belongs to an actual-data time
		// level. Calling it again on a closed event returns without taking a new number.
		Transaction txn = Transaction.current();
		if (!isStored())
			throw new IllegalArgumentException("BE has to be stored to be closed! " + getNameAsString() + ", " + this.getClass().getName());

		if (isClosable() && getTimeLevel() instanceof ActualTimeLevel) {
			if (isClosed()) {
				return;
			} else {
				// Verbuchte Geschäftsereignisse werden gezählt:
				setSlotValue(Integer.valueOf(getJournal().nextBusinessEventNumber()), businessEventNumberIndex, txn);
				if (((Integer) getSlotValue(businessEventNumberIndex, txn)).intValue() <= 0)
					throw new IllegalStateException("BE Number: "
							+ ((Integer) getSlotValue(businessEventNumberIndex, txn)).intValue() + ", Journal: "
							+ getJournal());
				scheduleModelEditEvent();
			}
		} else {
			throw new IllegalArgumentException("businessevent '" + getNameAsString() + "' can not be closed!");
		}
	}

	@Override
	public boolean setName(NameData newName, boolean informListeners) {

		// Returns false without any further check or edit event when super.setName left the name
		// unchanged.
		NameData oldName = getNameData();
		boolean result = super.setName(newName, informListeners);

		// Nur ModelEdit abrufen, wenn der Name auch geändert wurde
		if (Util.equals(oldName, getNameData())) {
			return false;
		}

		// Wenn das Model nicht initialisiert wurde,
		// braucht man nicht weiter zu machen:
		if (!ModelRoot.isModelInitialized()) {
			return result;
		}

		// Once the model is initialized, a closed event refuses renaming with the same message
		// used for deletion.
		if (isClosed()) {
			throw new IllegalUserActionException(UIText.textDE(
					"Die Buchung '%1' ist endgültig abgeschlossen und kann nicht mehr geändert oder gelöscht werden!")
					.param("%1", getNameData()).build());
		}

		// Nun ModelEdit abrufen:
		scheduleModelEditEvent();
		return result;
	}

	public boolean match(@NotNull SearchContext context) {
		if (context.found(getNameAsString())) {
			return true;
		} else {
			return context.isSearchDescription() && context.found(getDescription());
		}
	}

	@Override
	@NotNull
	public NameData getFormattedName() {
		// Konstruiere:  xyz   [Istdaten|globaler Buchungskreis]
		return (NameData) UIName.nameGlobal("%1 [%2|%3]").param("%1", getModelLocaleName())
				.param("%2", getTimeLevel().getModelLocaleName())
				.param("%3", getFinancialArea().getModelLocaleName()).build();
	}

	public final void store(BusinessEventDataContainer dataContainer) {
		store(dataContainer, null);
	}
	
	public final void store(BusinessEventDataContainer dataContainer, @Nullable EntryUpdateHandler handler) {
		// Closed events cannot be stored again. An edit event follows every successful store.
		if (isClosed()) {
			throw new IllegalStateException("Businessvent '" + getNameAsString() + "' is closed and can't be edited anymore!.");
		}
		AccountValueStoringEngine.storeBusinessEvent(this, dataContainer, handler);
		scheduleModelEditEvent();
	}

	/**
	 * Call this method only if you are sure that no exception will be thrown!!
	 */
	public final void cancelOrThrowRuntimeException() {
		// The steps run in order: stored check, kill-rejecting reasons, permission check, deletion
		// of booking entries, then deregistration from the master. Any of the first three throws
		// before anything is deleted.
		if (!isStored())
			throw new IllegalStateException("snh: the business event [" + this.getObjectID() + "] must be stored before canceling it !!!");

		// dokument fuer entsprechende exception erzeugen
		getKillRejectingReasons().ifPresent(errorMessages -> {
			MediaDocument mediaDocument = MediaDocument.createMediaDocument(errorMessages);

			// exception entsprechend mit den erhaltenen dokument-objekt instanzieren
			throw new IllegalUserActionException((Data) mediaDocument.getTextBlock(), getNotKillableErrorCode(), mediaDocument);
		});

		checkCancelPermission();

		deleteBookingEntries();

		MasterCapable master = getMaster();
		if (master != null) {
			SummaRoot.current().getMasterSlaveFacade().deregister(master, this);
		}
	}

	public final void update(BusinessEventDataContainer dataContainer) {
		update(dataContainer, null);
	}
	
	public final void update(@Nullable BusinessEventDataContainer dataContainer, @Nullable BookingEntryFilter filter) {
		update(dataContainer, filter,  EntryUpdateValidatorProperties.getAllValidator());
	}
	
	public final void update(@Nullable BusinessEventDataContainer dataContainer, @Nullable BookingEntryFilter filter,
			@Nullable EntryUpdateValidatorProperties updateProperties) {
		// Only stored events can be updated. The two shorter overloads pass a null filter, and all
		// validators are used by default.
		if (!isStored())
			throw new IllegalArgumentException("must be stored before you can update the businessEvent");
		AccountValueStoringEngine.updateSingleBusinessEvent(this, dataContainer, filter, updateProperties);
	}

	/**
	 * Also informs the master about the inserted element.
	 */
	@Override
	public void scheduleModelInsertEvent(Identifiable element, int index) {
		Transaction txn = Transaction.current();
		super.scheduleModelInsertEvent(element, index);

		MasterCapable master = (MasterCapable) getSlotValue(masterIndex, txn);
		if (master != null) {
			master.scheduleModelEditEvent();
		}
	}

	/**
	 * Also informs the master about the removed element.
	 */
	@Override
	public void scheduleModelRemoveEvent(Identifiable element, int index) {
		Transaction txn = Transaction.current();
		super.scheduleModelRemoveEvent(element, index);

		MasterCapable master = (MasterCapable) getSlotValue(masterIndex, txn);
		if (master != null) {
			master.scheduleModelEditEvent();
		}
	}

	@Override
	@NotNull
	public List<? extends SearchElement> getChildren() {
		return Collections.emptyList();
	}

	@NotNull
	public List<NameData> getPathToParent() {
		JournalFolder parent = getParent();
		List<NameData> result = new ArrayList<>();
		// Each parent is inserted at the front, so the list runs from the root folder down to the
		// direct parent. Root folder A with child B gives [A, B]. An event outside any folder
		// gives an empty list.
		while (parent != null) {
			result.add(0, parent.getNameData());
			parent = parent.getParent();
		}
		return result;
	}

	@Override
	@NotNull
	public Set<Permission> getWriteAccessPermissions() {
		return Collections.emptySet();
	}

	/**
	 * Calculates the minimal date interval, that covers all postings.
	 * 
	 * @return period of day
	 */
	public final DateInterval calculateBookedDayRange() {
		// Returns DateInterval.NIL when there are no entries. Otherwise each entry's day is joined
		// in, for example days 3 and 10 give the range 3..10.
		Iterator<BookingEntry> entries = EntryManager.getEntries(this);
		DateInterval dayRange = DateInterval.NIL;
		while (entries.hasNext()) {
			BookingEntry entry = entries.next();
			if (dayRange.isNIL()) {
				dayRange = DateInterval.valueOf(entry.getDay());
			} else {
				dayRange = (DateInterval) dayRange.join(DateInterval.valueOf(entry.getDay()));
			}
		}
		return dayRange;
	}

	/**
	 * Checks, wether or not this Businessevent contains a booking entry
	 * according to the given parameter.<br>
	 * A non-empty name must be contained in the name of this business event.
	 * The given {@link ValuationLevel}s are filters, such that a booking entry
	 * will be found only if it is in one of the given valuation levels. In case
	 * of a not-null {@link Long} value only such booking entries, which have the
	 * same value, will be accepted, too.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value or <code>null</code>
	 * @param valuationLevels
	 *            the valuation levels of booking entries
	 * @return <code>true</code>, if at least one matching booking entry is available,
	 *         <code>false</code> otherwise
	 */
	public final boolean containsProperties(String name, Long value, @NotNull List<ValuationLevel> valuationLevels) {
		// An empty name means the name filter is skipped. With no valuation levels and a null
		// value, the method returns true without looking at any entries, even when there are none.
		if (!StringUtil.isEmpty(name) && !nameContains(name)) {
			return false;
		} else if (valuationLevels.isEmpty() && value == null) {
			return true;
		}
		Iterator<BookingEntry> entries = EntryManager.getEntries(this);
		while (entries.hasNext()) {
			BookingEntry entry = entries.next();
			// An empty level list accepts every level, and a null value accepts every amount. Both
			// conditions must hold for the same entry.
			if ((valuationLevels.isEmpty() || valuationLevels.contains(entry.getValuationLevel()))
					&& (value == null || value.longValue() == entry.getValue())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int contentFormat) {
		BusinessEventTreeDataNode result = new BusinessEventTreeDataNode(getObjectID(), getNameData(), this.getClass().getName(), getTaskableComponentConfiguration(), isClosable(),
				IdentifiableUtil.getURIPath(this));

		// State der Buchungen setzen (OK, Expired, ConfigError)
		if (this instanceof ValueDependentBE) {
			result.setState(SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler()
					.getState((ValueDependentBE) this));
		}
		result.setClosed(isClosed());

		// A closed event always shows the lock, even when its state is Expired or
		// Configuration_Error. The warning and error overlays appear only on open events.
		Symbol nodeSymbol = symbol;
		if (isClosed()) {
			nodeSymbol = Symbol.createCascadingSymbol(nodeSymbol, Symbol.SMALL_LOCK_16);
		} else if (result.getState().getType() == BusinessEventState.Type.Expired) {
			nodeSymbol = Symbol.createMultiSymbol(nodeSymbol, Symbol.WARNING_16);
		} else if (result.getState().getType() == BusinessEventState.Type.Configuration_Error) {
			nodeSymbol = Symbol.createMultiSymbol(nodeSymbol, Symbol.ERROR_16);
		}

		result.setSymbol(nodeSymbol);
		result.setRowFormatID(contentFormat);
		return result;
	}

	@Override
	public final IdentifiableView createIdentifiableView() {
		return createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLUE);
	}

	@Override
	public final NotificationKey getNotificationKey() {
		// The key depends only on the financial area and the time level, so all events of one
		// journal share a notification key.
		return new JournalKey(getFinancialArea().getObjectID(), getTimeLevel().getObjectID());
	}

	/**
	 * Both the time level and the profit centers must grant access, and either refusal denies read
	 * permission.
	 */
	public boolean hasUserReadPermission(PermissionStore permissionStore) {
		if (!BusinessEventPermissionUtil.grantsTimeLevel(getTimeLevel(), permissionStore, false)) {
			return false;
		}

		if (!BusinessEventPermissionUtil.grantsProfitCenter(this, getFinancialArea(), permissionStore, false)) {
			return false;
		}

		return true;
	}



	@Override
	@NotNull
	public NameData getWorkspaceName() {
		return (NameData) UIName.DE("Belege");
	}

	/**
	 * Generate a Datacontainer for this businessevent. 
	 */
	public abstract BusinessEventDataContainer generateDataContainer();
	
	/**
	 * Returns the description of this business event.
	 */
	public abstract String getDescription();

	/**
	 * The values of the event's detail panel: those of its data container, the container itself,
	 * the object ID, the number of a closed event and a taskable event's description. The panel stores its changes through the business event servlet.
	 */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		BusinessEventDataContainer container = generateDataContainer();
		Map<String, Object> panelData = container.getPanelDataMap();
		panelData.put("container", container);
		panelData.put("oid", getObjectID());
		panelData.put(SummaKeys.DPSectionParams.BusinessEventDPSection.BUSINESSEVENT_NUMBER, isClosed() ? getBusinessEventNumber() : null);
		if (this instanceof TaskableBusinessEvent) {
			panelData.put("descriptionMediaDocument", ((TaskableBusinessEvent) this).getMediaDocument());
		}
		return panelData;
	}

	/**
	 * Creates and returns a standalone copy of this business event, related to
	 * the given journal.
	 * 
	 * @return the new instance
	 */
	public abstract BusinessEvent newInstance(Journal targetJournal);

	public abstract BusinessEventDataContainer createCopyFor(Journal targetJournal);

	/**
	 * Creates a data container for this business event, fitted to the given
	 * {@link MonthRange}.
	 * 
	 * @param monthRange
	 * @return the new data container, which corresponds to this business event and
	 *         the given {@link MonthRange} <code>monthRange</code>
	 */
	protected abstract BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange monthRange);

	/** Business Event Type like 'Incoming Invoice', 'Cash transaction', ... . */
	@NotNull
	public abstract UIText getBusinessEventType();

	protected abstract void updateBookingHandler(BusinessEventDataContainer dataContainer, EntryUpdateHandler handler);
	
	protected void updateBookingHandler(BusinessEventDataContainer dataContainer, EntryUpdateHandler handler, BookingEntryFilter filter) {
		throw new UnsupportedOperationException("Please implement in Class: "+this.getClass().getName() + ", Filter is: " + filter);
	};

	/**
	 * Tests whether the name of this business event name contains the given
	 * token or not.
	 * 
	 * @param token
	 *            a valid string
	 * @return <code>true</code>, if this name contains the token,
	 *         <code>false</code> otherwise.
	 */
	private boolean nameContains(String token) {
		return this.getNameAsString().contains(token);
	}

	/**
	 * Copies the data of this object related to the given <code>timeLevel</code>
	 * to the given <code>dataContainer</code>. This method must be called by all subclasses to get an intact copy of a data container.
	 * 
	 * @param dataContainer
	 *            the BusinessEventDataContainer to that the data will be
	 *            copied
	 * @param timeLevel
	 *            the {@link TimeLevel} regarding which the copied data will be
	 *            shown/filtered
	 */
	protected final void fillDataContainer(BusinessEventDataContainer dataContainer, TimeLevel timeLevel, FinancialArea financialArea) {
		dataContainer.setBasicData(timeLevel.createIdentifiableView(), financialArea.createTreeDataNode(), getNameData().getGlobalName());
	}

	/**
	 * Returns the master of this business event or <code>null</code>.
	 */
	@Override
	public MasterCapable getMaster() {
		Transaction txn = Transaction.current();
		return (MasterCapable) getSlotValue(masterIndex, txn);
	}

	public void setMaster(MasterCapable master) {
		Transaction txn = Transaction.current();
		setSlotValue(master, masterIndex, txn);
	}

	/**
	 * Returns the taskable configuration with the number of tasks, or a
	 * non-taskable configuration if this element is not taskable.
	 */
	protected TaskableComponentConfiguration getTaskableComponentConfiguration() {
		TaskableComponentConfiguration result;
		// Taskable events report their number of task nodes. All others get a non-taskable
		// configuration.
		if (this instanceof Taskable) {
			result = TaskableComponentConfiguration.create(((Taskable) this).getTaskNodes().size());
		} else {
			result = TaskableComponentConfiguration.createNonTaskable();
		}
		return result;
	}

	protected MediaDocument convertMissingPropertiesList(List<? extends UIUnicodeData<?, ?>> missingProperties) {

		MediaDocument document = new MediaDocument();

		UIText txt = null;
		// When the name is empty, the text identifies the event by OID, financial area and time
		// level instead.
		if (DisplayDataFormatContextManager.length(getNameData()) > 0) {
			txt = (UIText) UIText.textDE("Bitte geben Sie folgende Informationen für die Buchung '%1' mit der OID '%2' an:").param("%1", getNameData())
					.param("%2", getObjectID()).build();
		} else {
			txt = (UIText) UIText
					.textDE("Bitte geben Sie folgende Informationen für die Buchung mit der OID '%1' im Buchungskreis '%2' in der Datenebene '%3' an:").param("%1", getObjectID())
					.param("%2", getFinancialArea().getNameData()).param("%3", getTimeLevel().getNameData()).build();
		}

		document.addBlock(new ParagraphBlock(new TextContent(txt)));
		ListBlock listBlock = new ListBlock(false);
		for (UIUnicodeData property : missingProperties) {
			ListBulletBlock bullet = new ListBulletBlock();
			bullet.addBlock(new ParagraphBlock(new TextContent(property)));

			listBlock.addBullet(bullet);
		}
		document.addBlock(listBlock);

		return document;
	}

	/**
	 * Adds the reasons why this business event is not killable to the given list.<br>
	 * Derived classes must override and add their own checks before calling the
	 * super-implementation.
	 */
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> target) {
		// Subclasses add their reasons before calling this. Slave reasons are appended only when
		// neither a subclass nor the closed check produced one, so they never pile up on top of
		// other reasons.
		if (isClosed()) {
			target.add(new ParagraphBlock(new TextContent(UIText.textDE(
					"Die Buchung '%1' ist endgültig abgeschlossen und kann nicht mehr geändert oder gelöscht werden!")
					.param("%1", getNameData()).build())));
		}
		if (target.isEmpty()) {
			getSlaveKillRejectingReasons().ifPresent(target::addAll);
		}
	}

	public final void setStored(boolean value) {
		Transaction txn = Transaction.current();
		setSlotValue(Boolean.valueOf(value), storedIndex, txn);
		// an event taken out of its journal books nothing: a vetoer is asked again
		if (!value && this instanceof KillingVetoer) {
			((KillingVetoer) this).fireVetoerModified();
		}
	}

	/**
	 * Return the Wizardconfig for this BusinessEvent, null if not available.
	 * 
	 * @return BusinessEventWizardConfig or null
	 */
	public BusinessEventWizardConfig getWizardConfig() {
		Transaction txn = Transaction.current();
		return (BusinessEventWizardConfig) getSlotValue(wizardConfigIndex, txn);
	}

	/**
	 * Sets the wizardconfig
	 * 
	 * @param value
	 */
	public void setWizardConfig(BusinessEventWizardConfig value) {
		Transaction txn = Transaction.current();
		setSlotValue(value, wizardConfigIndex, txn);
	}

	protected void completeMasterInitialization(MasterCapable master) {

	}

	protected void checkCancelPermission() {
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES)) {
			throw new IllegalUserActionException(UIText
					.textDE("Die Buchung '%1' kann nicht gelöscht werden, da der Benutzer nicht über die entsprechende Berechtigung verfügt!")
					.param("%1", (Data) getName_2()).build());
		}
	}

	/**
	 * Deletes the booking entries which belong to this business event.
	 */
	private void deleteBookingEntries() {
		AccountValueStoringEngine.cancelBusinessEvent(this);
		scheduleModelEditEvent();
	}

	public BusinessEventDataContainer invertViewValuesChanged(Set<Account> accountsToInvert) {
		return BusinessEventDataContainer.NO_CHANGES;
	}

	public BusinessEventDataContainer generateUpdateContainer(LNElement changeProperties) {
		return null;
	}

	public abstract BusinessEventDataContainer decimalDigitsChanged(Set<Account>[] filteredValueAccountSet, int[] oldDigitsPerCurrency, int[] newDigitsPerCurrency);

	public abstract BusinessEventDataContainer replaceAccounts(Set<Account> selectedElements, Account replaceWith);


	public abstract BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> selectedElements, ProfitCenter replaceWith);

	public abstract void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper handler);

	public abstract BusinessEventDataContainer transactionCategoryChange(Set<Account>[] previousAccountsPerCurrency, TransactionCategory[] oldTxCategoryPerCurrency,
			TransactionCategory mainCategory);

	public abstract BusinessEventDataContainer replaceValuationLevelDelta(Set<ValuationLevelDelta> selectedElements, ValuationLevelDelta replaceWith);

	public abstract PermittedTimeLevelType getPermittedTimeLevelType();

	/**
	 * The check reads the journal's time level, so the journal slot must already be set.
	 */
	protected void checkPermittedTimeLevel() {
		if (!getPermittedTimeLevelType().isPermitted(getJournal().getTimeLevel())) {
			throw new IllegalUserActionException(UIText
					.textDE("Die Buchung '%1' darf nicht im Journal '(%2|%3)' erzeugt werden!").param("%1",
							getNameData()).param("%2", getTimeLevel().getNameData()).param("%3",
							getFinancialArea().getNameData()).build());
		}
	}

	/**
	 * A null container or a NIL name leaves the name unchanged. With a filter, the three-argument
	 * updateBookingHandler is called, which throws UnsupportedOperationException unless the
	 * subclass overrides it.
	 */
	final void applyUpdate(BusinessEventDataContainer dataContainer, EntryUpdateHandler handler, @Nullable BookingEntryFilter filter) {
		if (dataContainer != null && !dataContainer.getName().isNIL()) {
			setName((NameData) dataContainer.getName());
		}
		if (filter == null) {
			updateBookingHandler(dataContainer, handler);
		} else {
			updateBookingHandler(dataContainer, handler, filter);
		}
		
		// Erneuere die Cancellation Child Buchungen
		if (this instanceof CancellationBE) {
			CancellationBEHandler.update((CancellationBE) this);
		}

		if (this instanceof ValueDependentBE) {
			SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler()
					.valueListenerChanged((ValueDependentBE) this);
		}

		if (this instanceof PersistentListener) {
			((PersistentListener) this).fireListenerModified();
		}
		
		if (this instanceof KillingVetoer) {
			((KillingVetoer) this).fireVetoerModified();
		}
	}

	private boolean hasWritableProfitCenters() {
		return IteratorUtil.buildStream(EntryManager.getEntries(this, CounterBooking.getExcludeAllCounterBookingEntriesFilter()))
				.map(BookingEntry::getProfitCenter)
				.distinct()
				.allMatch(Identifiable::objectAllowsWriteAccess);
	}

	public final LNElement getXMLElement() {
		Transaction txn = Transaction.current();
		LNElement result = super.getLNXMLElement(null, false);
		result.setAttribute("javaClassName", this.getClass().getName());

		// In a development environment, an event marked for reopening is written with number 0.
		// Since isClosed() means number > 0, it reads back as open after a restore.
		int str2Save = ((Integer) getSlotValue(businessEventNumberIndex, txn)).intValue();
		if (DevelopmentServiceUtil.isDevelopmentEnvironment()
				&& SummaRoot.current().getDeveloperSettings().isMarkedToBeOpenedBusinessEvent(this)) {
			str2Save = 0;
		}
		result.setAttribute("businessEventNumber", XMLUtil.toString(str2Save));

		result.setAttribute("journalOID",
				XMLUtil.toString(((Journal) getSlotValue(journalIndex, txn)).getObjectID()));

		if ((BusinessEventWizardConfig) getSlotValue(wizardConfigIndex, txn) != null) {
			result.setAttribute(
					"wizardClassName",
					XMLUtil.toString(((BusinessEventWizardConfig) getSlotValue(wizardConfigIndex, txn)).getClass()
							.getName()));
			result.addChild(((BusinessEventWizardConfig) getSlotValue(wizardConfigIndex, txn))
					.getXMLElement("wizardConfig"));
		}

		if ((MasterCapable) getSlotValue(masterIndex, txn) != null) {
			result.setAttribute("masterOID", XMLUtil.toString(((MasterCapable) getSlotValue(masterIndex, txn))
					.getObjectID()));
		}

		fillXMLElement(result);
		return result;
	}

	protected abstract void fillXMLElement(LNElement result);

	private final void restoreFromXML(LNElement lnElement) {
		Transaction txn = Transaction.current();
		setSlotValue(Integer.valueOf(XMLUtil.getInteger(lnElement, "businessEventNumber")), businessEventNumberIndex,
				txn);
		setSlotValue((Journal) XMLRestoreContext.getIdentifiableThrowRuntimeException(lnElement, "journalOID"),
				journalIndex, txn);

		String wizardClassName = XMLUtil.getString(lnElement, "wizardClassName");
		LNElement wizardConfigElement = lnElement.getChild("wizardConfig");
		// The wizard config is restored only when both the child element and a non-empty class
		// name are present. A missing or empty wizardClassName skips it.
		if (wizardConfigElement != null && wizardClassName.length() > 0) {
			this.restoreWizardConfig(wizardClassName, wizardConfigElement);
		}



		// masterOID takes precedence; defaultBEOwnerOID is used only when masterOID is absent and
		// nonzero. With neither attribute present, the master slot keeps its initial value.
		if (XMLUtil.containsAttribute(lnElement, "masterOID")) {
			restoreMasterConnection(lnElement, "masterOID");
		} else if (XMLUtil.getLong(lnElement, "defaultBEOwnerOID") != 0) {
			restoreMasterConnection(lnElement, "defaultBEOwnerOID");
		}
	}

	/**
	 * The master is not looked up here. The connector resolves the OID in the given attribute and
	 * calls set(), which also registers this event with the master-slave facade and runs
	 * completeMasterInitialization. A null master only clears the slot.
	 */
	private void restoreMasterConnection(LNElement lnElement, String attribute) {
		MasterSlaveConnector.addConnection(new XMLImportIdentifiableSetter<BusinessEvent, MasterCapable>(this,
				lnElement, attribute) {
			@Override
			protected void set(BusinessEvent businessEvent, MasterCapable master) {
				Transaction txn = Transaction.current();
				businessEvent.setSlotValue(master, masterIndex, txn);
				if (master != null) {
					SummaRoot.current().getMasterSlaveFacade().register(master, businessEvent);
					BusinessEvent.this.completeMasterInitialization(master);
				}
			}
		});
	}

	private void restoreWizardConfig(String className, LNElement element) {
		Transaction txn = Transaction.current();
		try {
			// The class name may first be converted by XMLClassNameConverter. The config is built
			// reflectively from the element, and a SecurityException is rethrown unchecked.
			setSlotValue((BusinessEventWizardConfig) ReflectionUtil.newInstanceForClassName(
					XMLClassNameConverter.convertIfConvertable(className), new Object[] { element }), wizardConfigIndex, txn);
		} catch (SecurityException e) {
			throw new RuntimeException("SecurityException", e);
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> structureChangeHints) {
		// Stored events must be removed via the journal. Only unstored ones are killed directly.
		if (isStored()) {
			throw new IllegalArgumentException("should not happen: Please kill via Journal!");
		}

		JournalFolder parent = getParent();
		// The remove notification is scheduled only while the parent folder itself is being killed
		// and the model is initialized. The child is detached from any non-null parent either way.
		if (ModelRoot.isModelInitialized() && parent != null && parent.isKillingInProgress()) {
			NotificationHandler.current().schedule(new BusinessEventRemoveEvent(getNotificationKey(), parent, this));
		}
		if (parent != null) {
			parent.removeChild(this);
		}
		
		if (this instanceof CancellationBE) {
			CancellationBEHandler.cancel((CancellationBE) this);
		}
		
		if (this instanceof ValueDependentBE) {
			SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler()
					.valueListenerKilled((ValueDependentBE) this);
		}
		super.doKill(structureChangeHints);
	}

	/**
	 * These constants fix the slot order used by getSlotValue and setSlotValue. Reordering them
	 * without reordering the _ln_ switch cases would map each slot to a different field.
	 */
	private static final int wizardConfigIndex = 0;

	private static final int journalIndex = wizardConfigIndex + 1;

	/** siehe {@link #stored} */
	private static final int storedIndex = journalIndex + 1;

	private static final int businessEventNumberIndex = storedIndex + 1;

	private static final int masterIndex = businessEventNumberIndex + 1;

	private static final int spareIndex = masterIndex + 1;

	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
    // Field indices 0 to 2 belong to the superclass, so this class's own fields start at 3. The
    // switch cases must stay in the same order as the slot index constants below. For example,
    // masterIndex 4 is field 7.
    if (fieldIndex < 3) return super._ln_getFieldValue(fieldIndex);
    switch(fieldIndex - 3) {
      case 0:
        return wizardConfig;
      case 1:
        return journal;
      case 2:
        return stored;
      case 3:
        return businessEventNumber;
      case 4:
        return master;
    default:
      throw new IllegalStateException("wrong index: " + fieldIndex);
    }
  }

  @Override
  public void _ln_setFieldValue(int fieldIndex, Object fieldValue) {
    if (fieldIndex < 3) {super._ln_setFieldValue(fieldIndex, fieldValue); return;}
    switch(fieldIndex - 3) {
      case 0:
        wizardConfig = (BusinessEventWizardConfig)fieldValue;
        return;
      case 1:
        journal = (Journal)fieldValue;
        return;
      case 2:
        stored = (Boolean)fieldValue;
        return;
      case 3:
        businessEventNumber = (Integer)fieldValue;
        return;
      case 4:
        master = (MasterCapable)fieldValue;
        return;
    default:
      throw new IllegalStateException("wrong index: " + fieldIndex);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    // The count is the 3 inherited fields plus the 5 slots wizardConfig, journal, stored,
    // businessEventNumber and master. It must grow together with the switch cases and the index
    // constants.
    return 8;
  }

  @Override
  public String _ln_getFieldName(int fieldIndex) {
    if (fieldIndex < 3) return super._ln_getFieldName(fieldIndex);
    switch(fieldIndex - 3) {
      case 0:
        return "wizardConfig";
      case 1:
        return "journal";
      case 2:
        return "stored";
      case 3:
        return "businessEventNumber";
      case 4:
        return "master";
    default:
      throw new IllegalStateException("wrong index: " + fieldIndex);
    }
  }
  /**
   * None of this class's fields are swapped, and only the inherited ones defer to the superclass.
   */
  @Override
  public boolean _ln_isSwappedField(int fieldIndex) {
    if (fieldIndex < 3) return super._ln_isSwappedField(fieldIndex);
    switch(fieldIndex - 3) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      case 4:
        return false;
    default:
      throw new IllegalStateException("wrong index: " + fieldIndex);
    }
  }

  /**
   * Every slot access adds 3 to skip the superclass's fields, so slot index n always means field n
   * + 3 in the _ln_ accessors. Reads and writes go through the transaction's change manager rather
   * than the plain Java fields.
   */
  private Object getSlotValue(int slotIndex, Transaction transaction) {
  	return _ln_getChangeManager(transaction).getFieldValue(this, slotIndex + 3, transaction);
  }

  private void setSlotValue(Object slotValue, int slotIndex, Transaction transaction) {
  	_ln_getChangeManager(transaction).setFieldValue(this, slotIndex + 3, slotValue, transaction);
  }
  
  private Object readSwapValue(int slotIndex, Transaction transaction) {
  	return transaction.readSwapData(this, slotIndex + super._ln_getFieldCount());
  }
  
  private void writeSwapValue(Object slotValue, int slotIndex, Transaction transaction) {
  	transaction.writeSwapData(this, slotIndex + super._ln_getFieldCount(), (Data) slotValue);
  }

	public BusinessEvent(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public BusinessEvent(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}
}
