/*
 * Keeps the selection for a database export report node in four persistent collections:
 * organisation elements to consolidate, workspaces with two export flags each, valuation levels,
 * and time levels each mapped to a period string. The constructors create the collections empty,
 * and the private setters only ever clear and refill them in place. Data comes in from the editing
 * panel through doSetPanelData, or from XML through importXml, whose queued finalizers resolve
 * object IDs later and call the same setters. It goes out through fillPanelData, the getters and
 * getLNXMLElement. subjectKilled drops deleted objects that register put under watch.
 */
package com.calnolio.summa.database.model.report.export.database;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.export.AbstractExportConfig;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.report.ReportConfig;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.shared.misc.NodePermissionContainer;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.shared.container.report.TimeLevelListElementContainer;
import com.calnolio.summa.shared.container.report.WorkspaceListElementContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent export configuration whose four collections sit in change-manager indexes 1 to 4,
 * with index 0 left to the superclass. Apart from the _ln_ accessors, every method reaches the
 * collections only through readField and writeField in the current transaction.
 */
public abstract class AbstractDBExportConfig extends AbstractExportConfig implements PersistentListener, DefaultObjectGraphMember {
    
	/**
	 * Captures time-level OIDs and period strings while the XML is read; execute later turns them
	 * into a map and stores it on the config of the report node with the captured OID.
	 */
	private static class MyTimeLevelFinalizer implements XMLImportFinalizer.Finalizer {
        private long reportNodeOID;
        private long[] timeLevelOIDs;
        private String[] periods;

        /**
         * Both arrays are filled in element order, so timeLevelOIDs[i] and periods[i] come from
         * the same element. Long.parseLong throws NumberFormatException if timeLevelOID is absent
         * or not numeric, and that happens while importXml is still running.
         */
        private MyTimeLevelFinalizer(long reportNodeOID, List<LNElement> timeLevelElements) {
            this.reportNodeOID = reportNodeOID;
            timeLevelOIDs = new long[timeLevelElements.size()];
            periods = new String[timeLevelElements.size()];

            for (int i = 0; i < timeLevelElements.size(); i++) {
                LNElement elem = timeLevelElements.get(i);
                timeLevelOIDs[i] = Long.parseLong(elem.getValue("timeLevelOID"));
                periods[i] = elem.getValue("period");
            }
        }

        @Override
        public void execute() {
            // A TreeMap orders entries by TimeLevel's natural order, so TimeLevel must be
            // Comparable or put fails with ClassCastException. If an OID appears twice, the period
            // from the later element wins.
            Map<TimeLevel, String> timeLevelPeriods = new TreeMap<TimeLevel, String>();

            for (int i = 0; i < timeLevelOIDs.length; i++) {
                // If this lookup throws, setTimeLevelPeriods is never reached, and the map keeps
                // the cleared state that importXml left.
                TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelOIDs[i]);
                timeLevelPeriods.put(timeLevel, periods[i]);
            }
            ((AbstractDBExportConfig) ((ReportNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(reportNodeOID)).getConfig()).setTimeLevelPeriods(timeLevelPeriods);
        }
    }

    /**
     * Resolves ValuationLevel OIDs after import and replaces the config's valuation-level list,
     * keeping element order and any duplicates.
     */
    private static class MyValuationLevelFinalizer implements XMLImportFinalizer.Finalizer {
        private long reportNodeOID;
        private long[] valuationLevelOIDs;

        private MyValuationLevelFinalizer(long reportNodeOID, List<LNElement> valuationLevelElements) {
            this.reportNodeOID = reportNodeOID;
            valuationLevelOIDs = new long[valuationLevelElements.size()];

            for (int i = 0; i < valuationLevelElements.size(); i++) {
                LNElement elem = valuationLevelElements.get(i);
                valuationLevelOIDs[i] = Long.parseLong(elem.getValue("valuationLevelOID"));
            }
        }

        @Override
        public void execute() {
            List<ValuationLevel> valuationLevels = new ArrayList<ValuationLevel>();

            for (long oid : valuationLevelOIDs) {
                valuationLevels.add((ValuationLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid));
            }
            ((AbstractDBExportConfig) ((ReportNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(reportNodeOID)).getConfig()).setValuationLevels(valuationLevels);
        }
    }

    /**
     * Resolves consolidatableOID values into organisation elements after import. A subclass can
     * override getConsolidatable to map or drop each OID.
     */
    private static class MyConsolidatableFinalizer implements XMLImportFinalizer.Finalizer {
        private final long reportNodeOID;
        private final long[] consolidatableOIDs;

        private MyConsolidatableFinalizer(long reportNodeOID, List<LNElement> consolidatableElements) {
            this.reportNodeOID = reportNodeOID;
            consolidatableOIDs = new long[consolidatableElements.size()];

            for (int i = 0; i < consolidatableElements.size(); i++) {
                LNElement elem = consolidatableElements.get(i);
                consolidatableOIDs[i] = XMLUtil.getLong(elem, "consolidatableOID");
            }
        }

        @Override
        public final void execute() {
            // The capacity is the number of OIDs, but the list can end up shorter because a null
            // from getConsolidatable is skipped.
            List<OrganisationElement> consolidatables = new ArrayList<OrganisationElement>(consolidatableOIDs.length);

            for (long oid : consolidatableOIDs) {
                OrganisationElement o = getConsolidatable(oid);
                if (o != null) {
                    consolidatables.add(o);
                }
            }
            ((AbstractDBExportConfig) ((ReportNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(reportNodeOID)).getConfig()).setConsolidatables(consolidatables);
        }

        /**
         * Plain mapping: the resolved object must already be an OrganisationElement, otherwise the
         * cast throws ClassCastException.
         */
        protected OrganisationElement getConsolidatable(long oid) {
        	return (OrganisationElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
        }
    }

    /**
     * importXml uses this when no ConsolidationValueHolder children exist and reads the
     * "Consolidatable" elements instead. Their OIDs may name objects that must first be mapped to
     * an OrganisationElement.
     */
    private static class MyLegacyConsolidatableFinalizer extends MyConsolidatableFinalizer {
    	private MyLegacyConsolidatableFinalizer(long reportNodeOID, List<LNElement> consolidatableElements) {
            super(reportNodeOID, consolidatableElements);
        }
    	
        @Override
        protected OrganisationElement getConsolidatable(long oid) {
            // Mapping rules: an OrganisationElement is used as is; a QuoteDependentReferenceTarget
            // or FinancialUnitSubTotal yields one of its references; any other object yields null
            // and is dropped.
            Identifiable i = IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
            
            if (i instanceof OrganisationElement) {
                return (OrganisationElement) i;
            }
            else if (i instanceof QuoteDependentReferenceTarget) {
                QuoteDependentReferenceTarget target = (QuoteDependentReferenceTarget) i;
                
                // A target with no references gives null, so that entry is left out rather than
                // causing an exception.
                if (target.getReferences().isEmpty()) {
                    return null;
                }
                
                // The first reference that QuoteSupport.isQuoted reports as unquoted is preferred.
                // For references [A quoted, B unquoted, C unquoted] the result is B.
                for (OrganisationElementReference ref : (List<OrganisationElementReference>) target.getReferences()) {
                    if (!QuoteSupport.isQuoted(ref)) {
                        return ref;
                    }
                }
                // When every reference is quoted, the first one in iteration order is used. For [A
                // quoted, B quoted] the result is A.
                return (OrganisationElement) target.getReferences().iterator().next();
            }
            else if (i instanceof FinancialUnitSubTotal) {
                // A subtotal contributes the first of its references in iteration order, or null
                // when it has none.
                FinancialUnitSubTotal subTotal = (FinancialUnitSubTotal) i;
                
                if (subTotal.getReferences().isEmpty()) {
                    return null;
                }
                return (OrganisationElement) subTotal.getReferences().iterator().next();
            }
            return null;
        }
    }
    
	/**
	 * Reads workspace OIDs and their two flags from Workspace elements, then rebuilds the config's
	 * workspace containers in element order.
	 */
	private static class MyWorkspaceFinalizer implements XMLImportFinalizer.Finalizer {
        private final long reportNodeOID;
        private final WorkspaceWrapper[] workspaceWrappers;

        private MyWorkspaceFinalizer(long reportNodeOID, List<LNElement> workspaceElements) {
            this.reportNodeOID = reportNodeOID;
            workspaceWrappers = new WorkspaceWrapper[workspaceElements.size()];

            for (int i = 0; i < workspaceElements.size(); i++) {
                LNElement elem = workspaceElements.get(i);

                // A missing flag attribute counts as true. A present one goes through
                // Boolean.valueOf, which is true only for "true" in any letter case, so a value
                // like "yes" gives false. Elements written by getLNXMLElement always carry both
                // attributes.
                String exportValuesStr = elem.getValue("exportValues");
                String exportAccountsStr = elem.getValue("exportAccounts");
                workspaceWrappers[i] = new WorkspaceWrapper(Long.parseLong(elem.getValue("workspaceOID")),
                                                            exportValuesStr == null || Boolean.valueOf(exportValuesStr),
                                                            exportAccountsStr == null || Boolean.valueOf(exportAccountsStr));
            }
        }

        @Override
        public void execute() {
            // Each wrapper becomes a new persistent WorkspaceContainer, so every import creates
            // fresh container objects.
            List<WorkspaceContainer> workspaceContainers = new ArrayList<WorkspaceContainer>();

            for (WorkspaceWrapper wrapper : workspaceWrappers) {
                Workspace workspace = (Workspace) IdentifiableManager.current().getIdentifiableThrowRuntimeException(wrapper.workspaceOID);
                workspaceContainers.add(new WorkspaceContainer(workspace, wrapper.exportValues, wrapper.exportAccounts));
            }
            ((AbstractDBExportConfig) ((ReportNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(reportNodeOID)).getConfig()).setWorkspaceContainers(workspaceContainers);
        }
    }

	/**
	 * Plain holder for one parsed Workspace element between the finalizer's constructor and
	 * execute; it is not persisted.
	 */
	private static class WorkspaceWrapper {
        private long workspaceOID;
        private boolean exportValues;
        private boolean exportAccounts;

        private WorkspaceWrapper(long workspaceOID, boolean exportValues, boolean exportAccounts)  {
            this.workspaceOID = workspaceOID;
            this.exportValues = exportValues;
            this.exportAccounts = exportAccounts;
        }
    }
	
	/**
	 * Persistent pairing of a workspace with its two export flags. The persistence layer reaches
	 * its three fields by index 0 to 2 through the _ln_ methods.
	 */
	@Persistent
    public static class WorkspaceContainer extends DefaultPersistentObject implements DefaultObjectGraphMember {
		/**
		 * Workspace to export values from
		 */
        private Workspace workspace;
        /**
         * Whether values of the workspace are to be exported
         */
        private boolean exportValues;
        /**
         * Whether accounts that are mapped out of the workspace from the chart
         * of accounts defined in the source model are to be exported (values
         * are exported as sub-values of the account)
         */
        private boolean exportAccounts;

        /**
         * Inside this nested class, these constants hide the outer class's slot constants of the
         * same names, so workspaceSlot is 0 here and 1 outside.
         */
        private static int workspaceSlot = 0;
        private static int exportValuesSlot = 1;
        private static int exportAccountsSlot = 2;
        private static int spareSlot = 3;

        /**
         * Package-private constructor used by the workspace finalizer and doSetPanelData. register
         * reads the workspace field directly instead of going through the getter.
         */
        WorkspaceContainer(Workspace workspace, boolean exportValues, boolean exportAccounts) {
            this.workspace = workspace;
            this.exportValues = exportValues;
            this.exportAccounts = exportAccounts;
        }

        public Workspace getWorkspace() {
            return workspace;
        }

        public boolean isExportValues() {
            return exportValues;
        }

        public boolean isExportAccounts() {
            return exportAccounts;
        }

        /**
         * Unlike the outer class, the indexes are not shifted past any superclass field: 0 is the
         * workspace, 1 and 2 are the flags, and anything else throws IllegalStateException.
         */
        public Object _ln_getFieldValue(int index) {
            switch (index) {
                case 0:
                    return this.workspace;
                case 1:
                    return this.exportValues;
                case 2:
                    return this.exportAccounts;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        /**
         * The flags are unboxed from Boolean, so a null value for index 1 or 2 throws
         * NullPointerException.
         */
        public void _ln_setFieldValue(int index, Object value) {
            switch (index) {
                case 0:
                    this.workspace = (Workspace) value;
                    return;
                case 1:
                    this.exportValues = (Boolean) value;
                    return;
                case 2:
                    this.exportAccounts = (Boolean) value;
                    return;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        /**
         * Has to match the three cases handled by the index-based accessors.
         */
        @Override
        public int _ln_getFieldCount() {
            return 3;
        }

        public String _ln_getFieldName(int index) {
            switch (index) {
                case 0:
                    return "workspace";
                case 1:
                    return "exportValues";
                case 2:
                    return "exportAccounts";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        /**
         * None of the three fields is kept as swap data.
         */
        public boolean _ln_isSwappedField(int index) {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        private Object readField(int index, Transaction transaction) {
            return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
        }

        private void writeField(Object value, int index, Transaction transaction) {
            _ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
        }

        private Object readSwapField(int index, Transaction transaction) {
            return transaction.readSwapData(this, index + super._ln_getFieldCount());
        }

        private void writeSwapField(Object value, int index, Transaction transaction) {
            transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
        }

        /**
         * Constructor for the persistence layer; it assigns none of the three fields itself.
         */
        public WorkspaceContainer(LogConstructorElement element) {
            super(element);
        }

        public WorkspaceContainer(InstanceConstructorElement element) {
            super(element);
        }

        /**
         * Gives back the same exception, so a caller that rethrows it rethrows the original.
         */
        private static IllegalStateException unwrapException(IllegalStateException e) {
            return e;
        }
    }

    /**
     * Map keys shared by fillPanelData and doSetPanelData. The panel side has to use the same
     * strings under which each list is put and read.
     */
    private static String consolidationUnitListKey = "consolidationUnitList";
    private static String workspaceListKey = "workspaceList";
    private static String valuationLevelListKey = "valuationLevelList";
    private static String timeLevelMapKey = "timeLevelMap";
    private static String objectIdKey = "objectID";

    /**
     * Each slot gets an empty persistent collection in the current transaction. The setters clear
     * and refill these collections in place, so they must exist before any setter runs.
     */
    public AbstractDBExportConfig(ReportNode reportNode) {
        super(reportNode);
        Transaction transaction = Transaction.current();
        writeField(new PersistentArrayList(), consolidatableSlot, transaction);
        writeField(new PersistentArrayList(), workspaceSlot, transaction);
        writeField(new PersistentArrayList(), valuationLevelSlot, transaction);
        writeField(new PersistentHashMap(), timeLevelSlot, transaction);
    }

    /**
     * The collections are created before importXml because importXml clears each one before
     * queuing its finalizer.
     */
    public AbstractDBExportConfig(LNElement xmlElement, ReportNode node) {
        super(node);
        Transaction transaction = Transaction.current();
        writeField(new PersistentArrayList(), consolidatableSlot, transaction);
        writeField(new PersistentArrayList(), workspaceSlot, transaction);
        writeField(new PersistentArrayList(), valuationLevelSlot, transaction);
        writeField(new PersistentHashMap(), timeLevelSlot, transaction);
        importXml(xmlElement);
    }
    
    /**
     * A new container with fixed values is built on each call.
     */
    @Override
    public NodePermissionContainer getNodePermissionContainer() {
        return new NodePermissionContainer(true, true, true, NodePermissionContainer.NeededFinancialAreaReadAccess.NONE);
    }

    /**
     * Converts each stored collection into panel containers and identifiable views, and puts them
     * into data under the shared keys along with the node OID.
     */
    @Override
    public void fillPanelData(Map<String, Object> data) {
        Transaction transaction = Transaction.current();
        List<Object> wsContainers = new ArrayList<Object>();
        for (Iterator<?> i = ((PersistentList<?>) readField(workspaceSlot, transaction)).iterator(); i.hasNext();) {
            WorkspaceContainer wsContainer = (WorkspaceContainer) i.next();
            Workspace ws = wsContainer.getWorkspace();
            wsContainers.add(new WorkspaceListElementContainer(ws.createIdentifiableView(), wsContainer.isExportValues(), wsContainer.isExportAccounts()));
        }
        List<Object> consolidatables = new ArrayList<Object>();
        for (Iterator<?> i = ((PersistentList<?>) readField(consolidatableSlot, transaction)).iterator(); i.hasNext();) {
        	OrganisationElement consolidatable = (OrganisationElement) i.next();
        	// The cast requires every stored consolidatable to be a FinancialValueHolder as well
        	// as an OrganisationElement, otherwise ClassCastException is thrown here.
        	consolidatables.add(((FinancialValueHolder) consolidatable).createIdentifiableView());
        }
        List<Object> valuationLevels = new ArrayList<Object>();
        for (Iterator<?> i = ((PersistentList<?>) readField(valuationLevelSlot, transaction)).iterator(); i.hasNext();) {
            ValuationLevel vl = (ValuationLevel) i.next();
            valuationLevels.add(vl.createIdentifiableView());
        }
        List<Object> timeLevels = new ArrayList<Object>();
        for (Iterator<?> i = ((PersistentMap<?, ?>) readField(timeLevelSlot, transaction)).entrySet().iterator(); i.hasNext();) {
        	Map.Entry e = (Map.Entry) i.next();
            TimeLevel timeLevel = (TimeLevel) e.getKey();

            // The stored period string becomes a month range running from the period's first to
            // its last month. Unlike getTimeLevelMap, this range is not clamped to the time
            // level's usable months.
            Period period = PeriodFactory.createPeriod((String) e.getValue());
            timeLevels.add(new TimeLevelListElementContainer(timeLevel.getObjectID(),
                                                             PeriodFactory.createMonthRange(period.getFirstMonth(),
                                                                                            period.getLastMonth())));
        }
        data.put(workspaceListKey, wsContainers);
        data.put(consolidationUnitListKey, consolidatables);
        data.put(valuationLevelListKey, valuationLevels);
        data.put(timeLevelMapKey, timeLevels);
        // The node OID is sent as a decimal string.
        data.put(objectIdKey, Long.toString(getNodeOID()));
    }

    /**
     * Each of the four keys must map to a list, or the list iteration throws NullPointerException.
     * Each setter fires its own listener notification, so one call notifies four times.
     */
    @Override
    protected void doSetPanelData(Map<String, Object> data) {

        // construct the Workspace list
    	List<?> list = (List<?>) data.get(workspaceListKey);
    	List<WorkspaceContainer> wsContainers = new ArrayList<WorkspaceContainer>();
    	for (Iterator<?> i = list.iterator(); i.hasNext();) {
    		WorkspaceListElementContainer wsc = (WorkspaceListElementContainer) i.next();
    		// Entries that are null or have an OID of zero or below are skipped. Every remaining
    		// OID must resolve to a Workspace.
    		if (wsc == null || wsc.getObjectID() <= 0) {
    			continue;
    		}
    		Workspace ws = (Workspace) IdentifiableManager.current()
                                    			.getIdentifiableThrowRuntimeException(wsc.getObjectID());
    		WorkspaceContainer container = new WorkspaceContainer(ws, wsc.isExportValues(), wsc.isExportAccounts());
    		wsContainers.add(container);
    	}
        setWorkspaceContainers(wsContainers);
        
        // construct the ValuationLevel list
        list = (List<?>) data.get(valuationLevelListKey);
        // This list must hold ValuationLevel objects, not views. Nulls are removed from the
        // caller's own list, so that list must support Iterator.remove, and the cleaned list is
        // then handed to the setter.
        for (Iterator<?> i = list.iterator(); i.hasNext();) {
        	ValuationLevel vl = (ValuationLevel) i.next();
        	if(vl == null) {
        		i.remove();
        	}
        }
        setValuationLevels((List<ValuationLevel>) list);

        // construct the TimeLevel map
    	list = (List<?>) data.get(timeLevelMapKey);
        Map<TimeLevel, String> tlMap = new HashMap<TimeLevel, String>();
        for (Iterator<?> i = list.iterator(); i.hasNext();) {
        	TimeLevelListElementContainer tllc = (TimeLevelListElementContainer) i.next();
        	if (tllc == null || tllc.getObjectID() <= 0) {
        		continue;
        	}
        	TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current()
                            							.getIdentifiableThrowRuntimeException(tllc.getObjectID());
        	// makePersistent turns the panel's month range into the period string that is stored.
        	// Because this map is a HashMap, a time level sent twice keeps the later range.
        	tlMap.put(timeLevel, (tllc.getMonthRange()).makePersistent());
        }
        setTimeLevelPeriods(tlMap);
        
        // construct the consolidatable list
        list = (List<?>) data.get(consolidationUnitListKey);
        // Entries are cast to FinancialValueHolder, and nulls are removed in place as for
        // valuation levels. The cast of the cleaned list to List<OrganisationElement> is not
        // checked here.
        for (Iterator<?> i = list.iterator(); i.hasNext();) {
        	FinancialValueHolder  cu = (FinancialValueHolder) i.next();
        	if(cu == null) {
        		i.remove();
        	}
        }
        setConsolidatables((List<OrganisationElement>) list);
    }

    /**
     * Fills copy with this config's four selections. Copy's own collections are cleared and
     * refilled, so copy does not share collections with this config, but it does hold the same
     * element objects, including the same WorkspaceContainer instances. copy is returned.
     */
    public ReportConfig createCopy(AbstractDBExportConfig copy) {
        Transaction transaction = Transaction.current();
        copy.setConsolidatables((PersistentList<OrganisationElement>) readField(consolidatableSlot, transaction));
        copy.setWorkspaceContainers((PersistentList<WorkspaceContainer>) readField(workspaceSlot, transaction));
        copy.setValuationLevels((PersistentList<ValuationLevel>) readField(valuationLevelSlot, transaction));
        copy.setTimeLevelPeriods((PersistentMap<TimeLevel, String>) readField(timeLevelSlot, transaction));
        return copy;
    }
    
    /**
     * The stored list is returned wrapped by CollectionUtil.unmodifiableList; changes have to go
     * through the setters.
     */
    public List<OrganisationElement> getConsolidatableList() {
        Transaction transaction = Transaction.current();
        return CollectionUtil.unmodifiableList((PersistentList<OrganisationElement>) readField(consolidatableSlot, transaction));
    }

    /**
     * Builds a new list of the workspaces in container order, leaving out the export flags.
     */
    public List<Workspace> getWorkspaces() {
        Transaction transaction = Transaction.current();
        List<Workspace> workspaces = new ArrayList<Workspace>();
        for (Iterator<?> i = ((PersistentList<?>) readField(workspaceSlot, transaction)).iterator(); i.hasNext();) {
            WorkspaceContainer container = (WorkspaceContainer) i.next();
            workspaces.add(container.getWorkspace());
        }
        return CollectionUtil.unmodifiableList(workspaces);
    }

    public List<WorkspaceContainer> getWorkspaceContainers() {
        Transaction transaction = Transaction.current();
        return CollectionUtil.unmodifiableList((PersistentList<WorkspaceContainer>) readField(workspaceSlot, transaction));
    }

    public List<ValuationLevel> getValuationLevels() {
        Transaction transaction = Transaction.current();
        return CollectionUtil.unmodifiableList((PersistentList<ValuationLevel>) readField(valuationLevelSlot, transaction));
    }

    /**
     * Each call builds a new map from every stored time level to its period clamped by
     * clampedMonthRange.
     */
    public Map<TimeLevel, MonthRange> getTimeLevelMap() {
        Transaction transaction = Transaction.current();
        Map<TimeLevel, MonthRange> timeLevels = new HashMap<TimeLevel, MonthRange>();
        for (Iterator<TimeLevel> i = ((PersistentMap<TimeLevel, String>) readField(timeLevelSlot, transaction)).keySet().iterator(); i.hasNext();) {
            TimeLevel timeLevel = i.next();
            timeLevels.put(timeLevel, clampedMonthRange(timeLevel));
        }
        return timeLevels;
    }

    /**
     * Registers every consolidatable, valuation level, time-level key and container workspace, so
     * that subjectKilled hears of their deletion.
     */
    @Override
    public void register(ListenerRegistrationHelper helper) {
        Transaction transaction = Transaction.current();
        helper.registerAll((PersistentList) readField(consolidatableSlot, transaction));
        helper.registerAll((PersistentList) readField(valuationLevelSlot, transaction));
        helper.registerAll(((PersistentMap) readField(timeLevelSlot, transaction)).keySet());
        for (Iterator<?> i = ((PersistentList<?>) readField(workspaceSlot, transaction)).iterator(); i.hasNext();) {

            WorkspaceContainer wrapper = (WorkspaceContainer) i.next();
            helper.register(wrapper.workspace);
        }
    }

    /**
     * Dispatches on the subject's type and removes it from the matching collection. The
     * consolidatable list is matched through FinancialValueHolder, the same type that
     * fillPanelData and getLNXMLElement cast to.
     */
    @Override
    public void subjectKilled(PersistentListenerSubject subject) {
        Transaction transaction = Transaction.current();
        if (subject instanceof FinancialValueHolder) {
            ((PersistentList<?>) readField(consolidatableSlot, transaction)).remove(subject);
        }
        else if (subject instanceof ValuationLevel) {
            ((PersistentList<?>) readField(valuationLevelSlot, transaction)).remove(subject);
        }
        else if (subject instanceof TimeLevel) {
            ((PersistentMap<?, ?>) readField(timeLevelSlot, transaction)).remove(subject);
        }
        else if (subject instanceof Workspace) {
            // The list is read again on every pass. Only the first container whose workspace
            // equals the subject is removed before the loop stops, so a workspace listed twice
            // loses one entry per call.
            for (int i = 0; i < ((PersistentList<?>) readField(workspaceSlot, transaction)).size(); i++) {
                WorkspaceContainer container = (WorkspaceContainer) ((PersistentList<?>) readField(workspaceSlot, transaction)).get(i);
                if(container.getWorkspace().equals(subject)) {
                    ((PersistentList<?>) readField(workspaceSlot, transaction)).remove(container);
                    break;
                }
            }
        }
        // The edit event is scheduled for every subject, even one that matched no entry.
        scheduleModelEditEvent();
    }

    /**
     * True only when all four collections exist and are non-empty. For example, a config with
     * workspaces, valuation levels and consolidatables but no time levels gives false. The checks
     * stop at the first failing one.
     */
    public boolean configurationComplete() {
        Transaction transaction = Transaction.current();
        return readField(consolidatableSlot, transaction) != null && !((PersistentList<?>) readField(consolidatableSlot, transaction)).isEmpty() &&
               readField(valuationLevelSlot, transaction) != null && !((PersistentList<?>) readField(valuationLevelSlot, transaction)).isEmpty() &&
               readField(timeLevelSlot, transaction) != null && !((PersistentMap<?, ?>) readField(timeLevelSlot, transaction)).isEmpty() &&
               readField(workspaceSlot, transaction) != null && !((PersistentList<?>) readField(workspaceSlot, transaction)).isEmpty();
    }

    /**
     * All four setters keep the existing persistent collection in its slot, clear it, add the new
     * entries, and then fire a listener change. Lists keep duplicates, while the time-level map
     * keeps one period per key.
     */
    private void setConsolidatables(List<OrganisationElement> consolidatables) {
        Transaction transaction = Transaction.current();
        ((PersistentList<OrganisationElement>) readField(consolidatableSlot, transaction)).clear();
        ((PersistentList<OrganisationElement>) readField(consolidatableSlot, transaction)).addAll(consolidatables);
        fireListenerModified();
    }
    
    private void setWorkspaceContainers(List<WorkspaceContainer> containers) {
        Transaction transaction = Transaction.current();
        ((PersistentList<WorkspaceContainer>) readField(workspaceSlot, transaction)).clear();
        ((PersistentList<WorkspaceContainer>) readField(workspaceSlot, transaction)).addAll(containers);
        fireListenerModified();
    }

    private void setValuationLevels(List<ValuationLevel> valuationLevels) {
        Transaction transaction = Transaction.current();
        ((PersistentList<ValuationLevel>) readField(valuationLevelSlot, transaction)).clear();
        ((PersistentList<ValuationLevel>) readField(valuationLevelSlot, transaction)).addAll(valuationLevels);
        fireListenerModified();
    }

    private void setTimeLevelPeriods(Map<TimeLevel, String> timeLevelPeriods) {
        Transaction transaction = Transaction.current();
        ((PersistentMap<TimeLevel, String>) readField(timeLevelSlot, transaction)).clear();
        ((PersistentMap<TimeLevel, String>) readField(timeLevelSlot, transaction)).putAll(timeLevelPeriods);
        fireListenerModified();
    }
    
    /**
     * Clamps the stored period to the time level's usable range by taking the later of the two
     * first months and the earlier of the two last months. For a stored January–December against a
     * usable March–October, the result is March–October.
     */
    private MonthRange clampedMonthRange(TimeLevel timeLevel) {
        Transaction transaction = Transaction.current();
        MonthRange monthRange = PeriodFactory.createPeriod((String) ((PersistentMap<?, ?>) readField(timeLevelSlot, transaction)).get(timeLevel)).toMonthRange();
        MonthRange timeLevelRange = timeLevel.getUsableMonthRange();

        Month lower = monthRange.getFirstMonth().compareTo(timeLevelRange.getFirstMonth()) < 0 ? timeLevelRange.getFirstMonth() 
                                                                                           : monthRange.getFirstMonth();
        Month upper = monthRange.getLastMonth().compareTo(timeLevelRange.getLastMonth()) > 0 ? timeLevelRange.getLastMonth() 
                                                                                          : monthRange.getLastMonth();
        return PeriodFactory.createMonthRange(lower, upper);
    }

    /**
     * Writes one child per entry, in this order: ConsolidationValueHolder, ValuationLevel,
     * Workspace, TimeLevel, each carrying the OID attribute that importXml reads back. Null
     * entries, and containers without a workspace, are left out.
     */
    @Override
    public LNElement getLNXMLElement(String name) {
        Transaction transaction = Transaction.current();
        LNElement xmlElement = new LNElement(name, true);

        for (Iterator<?> i = ((PersistentList<?>) readField(consolidatableSlot, transaction)).iterator(); i.hasNext();) {
        	OrganisationElement oe = (OrganisationElement) i.next();
        	FinancialValueHolder consolidatable = (FinancialValueHolder) oe;
            if (consolidatable != null) {
                LNElement elem = new LNElement("ConsolidationValueHolder");

                elem.setAttribute("consolidatableOID", XMLUtil.toString(consolidatable.getObjectID()));
                xmlElement.addChild(elem);
            }
        }
        for (Iterator<?> i = ((PersistentList<?>) readField(valuationLevelSlot, transaction)).iterator(); i.hasNext();) {
            ValuationLevel valuationLevel = (ValuationLevel) i.next();
            if (valuationLevel != null) {
                LNElement elem = new LNElement("ValuationLevel");
                elem.setAttribute("valuationLevelOID", XMLUtil.toString(valuationLevel.getObjectID()));
                xmlElement.addChild(elem);
            }
        }
        for (Iterator<?> i = ((PersistentList<?>) readField(workspaceSlot, transaction)).iterator(); i.hasNext();) {
            WorkspaceContainer container = (WorkspaceContainer) i.next();
            if (container != null) {
                Workspace workspace = container.getWorkspace();
                if (workspace != null) {
                    LNElement elem = new LNElement("Workspace");
                    elem.setAttribute("workspaceOID", XMLUtil.toString(workspace.getObjectID()));
                    elem.setAttribute("exportValues", XMLUtil.toString(container.isExportValues()));
                    elem.setAttribute("exportAccounts", XMLUtil.toString(container.isExportAccounts()));
                    xmlElement.addChild(elem);
                }
            }
        }
        for (Iterator<?> i = ((PersistentMap<?, ?>) readField(timeLevelSlot, transaction)).entrySet().iterator(); i.hasNext();) {
        	Map.Entry e = (Map.Entry) i.next();
        	TimeLevel timeLevel = (TimeLevel) e.getKey();
            if (timeLevel != null) {
            	String period = (String) e.getValue();
                LNElement elem = new LNElement("TimeLevel");
                elem.setAttribute("timeLevelOID", XMLUtil.toString(timeLevel.getObjectID()));
                // The period string is written unchanged, and MyTimeLevelFinalizer restores it
                // unchanged.
                elem.setAttribute("period", XMLUtil.toString(period));
                xmlElement.addChild(elem);
            }
        }
        return xmlElement;
    }
    
    /**
     * Clears each collection now and queues one finalizer per collection with the global
     * XMLImportFinalizer. The referenced objects therefore need to exist only when the finalizers
     * run, and each finalizer replaces its collection, even with an empty list.
     */
    private void importXml(LNElement xmlElement) {
        Transaction transaction = Transaction.current();
    	((PersistentList<?>) readField(consolidatableSlot, transaction)).clear();
        List<LNElement> children = xmlElement.getChildren("ConsolidationValueHolder");
        // The newer ConsolidationValueHolder elements take precedence. The legacy "Consolidatable"
        // reader is queued only when none of them is present.
        if (!children.isEmpty()) {
        	XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new MyConsolidatableFinalizer(getNodeOID(),
                                                                                                     children));
        }
        else {
            // legacy check
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new MyLegacyConsolidatableFinalizer(getNodeOID(),
                                                                                                              xmlElement.getChildren("Consolidatable")));
        }
        ((PersistentList<?>) readField(valuationLevelSlot, transaction)).clear();
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new MyValuationLevelFinalizer(getNodeOID(),
                                                                                                    xmlElement.getChildren("ValuationLevel")));
        ((PersistentList<?>) readField(workspaceSlot, transaction)).clear();
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new MyWorkspaceFinalizer(getNodeOID(),
                                                                                               xmlElement.getChildren("Workspace")));
        ((PersistentMap<?, ?>) readField(timeLevelSlot, transaction)).clear();
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new MyTimeLevelFinalizer(getNodeOID(),
                                                                                               xmlElement.getChildren("TimeLevel")));
    }
    
    /*
     * --------------------------------------------------------------------
     * Persistence field access
     * --------------------------------------------------------------------
     */

    private static int consolidatableSlot = 0;
    /**
     * Slot numbers are local to this class. readField and writeField add 1, so consolidatable slot
     * 0 lands on persistence index 1, after the superclass's index 0, and time-level slot 3 lands
     * on index 4.
     */
    private static int workspaceSlot = 1;
    private static int valuationLevelSlot = 2;
    private static int timeLevelSlot =  3;

    /**
     * Backing fields that only the _ln_ accessors read or assign directly.
     */
    private PersistentList<OrganisationElement> consolidatableList;
    private PersistentList<WorkspaceContainer> workspaceContainers;
    private PersistentList<ValuationLevel> valuationLevels;
    private PersistentMap<TimeLevel, String> timeLevelPeriods;
    private static int spareSlot = 4;

    /**
     * Constructor for the persistence layer; unlike the other constructors, it creates no
     * collections.
     */
    public AbstractDBExportConfig(LogConstructorElement element) {
        super(element);
    }

    public AbstractDBExportConfig(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Index 0 goes to the superclass. Indexes 1 to 4 map to the fields through index - 1: for
     * example, index 3 becomes case 2 and returns valuationLevels. Higher indexes throw
     * IllegalStateException.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        try {
            if(index < 1) {
                return super._ln_getFieldValue(index);
            }
        }
        catch(IllegalStateException e) {
            // The superclass's exception is passed through unchanged by unwrapException.
            throw unwrapException(e);
        }

        switch(index - 1) {
            case 0:
                return this.consolidatableList;
            case 1:
                return this.workspaceContainers;
            case 2:
                return this.valuationLevels;
            case 3:
                return this.timeLevelPeriods;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Uses the same index split as _ln_getFieldValue. The unchecked casts trust that the
     * persistence layer passes the collection type that belongs to each index.
     */
    @Override
    public void _ln_setFieldValue(int index, Object value) {
        try {
            if(index < 1) {
                super._ln_setFieldValue(index, value);
                return;
            }
        }
        catch(IllegalStateException e) {
            throw unwrapException(e);
        }

        switch(index - 1) {
            case 0:
                this.consolidatableList = (PersistentList<OrganisationElement>)value;
                return;
            case 1:
                this.workspaceContainers = (PersistentList<WorkspaceContainer>)value;
                return;
            case 2:
                this.valuationLevels = (PersistentList<ValuationLevel>)value;
                return;
            case 3:
                this.timeLevelPeriods = (PersistentMap<TimeLevel, String>)value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Five fields: the superclass's one plus the four here. The count has to stay in step with the
     * index < 1 split in the accessors.
     */
    @Override
    public int _ln_getFieldCount() {
        return 5;
    }

    /**
     * For three of the fields, the names returned differ from the Java field names; only
     * "consolidatableList" matches its field.
     */
    @Override
    public String _ln_getFieldName(int index) {
        try {
            if(index < 1) {
                return super._ln_getFieldName(index);
            }
        }
        catch(IllegalStateException e) {
            throw unwrapException(e);
        }

        switch(index - 1) {
            case 0:
                return "consolidatableList";
            case 1:
                return "workspaceList";
            case 2:
                return "valuationLevelList";
            case 3:
                return "timeLevelMap";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * None of the four collections is kept as swap data.
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        try {
            if(index < 1) {
                return super._ln_isSwappedField(index);
            }
        }
        catch(IllegalStateException e) {
            throw unwrapException(e);
        }

        switch(index - 1) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Turns a local slot into a persistence index by adding 1 and reads it through the change
     * manager in the given transaction. writeField below uses the same offset.
     */
    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 1, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 1, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    private static IllegalStateException unwrapException(IllegalStateException e) {
        return e;
    }
}
