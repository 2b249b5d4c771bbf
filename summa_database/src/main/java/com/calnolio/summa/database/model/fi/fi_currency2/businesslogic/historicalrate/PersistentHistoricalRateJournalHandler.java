/*
 * Keeps one journal's set of historical-rate business events and lets them be edited, copied,
 * re-evaluated, exported and deleted. The journal gives the financial area and time level. The
 * factory creates the handler and registers it with its master, its folder and the journal folder
 * handler. getPanelData hands the events out as sorted containers, and setPanelData feeds edited
 * holders back through setHistoricalRateBEs, which updates, creates or cancels events. Every
 * persistent field is read and written through the current transaction's change manager by an
 * index offset by three inherited fields. The _ln_* methods expose the same six fields in the same
 * order.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.MasterSlaveUtil;
import com.calnolio.sarah.database.model.master_slave.TransitionSlaveWithoutChangeEventsCapable;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.task.TaskableHandler;
import com.calnolio.sarah.database.model.tree.multidimension.MasterSlaveConnector;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaNavigationPointFactory;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventHolder;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.JournalFolderHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.currencysupport.CurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateBookedValuesProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.NonPersistentHistoricalRateBookedValuesProvider;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.HistoricalRateJournalHandlerType;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JournalEntryHandler to create Business Events of type PersistentHistoricalRateBE.
 */
public final class PersistentHistoricalRateJournalHandler extends DefaultIdentifiable implements MediaDocumentProvider,
		HistoricalRateJournalHandler, Taskable, PersistentListener, TransitionSlaveWithoutChangeEventsCapable,
		BusinessEventHolder, DefaultObjectGraphMember {

	/**
	 * FinancialArea and TimeLevel for Booked Entries
	 */
	private Journal journal;
	/**
	 * When non-null, the handler was made by an assistant: its type is GENERATED_BY_ASSISTENT and
	 * it is registered as a slave of this master with the master-slave facade.
	 */
	private MasterCapable master;
	private HistoricalRateJournalHandlerType handlerType;
	private PersistentMediaDocument descriptionMediaDocument;
	private TaskableHandler taskableHandler;
	/**
	 * The events this handler owns. An event leaves this set through subjectKilled, and
	 * cancelBookedEvents cancels events that are dropped or orphaned.
	 */
	private PersistentSet<PersistentHistoricalRateBE> historicalRateBEs;
	/**
	 * Orders by period first and by the plain name string only on ties. For example, two
	 * containers of the same period named "B" and "A" sort as A, B.
	 */
	private static Comparator<HistoricalRateBEDataContainer> containerComparator = (a, b) -> {
        int result = a.getPeriod().compareTo(b.getPeriod());
        if(result == 0) {
            result = a.getName().stringValue().compareTo(b.getName().stringValue());
        }
        return result;
    };
	/**
	 * Indexes are relative to this class. readField and writeField add 3 to skip the superclass
	 * fields, so JOURNAL_INDEX 0 is persistent field 3 and BUSINESS_EVENTS_INDEX 5 is field 8.
	 * This matches the _ln_* switches and the count of 9.
	 */
	private static int JOURNAL_INDEX = 0, MASTER_INDEX = JOURNAL_INDEX + 1, TYPE_INDEX = MASTER_INDEX + 1,
	        DOCUMENT_INDEX = TYPE_INDEX + 1, TASKABLE_INDEX = DOCUMENT_INDEX + 1,
	        BUSINESS_EVENTS_INDEX = TASKABLE_INDEX + 1, RESERVED_INDEX = BUSINESS_EVENTS_INDEX + 1;
	/**
	 * Written as the classVersion attribute on export. On import, an empty classVersion selects
	 * the path that collects events from the journal instead of from child elements.
	 */
	private static String classVersion = "2.0";
	
	// ===================-
	// Factory
    // ===================-

	public static PersistentHistoricalRateJournalHandler createHistoricalRateJournalHandlerByUser(
	        @NotNull Journal journal,
            @NotNull JournalFolder parent) {
        // A user-created handler has no master, so its type becomes GENERATED_BY_USER. It is
        // linked to the journal's own folder handler.
        return createHistoricalRateJournalHandler(journal, parent, null, null);
    }

	/**
	 * @param journal the link to the financial and timelevel
	 * @param parent Will be added as child to this folder.
	 * @param master If given, use this master.
	 * @param linkedTypeHandler If given, use this handler for linked entry handler. Otherwise get from journal.
	 * @return the new handler
	 */
	public static PersistentHistoricalRateJournalHandler createHistoricalRateJournalHandler(
	        @NotNull Journal journal,
            @NotNull JournalFolder parent, @Nullable MasterCapable master,
            @Nullable JournalFolderHandler linkedTypeHandler) {
		// Precondition: the journal's financial area must have more than one active currency
		// conversion. Otherwise an IllegalUserActionException naming the area is thrown and
		// nothing is created.
		FinancialArea financialArea = journal.getFinancialArea();
		CurrencySupport currencySupport = financialArea.getCurrencySupport();
		if(!currencySupport.hasMoreThanOneActiveCurrencyConversion()) {
		    throw new IllegalUserActionException(
		            UIText.textDE(
                    "Es kann kein Element vom Typ 'Umrechnung mit historischen Kursen' angelegt werden, da das Element '%1' keine aktive Wechselkurstabelle hat!")
		                    .param("%1", financialArea.getName())
		                    .build());
		}
		return new PersistentHistoricalRateJournalHandler(journal, parent, master, linkedTypeHandler);
	}

	/**
	 * The steps run in order: transient helpers, then the journal and master fields, then the type
	 * derived from the stored master, then master registration, then attachment to the folder and
	 * the folder handler.
	 */
	private PersistentHistoricalRateJournalHandler(
			@NotNull Journal journal,
            @NotNull JournalFolder parent,
            @Nullable MasterCapable master, @Nullable JournalFolderHandler linkedTypeHandler) {

	    super();
	    Transaction transaction = Transaction.current();
	    // The task handler and the empty event set are created before any field is written, so
	    // later steps and the copy logic always find a non-null set.
	    taskableHandler = new TaskableHandler(this);
	    historicalRateBEs = new PersistentHashSet();

		writeField(journal, JOURNAL_INDEX, transaction);
        // The master must be written before the type is chosen, because getMaster reads the stored
        // field rather than the parameter.
        writeField(master, MASTER_INDEX, transaction);
        HistoricalRateJournalHandlerType handlerType;
		if(getMaster() == null) {
		    handlerType = HistoricalRateJournalHandlerType.GENERATED_BY_USER;
		} else {
		    handlerType = HistoricalRateJournalHandlerType.GENERATED_BY_ASSISTENT;
		}
		writeField(handlerType, TYPE_INDEX, transaction);
		if(getMaster() != null) {
		    SummaRoot.current().getMasterSlaveFacade().register(getMaster(), this);
		}
		// Adds this handler as a child of the given folder. getParent later finds the folder
		// through the journal folder handler's root folder, not through this call.
		parent.addChild(this);
        JournalFolderHandler typeHandler;
		// An explicitly linked folder handler takes precedence. Without one, the journal's own
		// folder handler receives the registration.
		if (linkedTypeHandler != null) {
		    typeHandler = linkedTypeHandler;
		} else {
		    typeHandler = journal.getJournalFolderHandler();
		}
		typeHandler.addHistoricalRateBEHandler(this);
		handleDomainID();
	}


    // -->>>>>> CONSTRUCTORS

	/**
     * Constructor to restore this object.
     * @param element the xml Element describing this object.
     */
    public PersistentHistoricalRateJournalHandler(LNElement element) {
        // Restore path: readXMLElement fills the fields from the element. A master reference is
        // not set here directly; it is deferred through connectMaster.
        super(element);
        taskableHandler = new TaskableHandler(this);
        historicalRateBEs = new PersistentHashSet();
        readXMLElement(element);
        handleDomainID();
    }

    /**
     * Copies the journal's write permissions and adds the business-event create/modify/delete
     * permission only while the handler holds at least one event.
     */
    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        Collection<Permission> journalPermissions = new HashSet<>(getJournal().getWriteAccessPermissions()); 
     
    	if(!historicalRateBEs.isEmpty()) {
     	   journalPermissions.add(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES);
        }
     	
     	return (Set<Permission>) journalPermissions;
    }

    // -->>>>>> IMPLEMENTATION OF Taskable
  	
	public void addTaskNode(TaskNode node) {
		// Task node handling is delegated to the TaskableHandler created in each constructor that
		// builds one.
		taskableHandler.addTaskNode(this, node);
	}
	
	@Override
	public Set<TaskNode> getTaskNodes() {
		return taskableHandler.getTaskNodes();
	}
	
	public String[] getDPSectionJavaClassNamesForTaskView() {
		// Names the single detail panel section class used in the task view, as a fully qualified
		// class name string.
		return new String[] { "com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate.HistoricalRateJournalHandlerDPSection" };
	}
	
	public List<NavigationPoint> getTaskNodeNavigationPoints() {
		return taskableHandler.getTaskNodeNavigationPoints();
	}
	
	/**
	 * The origin symbol equals getSymbol, which comes from the handler type.
	 */
	public Symbol getOriginSymbol() {
		return getSymbol();
	}

	public void scheduleTaskNodeModelEditEvent() {
		taskableHandler.scheduleTaskNodeModelEditEvent();
	}

    // -->>>>>> interface HistoricalRateJournalHandler

	@Override
	public HistoricalRateJournalHandler createCopy(Journal newEntity, JournalFolder parent, @Nullable EntryUpdateHandler updateHandler) {
		// The copy has no master and links to the new journal's own folder handler. Its events are
		// rebuilt from holders restricted to the new journal's month range. Its description
		// document is copied under the copy's object ID.
		Transaction transaction = Transaction.current();
		PersistentHistoricalRateJournalHandler copy = new PersistentHistoricalRateJournalHandler(newEntity, parent, null, null);
		copy.setName(getNameData());
		// createNew is true so that every holder produces a new event for the copy, even holders
		// whose OIDs point to events of this handler.
		copy.setHistoricalRateBEs(createDataHolders(newEntity), true, updateHandler);
		PersistentMediaDocument document = (PersistentMediaDocument) readField(DOCUMENT_INDEX, transaction);
		copy.writeField(PersistentMediaDocument.createCopy(document, copy.getObjectID()), DOCUMENT_INDEX, transaction);
        return copy;
	}

	@Override
	public void scheduleModelInsertEvent(Identifiable entity, int fieldIndex) {
		// After the inherited insert event, a master, if present, gets an edit event so it can
		// reflect the added handler.
		super.scheduleModelInsertEvent(entity, fieldIndex);
		// Notify master when handler is inserted.
		if (getMaster() != null) {
			getMaster().scheduleModelEditEvent();
		}
	}
	
	@Override
	public void scheduleModelRemoveEvent(Identifiable entity, int fieldIndex) {
		// The removal counterpart: the master, if present, is told to refresh after the inherited
		// remove event.
		super.scheduleModelRemoveEvent(entity, fieldIndex);
		// Notify master when handler is removed.
		if (getMaster() != null) {
			getMaster().scheduleModelEditEvent();
		}
	}
	
	/**
	 * Writes only the master field. Unlike the constructor and connectMaster, it does not call the
	 * master-slave facade.
	 */
	public void setMaster(MasterCapable master) {
		writeField(master, MASTER_INDEX, Transaction.current());
	}

	@Override
	public MasterCapable getMaster() {
		return (MasterCapable) readField(MASTER_INDEX, Transaction.current());
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		return getHistoricalRateJournalHandlerType().getSymbol();
	}

	/**
	 * Walks up from the parent folder and inserts each name at position 0, so the list runs root
	 * first. For example, root R containing folder F gives [R, F].
	 */
	public List<NameData> getPathToParent() {
		JournalFolder parent = getParent();
		List<NameData> path = new ArrayList<>();
		while (parent != null) {
			path.add(0, parent.getNameData());
			parent = parent.getParent();
		}
		return path;
	}

	public Data<?> getType() {
		return (Data<?>) getHistoricalRateJournalHandlerType().getTypeDescription();
	}

	@Override
	public IdentifiableView createIdentifiableView() {
		// Builds the basic node, then lets the task handler replace its symbol based on the
		// original one. It also enables the change-event protocol on the node.
		TreeDataNode node = createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLUE);
		node.setSymbol(taskableHandler.getSymbol(node.getSymbol()));
		node.setShowChangeEventProtocolEnabled();
		return node;
		
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int formatID) {
		// The component configuration is sized by the current number of task nodes.
		TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				TaskableComponentConfiguration.create(getTaskNodes().size()), IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		node.setRowFormatID(formatID);
		return node;
	}

	@Override
	public Journal getJournal() {
		return (Journal) readField(JOURNAL_INDEX, Transaction.current());
	}
	
	@Override
	public JournalFolder getParent() {
		// The parent is looked up through the journal folder handler's root folder. The result is
		// null when the handler or its root folder is missing.
		JournalFolderHandler typeHandler = getJournal().getJournalFolderHandler();
		return typeHandler == null || typeHandler.getRootFolder() == null ? null
		                : typeHandler.getRootFolder().getParentOf(this);
	}

	@Override
	public List<? extends SearchElement> getChildren() {
		// The handler is a leaf in the search tree; its events are matched in match, not exposed
		// as children.
		return Collections.emptyList();
	}
	
	@Override
	@NotNull
	public Set<PersistentHistoricalRateBE> getAllHistoricalRateBEs() {
		// A read-only view of the live set, so callers see later additions and removals but cannot
		// change the set.
		return Collections.unmodifiableSet(historicalRateBEs);
	}
	
	@Override
	public Set<BusinessEvent> getAllBusinessEvents() {
		return Collections.unmodifiableSet(getAllHistoricalRateBEs());
	}

	@Override
	public HistoricalRateBookedValuesProvider createHistoricalRateBookedValuesProvider() {
		// A fresh non-persistent provider is built on each call by letting every owned event add
		// its bookings to it. An empty set yields an empty provider.
		NonPersistentHistoricalRateBookedValuesProvider provider = new NonPersistentHistoricalRateBookedValuesProvider();
		for (PersistentHistoricalRateBE be : historicalRateBEs) {
			be.addBookings(provider);
		}
		return provider;
	}

	@Override
	public HistoricalRateJournalHandlerType getHistoricalRateJournalHandlerType() {
		return (HistoricalRateJournalHandlerType) readField(TYPE_INDEX, Transaction.current());
	}

	@Override
	public void updateHistoricalRateBEs(boolean force, @Nullable MasterCapable master) {		
		// A non-null master must equal the current master. If it differs, the method throws, with
		// a distinct message when no master is set at all. A null master skips this check.
		if(master != null) {
			if(!Util.equals(master, getMaster())) {
				if(getMaster() == null) {
					throw new IllegalUserActionException(UIText.textDE("Der angegebene Master '%1' entspricht nicht dem aktuell gesetzten Master, da kein Master gesetzt ist!")
							.param("%1", master.getName())
							.build());
				}
				throw new IllegalUserActionException(UIText.textDE("Der angegebene Master '%1' entspricht nicht dem aktuell gesetzten Master '%2'!")
						.param("%1", master.getName())
						.param("%2", getMaster().getName())
						.build());	
			}
		}
		
		// Outcome by case: tables present and force false does nothing; tables present and force
		// true regenerates every event from its own data container; no active tables cancels all
		// events, whatever the value of force.
		boolean currencyTablesAbsent = getJournal().getFinancialArea().getCurrencySupport().getActiveCurrencyConversions().isEmpty();
		if(!currencyTablesAbsent && !force) {
			return;
		} 
		
		if(currencyTablesAbsent) {
			cancelBookedEvents(historicalRateBEs);
			return;
		}
		
		for (PersistentHistoricalRateBE be : historicalRateBEs) {
			be.update(be.generateDataContainer());
		}
	}

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
		// Reasons from the slave relationship come first. The deletion warning listing blocking
		// events is added only when there are no such reasons.
		this.getSlaveKillRejectingReasons().ifPresent(reasons::addAll);
		if(reasons.isEmpty()) {
			addDeletionWarning(reasons);
		}
    }
    
    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        try {
            // If the journal navigation point cannot be built because an identifiable is missing,
            // this becomes an invalid-navigation exception carrying the handler's name.
            return SummaNavigationPointFactory.createJournalNavigationPoint(this);
        } catch (IdentifiableNotFoundException e) {
            throw NavigationException.invalid(getNameData());
        }
    }

    @SuppressWarnings("unchecked")
	public void setPanelData(Map<String, Object> panelContentContainer) {
		// Expects a List of HistoricalRateBEDataContainer under "historicalRateContainers", plus
		// "name" and "descriptionMediaDocument". createNew is false, so containers that carry
		// existing OIDs update those events in place.
		setHistoricalRateBEs(((List<HistoricalRateBEDataContainer>) panelContentContainer.get("historicalRateContainers")).stream()
				.map(HistoricalRateBEDataHolder::new)
				.collect(Collectors.toList()), false, null);
		setName((NameData) panelContentContainer.get("name"));
		setDescriptionMediaDocument((MediaDocument) panelContentContainer.get("descriptionMediaDocument"));
		scheduleModelEditEvent();
	}
	
	@Override
	@NotNull
	public String getNameAsString() {
		// An empty stored name falls back to the German default display text, so the result is
		// never empty.
		String nameAsString = super.getNameAsString();
		return StringUtil.isEmpty(nameAsString)
				? DisplayDataFormatContextManager.toDisplayString(UIText.DE("Umrechnung mit historischen Kursen"))
				: nameAsString;
	}
	
	@Override
	@NotNull
	public NameData getNameData() {
		// A NIL stored name is replaced by the translated default name. getColumns and the tree
		// node therefore always show some name.
		NameData nameData = super.getNameData();
		return nameData.isNIL()
	                ? (NameData) UIName.DE("Umrechnung mit historischen Kursen").translateToName()
	                : nameData;
	}

	@NotNull
	public Map<String, Object> getPanelData() {
		// Client panel payload. Of these keys, setPanelData reads back only "name",
		// "historicalRateContainers" and "descriptionMediaDocument"; the rest are for display.
		Map<String, Object> map = new HashMap<>();
		map.put("name", getNameData());
		map.put("hsitoricalRateBEHandlerType", getHistoricalRateJournalHandlerType());
		map.put("financialArea", getJournal().getFinancialArea().createIdentifiableView());
		map.put("timeLevel", getJournal().getTimeLevel().createIdentifiableView());
		map.put("descriptionMediaDocument", getMediaDocument());
		map.put("historicalRateContainers", createDataContainers());
		map.put("availableTransactionCurrencyToDisplayCurrencyConversions", getCurrencyMappings());
		map.put("allActiveTargetDisplayCurrencies", getActiveDisplayCurrencies());
		map.put("masterLinkContainer", MasterSlaveUtil.createMasterLinkContainer(getMaster(), UIText.DE("App:")));
		return map;
	}

    // -->>>>>> interface MediaDocumentProvider
	
	@Override
	public MediaDocument getMediaDocument() {
		// The stored persistent document is converted for the client on each call.
		PersistentMediaDocument pMediaDocument = (PersistentMediaDocument) readField(DOCUMENT_INDEX, Transaction.current());
		return PersistentMediaDocument.toMediaDocument(pMediaDocument);
	}
	
	public void setDescriptionMediaDocument(MediaDocument descriptionMediaDocument) {
		Transaction transaction = Transaction.current();
		PersistentMediaDocument pMediaDocument = (PersistentMediaDocument) readField(DOCUMENT_INDEX, transaction);
		// The new document is merged into the stored one, tied to this object's ID, and the result
		// is written back in the same transaction.
		writeField(PersistentMediaDocument.updateBy(pMediaDocument, descriptionMediaDocument, getObjectID()), DOCUMENT_INDEX, transaction);
	}
	
	@Override
	public NotificationKey getNotificationKey() {
		// The notification key is derived from the OIDs of the journal's financial area and time
		// level, not from this handler.
		return new JournalKey(getJournal().getFinancialArea().getObjectID(), getJournal().getTimeLevel().getObjectID());
	}

	@Override
	public ColumnValue[] getColumns() {
		String href;
		try {
			// A failed navigation leaves href null. The column is still returned, just without a
			// link.
			href = createNavigationPoint().getInternalURL().toString();
		} catch (NavigationException e) {
			href = null;
		}
		return new ColumnValue[] { new ColumnValue((byte) 1, UIText.DE("Name"),
		                UIText.DE("Umrechnung mit historischen Kursen"), Symbol.CURRENCY_16, href) };
	}

	/**
	 * Matches when the name matches, or when any owned event matches the search context.
	 */
	public boolean match(@NotNull SearchContext context) {
		if (context.found(getNameAsString())) {
			return true;
		}
		for (PersistentHistoricalRateBE be : historicalRateBEs) {
		    if (be.match(context)) {
		        return true;
		    }
		}
		return false;
	}
	
    @Override
	@NotNull
	public NameData getWorkspaceName() {
		return (NameData) UIName.DE("Belege");
	}

	public void setHistoricalRateBEs(List<HistoricalRateBEDataHolder> dataHolders, boolean createNew,
			@Nullable EntryUpdateHandler updateHandler) {
		// Reconciles the stored events with the given holders. Every current event starts as a
		// removal candidate and is kept only when a holder refers to it.
		Set<PersistentHistoricalRateBE> removedBEs = new HashSet<>(historicalRateBEs);
		for (HistoricalRateBEDataHolder holder : dataHolders) {
			long beOID = holder.getHistoricalRateBEOID();
			// A non-negative OID with createNew false means an existing event. Its OID must
			// resolve, or the lookup throws. A full update runs only when needsUpdate says so;
			// otherwise only a changed name is written.
			if (!isTemporaryOID(beOID) && !createNew) {
				// Existing business event: update it in place
				PersistentHistoricalRateBE existingBE = (PersistentHistoricalRateBE) IdentifiableManager.current()
						.getIdentifiableThrowRuntimeException(beOID);
				if (existingBE.needsUpdate(holder)) {
					existingBE.update(holder);
				} else if (!existingBE.getName().equals(holder.getName())) {
					existingBE.setName((NameData) holder.getName());
				}
				removedBEs.remove(existingBE);
				continue;
			}
			// New business events are only created for active transaction currencies
			if (!getJournal().getFinancialArea().getCurrencySupport().getAllActiveTransactionCurrencies()
					.contains(holder.getTransactionCurrency())) {
				continue;
			}
			PersistentHistoricalRateBE be = new PersistentHistoricalRateBE(getJournal().getTimeLevel(),
					getJournal().getFinancialArea().getFinancialArea(), (NameData) holder.getName());
			// The new event joins the set before store fills it from the holder.
			historicalRateBEs.add(be);
			be.store(holder, updateHandler);
		}
		// Example: existing events with OIDs 5 and 7 and holders [5, -1] update event 5, create
		// one new event, and cancel event 7. With createNew true, all previous events are
		// cancelled.
		cancelBookedEvents(removedBEs);
		fireListenerModified();
	}
	
	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Registers this handler as a listener on each owned event, which is how subjectKilled
		// learns about killed events.
		helper.registerAll(historicalRateBEs);
	}
	
	public void subjectKilled(@NotNull PersistentListenerSubject subject) {
		// Only events are expected as subjects. A killed event is dropped from the set without
		// being cancelled again.
		assert subject instanceof PersistentHistoricalRateBE;
		historicalRateBEs.remove(subject);
	}

	@Override
	public boolean hasValueReadAccess() {
		return hasAccess(false);
	}
	
	@Override
	public boolean hasValueWriteAccess() {
		return hasAccess(true);
	}

	/**
	 * Only the presence of a name is enforced.
	 */
	protected void validateName(NameData name) {
		IdentifiableUtil.validateNamePresence(name);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
		// Order: drop the master link, cancel all events, delete the description document, detach
		// from the journal folder handler, then kill the task handler.
		Transaction transaction = Transaction.current();
		// Remove Master-Slave-Connection
		MasterCapable master = getMaster();
		if (master != null) {
			SummaRoot.current().getMasterSlaveFacade().deregister(master, this);
		}
		
		// Kill the dependants
		cancelBookedEvents(historicalRateBEs);
		writeField(PersistentMediaDocument.delete((PersistentMediaDocument) readField(DOCUMENT_INDEX, transaction)),
				DOCUMENT_INDEX, transaction);
		
		JournalFolderHandler typeHandler = getJournal().getJournalFolderHandler();
		typeHandler.removeHistoricalRateBEHandler(this);
		taskableHandler.kill();
	}
	
    // ============
  	// Private Methods
  	// ============
	
	/**
     * Checks the permissions of all business events, the surrounding ledgers and the time level.
     */
    private boolean hasAccess(boolean write) {
		// Any event whose valuation-level-delta permission is missing denies access. An empty
		// event set skips this check.
		for(PersistentHistoricalRateBE be : historicalRateBEs) {
			if(!com.calnolio.permission.SecurityManager.current().hasPermission(be.getValuationLevelDelta().createPermission(write))) {
				return false;
			}
		}
		
		FinancialArea wrappedArea = getJournal().getFinancialArea();
		
		// Access also needs a section permission for every ledger surrounding the area's general
		// ledger.
		for(Long ledgerOID : wrappedArea.getGeneralLedger().getSurroundingLedgerOIDs()) {
            if(!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(ledgerOID))) {
				return false;
            }
        }

		// The time-level permission must hold as well, and the area's own value read or write
		// access then decides the result.
		if(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(getJournal().getTimeLevel().getObjectID(), write))) {
			return (write ? wrappedArea.hasValueWriteAccess() : wrappedArea.hasValueReadAccess());
		} 
		
		return false;
	}
	
	private void addDeletionWarning(@NotNull List<MediaBlock> reasons) {
		// Lists at most 10 blocking events as links but counts them all. For example, 13 blocking
		// events give 10 links plus a bullet "3 weitere...".
		ListBlock list = new ListBlock(false);
		
		int listElementCount = 0;
		int maxListElements = 10;
		
		for(PersistentHistoricalRateBE businessEvent : historicalRateBEs) {
			if (businessEvent.getKillRejectingReasons().isPresent()) {
				if(listElementCount < maxListElements) {
					HyperlinkContent linkContent = new HyperlinkContent(businessEvent.getNameData(),
					                InternalURL.create(businessEvent.getObjectID()).toString());
		            list.addBullet(new ListBulletBlock(new ParagraphBlock(linkContent)));
				}
				listElementCount++;
			}
		}
		
		if(list.getChildCount() > 0) {
			UIText reasonText;
			// The plural or singular wording is chosen by the count of blocking events, not by the
			// number of links shown.
			if(listElementCount > 1) {
				reasonText = (UIText) UIText.textDE("Die Umrechnung mit historischem Kurs '%1' kann nicht gelöscht werden, da folgende abhängige Elemente existieren:")
					.param("%1", getName())
					.build();
			} else {
				reasonText = (UIText) UIText.textDE("Die Umrechnung mit historischem Kurs '%1' kann nicht gelöscht werden, da das folgende abhängige Element existiert:")
						.param("%1", getName())
						.build();
			}
			reasons.add(new ParagraphBlock(new TextContent(reasonText)));
			if(listElementCount > maxListElements) {
				list.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent(UIText.textDE("%1 weitere...").param("%1", Math.abs(listElementCount - maxListElements)).build()))));
			}
			reasons.add(list);
		}
	}
	
	private List<HistoricalRateBEDataContainer> createDataContainers() {
		List<HistoricalRateBEDataContainer> dataContainers = new ArrayList<>(historicalRateBEs.size());
		// Each event generates its container, and the list is sorted with containerComparator by
		// period, then name.
		dataContainers.addAll(historicalRateBEs.stream()
				.map(PersistentHistoricalRateBE::generateDataContainer)
				.collect(Collectors.toList()));
		dataContainers.sort(containerComparator);
		return dataContainers;
	}
	
	private List<HistoricalRateBEDataHolder> createDataHolders(Journal journal) {
		List<HistoricalRateBEDataHolder> dataHolders = new ArrayList<>(historicalRateBEs.size());
		// Only events whose month lies in the target journal's usable month range are carried
		// over.
		dataHolders.addAll(historicalRateBEs.stream()
				.filter(p -> journal.getTimeLevel().getUsableMonthRange().contains(p.getMonth()))
				.map(PersistentHistoricalRateBE::generateHistoricalRateBEDataHolder)
				.collect(Collectors.toList()));
		
		// Sorts by period and then by the locale-formatted name. peek then moves each holder's
		// profit centers to the target journal's area while the list is collected.
		return dataHolders.stream()
				.sorted(Comparator.comparing(HistoricalRateBEDataHolder::getPeriod).thenComparing(holder -> holder.getName().format(BaseLocaleManager.getDataFormatContext()).stringValue()))
				.peek(holder -> reassignProfitCenters(journal, holder))
				.collect(Collectors.toList());
	}
	
	private void reassignProfitCenters(Journal journal, HistoricalRateBEDataHolder holder) {
		// Details are gathered first and removed after the forEach, so the details collection is
		// not changed while it is iterated.
		List<HistoricalRateDetailDataHolder> detailsToRemove = new ArrayList<>();
		holder.getDetails().forEach(p -> {
			ProfitCenter pc = p.getProfitCenter();
			if(pc != null) {
				FinancialArea expectedArea = pc.getFinancialArea();
				FinancialArea actualArea = journal.getFinancialArea();
				// Only profit centers from another area are changed. A consolidation unit moving
				// into a consolidation area is matched by dimension element, and its detail is
				// dropped when no match exists. Any other profit center is replaced by the area's
				// default profit center.
				if(!Objects.equals(expectedArea, actualArea)) {
					if(pc instanceof ConsolidationUnit && actualArea instanceof PersistentConsolidationArea) {
						ConsolidationUnit consolidationUnit = (ConsolidationUnit) pc;
						PersistentConsolidationUnit foundUnit = findConsolidationUnit(consolidationUnit, (PersistentConsolidationArea) actualArea);
						if(foundUnit == null) {
							detailsToRemove.add(p);
						} else {
							p.setProfitCenter(foundUnit);
						}
					} else {
						p.setProfitCenter(actualArea.getDefaultProfitCenter());
					}
				}
			}
		});
		holder.getDetails().removeAll(detailsToRemove);
	}
	
	private PersistentConsolidationUnit findConsolidationUnit(ConsolidationUnit unit, PersistentConsolidationArea newArea) {
		AtomicReference<PersistentConsolidationUnit> found = new AtomicReference<>();
		PersistentConsolidationDimensionElement elementOfUnit = unit.getConsolidationDimensionElement();
		// Scans every unit of the new area. If several share the dimension element, the last one
		// wins, and the result is null when none match.
		ConsolidationAreaElementManager.getCurrent().getConsolidationUnits(newArea)
				.forEachRemaining(pu -> {
					if(pu.getConsolidationDimensionElement().equals(elementOfUnit)) {
						found.set((PersistentConsolidationUnit) pu);
					}});
		return found.get();
	}
	
	/**
	 * Negative OIDs mark events the client has not yet persisted. setHistoricalRateBEs creates new
	 * events for them.
	 */
	private boolean isTemporaryOID(long currentBEOID) {
		return currentBEOID < 0;
	}
	
    private void cancelBookedEvents(Iterable<PersistentHistoricalRateBE> historicalRateBEs) {
    	// The first event that cannot be cancelled throws, leaving the later events in the set
    	// uncancelled and the listener notification unsent.
    	for (PersistentHistoricalRateBE be : historicalRateBEs) {
			be.cancelOrThrowRuntimeException();
		}
		fireListenerModified();
	}
    
    private List<DisplayCurrencyTreeDataNode> getActiveDisplayCurrencies() {
        List<DisplayCurrencyTreeDataNode> activeDisplayCurrencies = new ArrayList<>();
        // Several conversions can share a display currency, so nodes are de-duplicated by
        // equality, keeping first-seen order.
        for(CurrencyConversion conversion : getJournal().getFinancialArea().getCurrencySupport().getActiveCurrencyConversions()) {
            DisplayCurrencyTreeDataNode node = conversion.getDisplayCurrency().createIdentifiableView();
            if(!activeDisplayCurrencies.contains(node)) {
                activeDisplayCurrencies.add(node);
            }
        }
        return activeDisplayCurrencies;
    }
    
    private Map<TransactionCurrencyTreeDataNode, Set<DisplayCurrencyTreeDataNode>> getCurrencyMappings() {
        Map<TransactionCurrencyTreeDataNode, Set<DisplayCurrencyTreeDataNode>> mappings = new HashMap<>();
        CurrencySupport currencySupport = getJournal().getFinancialArea().getCurrencySupport();
        // Maps each transaction currency from the facade iterator to the display currencies of its
        // active conversions, converted to views.
        for (Iterator<? extends TransactionCurrency> iterator = SummaRoot.current().getCurrencyFacade().getTransactionCurrencyIterator(false, false, false); iterator.hasNext();) {
            TransactionCurrency transactionCurrency = iterator.next();
            Set displayCurrencies = currencySupport.getDisplayCurrenciesExcludingInactiveCurrencyConversions(transactionCurrency);
            mappings.put(transactionCurrency.createIdentifiableView(), SarahServerUtil.convertToIdentifiableViewSet(displayCurrencies));
        }
        return mappings;
    }

    // -->>>>>> Import / Export xml
    
    private void connectMaster(LNElement element, String name) {
    	// The master is resolved after import through MasterSlaveConnector. When it resolves to
    	// non-null, the field is written and the handler is registered as its slave.
    	MasterSlaveConnector.addConnection(new XMLImportIdentifiableSetter<PersistentHistoricalRateJournalHandler, MasterCapable>(this, element, name) {
    		@Override
    		protected void set(PersistentHistoricalRateJournalHandler object, MasterCapable value) {
    			object.writeField(value, MASTER_INDEX, Transaction.current());
    			if(value != null) {
    				SummaRoot.current().getMasterSlaveFacade().register(value, object);
    			}
    		}
    	});
    }
    
	@SuppressWarnings("unchecked")
	private void readXMLElement(LNElement element) {
		Transaction transaction = Transaction.current();
		// The journal is mandatory in the element. A missing or unresolvable journalOID throws.
		writeField((Journal) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "journalOID"), JOURNAL_INDEX, transaction);
	    
		writeField(PersistentMediaDocument.fromXMLElement(element, "Description", "description", getObjectID()), DOCUMENT_INDEX, transaction);
        if (XMLUtil.containsAttribute(element, "masterOID")) {
			connectMaster(element, "masterOID");
		}
        // Elements without a type attribute restore as GENERATED_BY_USER.
        if (XMLUtil.containsAttribute(element, "historicalRateJournalHandlerType")) {
			writeField(HistoricalRateJournalHandlerType.valueOf(XMLUtil.getString(element, "historicalRateJournalHandlerType")), TYPE_INDEX, transaction);
		} else {
			writeField(HistoricalRateJournalHandlerType.GENERATED_BY_USER, TYPE_INDEX, transaction);
		}
		// Without a classVersion, the handler takes every historical-rate event of the journal.
		// Otherwise it takes exactly the events listed as historicalRateBE child elements by OID.
		if(XMLUtil.getString(element, "classVersion").isEmpty()) {
		    for(Iterator<PersistentHistoricalRateBE> iterator = getJournal().getBusinessEvents(PersistentHistoricalRateBE.class); iterator.hasNext(); ) {
		        historicalRateBEs.add(iterator.next());
		    }
		} else {
		    for(LNElement be : (List<LNElement>) (List<?>) element.getChildren("historicalRateBE")) {
		        historicalRateBEs.add((PersistentHistoricalRateBE) XMLRestoreContext.getIdentifiableThrowRuntimeException(
		                XMLUtil.getLong(be, "OID")));
		    }
		}
	}
	
	@Override
	@NotNull
    public LNElement getXMLElement(@NotNull String fileName) {
		// Mirrors readXMLElement: classVersion, journalOID, an optional masterOID, the type name,
		// the description, and one OID reference per event.
		LNElement result = getLNXMLElement(fileName, false);
		
        result.setAttribute("classVersion", XMLUtil.toString(classVersion));
        result.setAttribute("journalOID", XMLUtil.toString(getJournal().getObjectID()));
        if (getMaster() != null) {
			result.setAttribute("masterOID", XMLUtil.toString(getMaster().getObjectID()));
		}
		result.setAttribute("historicalRateJournalHandlerType", XMLUtil.toString(getHistoricalRateJournalHandlerType().name()));
		PersistentMediaDocument.fillXMLElement(result, (PersistentMediaDocument) readField(DOCUMENT_INDEX, Transaction.current()), "Description");
		for (PersistentHistoricalRateBE historicalRateBE : historicalRateBEs) {
            LNElement reference = new LNElement("historicalRateBE");
            reference.setAttribute("OID", XMLUtil.toString(historicalRateBE.getObjectID()));
            result.addChild(reference);
        }
        return result;
	}

    // -->>>>>> ln.imdb
   
    @Override
    public Object _ln_getFieldValue(int field) {
        // Fields 0 to 2 belong to the superclass. Fields 3 to 8 map to this class's fields in the
        // same order as the *_INDEX constants.
        if (field < 3) {
        	return super._ln_getFieldValue(field);
		}
        switch (field - 3) {
        case 0: return journal;
        case 1: return master;
        case 2: return handlerType;
        case 3: return descriptionMediaDocument;
        case 4: return taskableHandler;
        case 5: return historicalRateBEs;
        }
        throw new IllegalStateException("wrong index: " + field);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void _ln_setFieldValue(int field, Object value) {
        if (field < 3) {
        	super._ln_setFieldValue(field, value);
        } else {
	        switch (field - 3) {
	        case 0: this.journal = (Journal) value; break;
	        case 1: this.master = (MasterCapable) value; break;
	        case 2: this.handlerType = (HistoricalRateJournalHandlerType) value; break;
	        case 3: this.descriptionMediaDocument = (PersistentMediaDocument) value; break;
	        case 4: this.taskableHandler = (TaskableHandler) value; break;
	        case 5: this.historicalRateBEs = (PersistentSet<PersistentHistoricalRateBE>) value; break;
	        default: throw new IllegalStateException("wrong index: " + field);
	        }
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Three inherited fields plus the six fields of this class.
        return 9;
    }

    @Override
    public String _ln_getFieldName(int field) {
        if (field < 3) {
			return super._ln_getFieldName(field);
		}
        switch (field - 3) {
        case 0: return "journal"; 
        case 1: return "master"; 
        case 2: return "historicalRateJournalHandlerType"; 
        case 3: return "descriptionMediaDocument"; 
        case 4: return "taskableHandler"; 
        case 5: return "historicalRateBEs"; 
        }
        throw new IllegalStateException("wrong index: " + field);
    }

    @Override
    public boolean _ln_isSwappedField(int field) {
        // None of this class's fields use swap storage.
        if (field < 3) {
			return super._ln_isSwappedField(field);
		}
        switch (field - 3) {
        case 0: return false;
        case 1: return false;
        case 2: return false;
        case 3: return false;
        case 4: return false;
        case 5: return false;
        }
        throw new IllegalStateException("wrong index: " + field);
    }
    
    private Object readField(int index, Transaction txn) {
		// Goes through the transaction's change manager, shifting the relative index by the three
		// inherited fields.
		return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
	}

	private void writeField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		// Unlike readField, the swap offset comes from the superclass field count at run time
		// rather than the constant 3.
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data<?>) value);
	}

	/**
	 * Passes straight to the superclass; no field of this class is set in this constructor.
	 */
	public PersistentHistoricalRateJournalHandler(LogConstructorElement element) {
        super(element);
    }

	/**
	 * Passes straight to the superclass; no field of this class is set in this constructor.
	 */
	public PersistentHistoricalRateJournalHandler(InstanceConstructorElement element) {
        super(element);
    }
	
}
