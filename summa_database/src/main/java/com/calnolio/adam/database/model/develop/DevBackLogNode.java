/*
 * Stores a saved backlog view as a persistent tree node. A filter type picks which index to draw
 * candidate entries from, a formula condition over named variables narrows them, and a persisted
 * list keeps the user's ordering together with a set of object IDs flagged as new. setPanelData
 * writes the condition, filter type and variable mappings, then rebuilds the stored order through
 * refreshEntries; getPanelData recomputes the filtered set and merges it with that order through
 * buildSortedContainers. All six persistent values sit in slots after the ten inherited ones and
 * are reached through the transaction's change manager, and XML import restores the entry list
 * later in a finalizer.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.BackLogEntryContainer;
import com.calnolio.adam.shared.develop.DevVariableDelegate;
import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.lisa.util.formula.FormulaResultDataType;
import com.calnolio.lisa.util.formula.cup.DefaultFormulaContext;
import com.calnolio.lisa.util.formula.cup.FormulaFormatter;
import com.calnolio.lisa.util.formula.cup.FormulaParseException;
import com.calnolio.lisa.util.formula.cup.FormulaParserProxy;
import com.calnolio.lisa.util.formula.cup.nodes.ParseTreeNode;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TreesHierarchyXMLSupport;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class DevBackLogNode extends Node implements PersistentListener, DefaultObjectGraphMember {

    /**
     * Client section class names that getDPSectionJavaClassNames hands to
     * DPSectionJavaClassNameInfo.create.
     */
    private static String[] dpSectionClassNames = {
            "com.calnolio.adam.client.sections.develop.DevBackLogDPSection"
    };
    /**
     * XML attribute names shared by fillXMLElement2 and importFromXml; the finalizer reads
     * "objectID" as a literal, so it must stay equal to objectIdAttribute.
     */
    private static String objectIdAttribute = "objectID";
    private static String variableNameAttribute = "variableName";
    /**
     * Backing fields for the six persistent slots: formula text, a FilterType constant name,
     * formula variable to FilterVariable name (or null), object IDs flagged new, the ordered
     * entries and column identifiers. The class's own code reaches them only through readField and
     * writeField with the current transaction.
     */
    private String condition;
    private String filterType;
    private PersistentMap<String, String> variableDelegatesMap;
    private PersistentSet<Long> isNewSet;
    private PersistentList<BackLogEntry> sortedBackLogEntries;
    private PersistentList<String> columnIdentifiers;

    /**
     * Slot positions relative to this class; readField and writeField add 10 to skip the inherited
     * slots, so condition is slot 10 and columnIdentifiers slot 15. The order must match every
     * switch in the _ln_ methods below; reservedIndex evaluates to 6.
     */
    private static int conditionIndex = 0;
    private static int filterTypeIndex = conditionIndex + 1;
    private static int variableDelegatesIndex = filterTypeIndex + 1;
    private static int isNewIndex = variableDelegatesIndex + 1;
    private static int sortedBackLogEntriesIndex = isNewIndex + 1;
    private static int columnIdentifiersIndex = sortedBackLogEntriesIndex + 1;
    private static int reservedIndex = columnIdentifiersIndex + 1;

    /**
     * Sets filter type DEV_FEATURES and empty collections but leaves condition unwritten; later
     * methods cast and mutate the collection slots in place, so they must exist before any other
     * call.
     */
    public DevBackLogNode() {
        super();
        Transaction tx = Transaction.current();
        writeField(FilterType.DEV_FEATURES.name(), filterTypeIndex, tx);
        writeField(new PersistentHashMap(), variableDelegatesIndex, tx);
        writeField(new PersistentHashSet(), isNewIndex, tx);
        writeField(new PersistentArrayList(), sortedBackLogEntriesIndex, tx);
        writeField(new PersistentArrayList(), columnIdentifiersIndex, tx);
        setSymbol(getDefaultSymbol());
    }

    /**
     * Writes the same defaults before importFromXml, because the import adds into the existing
     * set, map and list rather than replacing them.
     */
    public DevBackLogNode(LNElement element) {
        super(element);
        Transaction tx = Transaction.current();
        writeField(FilterType.DEV_FEATURES.name(), filterTypeIndex, tx);
        writeField(new PersistentHashMap(), variableDelegatesIndex, tx);
        writeField(new PersistentHashSet(), isNewIndex, tx);
        writeField(new PersistentArrayList(), sortedBackLogEntriesIndex, tx);
        writeField(new PersistentArrayList(), columnIdentifiersIndex, tx);
        importFromXml(element);
    }

    /**
     * Both filter keys carry the stored filter type. The container list is recomputed from the
     * current indexes and condition on every call instead of being read back as stored.
     */
    @Override
    public @NotNull Map<String, Object> getPanelData() {
        Transaction tx = Transaction.current();
        Map<String, Object> panelData = super.getPanelData();
        panelData.put("oid", getObjectID());
        panelData.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.DEV_BACK_LOG_NODE).getTypeName());
        panelData.put("devCondition", (String) readField(conditionIndex, tx));
        panelData.put("devVariableDelegatesList", buildVariableDelegates());
        panelData.put("sortedDevContainerList", buildSortedContainers());
        panelData.put("devBackLogFilter", getFilterType());
        panelData.put("devBackLogViewFilter", getFilterType());
        panelData.put("devBackLogColumnIdentifiers", getColumnIdentifiers());
        return panelData;
    }

    /**
     * The order of steps matters: the condition is written first because storeVariableDelegates
     * keeps delegates only for a non-empty condition; the filter type is updated before
     * refreshEntries, which loads candidates by the stored type; and the returned change flag
     * makes refreshEntries discard the client ordering and setColumnIdentifiers clear the columns.
     */
    @Override
    public void setPanelData(Map<String, Object> panelData) {
        Transaction tx = Transaction.current();
        super.setPanelData(panelData);
        writeField((String) panelData.get("devCondition"), conditionIndex, tx);
        boolean filterChanged = updateFilterType((FilterType) panelData.get("devBackLogFilter"));
        storeVariableDelegates((List<DevVariableDelegate>) panelData.get("devVariableDelegatesList"));
        refreshEntries((List<BackLogEntryContainer>) panelData.get("sortedDevContainerList"), filterChanged);
        setColumnIdentifiers((List<String>) panelData.get("devBackLogColumnIdentifiers"), filterChanged);
    }

    public @NotNull Symbol getDefaultSymbol() {
        return Symbol.FILTER_16;
    }

    public void devNodeCreated() {
        scheduleModelEditEvent();
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.DEV_BACK_LOG_NODE;
    }

    /**
     * Adds the node to the backlog class index on top of the superclass indexing; removeFromIndex
     * undoes both in the same order.
     */
    @Override
    protected void addToIndex() {
        super.addToIndex();
        SummaIndexManager.current().getDevBackLogNodeClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getDevBackLogNodeClassIndex().remove(this);
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    /**
     * No child types are offered for this node.
     */
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }

    /**
     * Gives the copy its own delegate map and column list, filled from this node's values, and
     * shares the immutable condition and filter type strings. The entry list and new-set are not
     * copied, so the copy keeps the empty ones from the no-argument constructor that newInstance
     * calls.
     */
    protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
        Transaction tx = Transaction.current();
        DevBackLogNode dbln = (DevBackLogNode) node;
        dbln.writeField(new PersistentHashMap(), variableDelegatesIndex, tx);
        for (Map.Entry<String, String> entry : ((PersistentMap<String, String>) readField(variableDelegatesIndex, tx)).entrySet()) {
            ((PersistentMap<String, String>) dbln.readField(variableDelegatesIndex, tx)).put(entry.getKey(), entry.getValue());
        }
        dbln.writeField(new PersistentArrayList((PersistentList<String>) readField(columnIdentifiersIndex, tx)), columnIdentifiersIndex, tx);
        dbln.writeField(readField(conditionIndex, tx), conditionIndex, tx);
        dbln.writeField(readField(filterTypeIndex, tx), filterTypeIndex, tx);
    }

    protected HierarchyElement newInstance(CopyContext context) {
        return new DevBackLogNode();
    }

    /**
     * Subscribes to every entry in the stored order, so deleting any listed entry reaches
     * subjectKilled.
     */
    @Override
    public void register(ListenerRegistrationHelper registrationHelper) {
        Transaction tx = Transaction.current();
        for (BackLogEntry be : (PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx)) {
            registrationHelper.register(be);
        }
    }

    /**
     * The subjects registered in register are all BackLogEntry instances, which makes the cast
     * hold.
     */
    public void subjectKilled(PersistentListenerSubject subject) {
        removeBackLogEntry((BackLogEntry) subject);
    }

    /**
     * Removes the entry's ID from the new-set as well as from the order; a model edit event is
     * scheduled only when the list actually contained the entry, so an entry that was already gone
     * causes no event.
     */
    void removeBackLogEntry(BackLogEntry entry) {
        Transaction tx = Transaction.current();
        ((PersistentSet<Long>) readField(isNewIndex, tx)).remove(entry.getObjectID());
        boolean found = ((PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx)).remove(entry);
        if (found) {
            scheduleModelEditEvent();
        }
    }

    /**
     * Replaces all mappings with the given list, storing each FilterVariable by its name or null
     * when the delegate is null. With an empty condition the map is left empty; a variable name
     * that occurs twice keeps its last delegate.
     */
    private void storeVariableDelegates(List<DevVariableDelegate> newSet) {
        Transaction tx = Transaction.current();
        ((PersistentMap<String, String>) readField(variableDelegatesIndex, tx)).clear();
        if (!StringUtil.isEmpty((String) readField(conditionIndex, tx))) {
            for (DevVariableDelegate newVariable : newSet) {
                ((PersistentMap<String, String>) readField(variableDelegatesIndex, tx)).put(
                        newVariable.getVariableName(), newVariable.getDelegate() == null
                        ? null : newVariable.getDelegate().name());
            }
        }
    }

    /**
     * Inverse of storeVariableDelegates; FilterVariable.valueOf throws if a stored name is not a
     * constant of that enum.
     */
    private List<DevVariableDelegate> buildVariableDelegates() {
        Transaction tx = Transaction.current();
        List<DevVariableDelegate> varDelList = new ArrayList<DevVariableDelegate>();
        for (Map.Entry<String, String> delegatesEntry : ((PersistentMap<String, String>) readField(variableDelegatesIndex, tx)).entrySet()) {
            varDelList.add(new DevVariableDelegate(delegatesEntry.getKey(),
                    delegatesEntry.getValue() == null ? null : FilterVariable.valueOf(delegatesEntry.getValue())));
        }
        return varDelList;
    }

    /**
     * Rebuilds the stored order from scratch. When the filter type is unchanged, client entries
     * that still pass the filter keep their position and flag; all other passing entries are
     * appended and flagged new. Example: filtered {A,B,C}, containers [C old, X, A new] gives
     * order [C,A], new {A}; then B is appended, giving [C,A,B] and new {A,B}. X is dropped, but
     * its ID must still resolve or the lookup throws.
     */
    private void refreshEntries(List<BackLogEntryContainer> containers, boolean isNewFilter) {
        Transaction tx = Transaction.current();
        ((PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx)).clear();
        ((PersistentSet<Long>) readField(isNewIndex, tx)).clear();
        List<BackLogEntry> filteredEntries = filterEntriesByCondition(loadCandidateEntries());
        if (!isNewFilter) {
            for (BackLogEntryContainer cont : containers) {
                BackLogEntry entry = (BackLogEntry) IdentifiableManager.current().getIdentifiableThrowRuntimeException(cont.getObjectID());
                if (filteredEntries.contains(entry)) {
                    ((PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx)).add(entry);
                    if (cont.isNew()) {
                        ((PersistentSet<Long>) readField(isNewIndex, tx)).add(cont.getObjectID());
                    }
                }
            }
        }
        // Leaves only the passing entries the client did not place, which are then added at the
        // end in index order.
        filteredEntries.removeAll((PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx));
        for (BackLogEntry be : filteredEntries) {
            ((PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx)).add(be);
            ((PersistentSet<Long>) readField(isNewIndex, tx)).add(be.getObjectID());
        }
        // The entries that register subscribes to have changed, so the listener framework is
        // notified before the model edit event.
        fireListenerModified();
        scheduleModelEditEvent();
    }

    /**
     * Collects every element of the index chosen by the stored filter type; FilterType.valueOf
     * throws IllegalArgumentException if the stored name is not a constant.
     */
    private List<BackLogEntry> loadCandidateEntries() {
        Transaction tx = Transaction.current();
        List<BackLogEntry> entries = new ArrayList<BackLogEntry>();
        FilterType type = FilterType.valueOf((String) readField(filterTypeIndex, tx));
        switch (type) {
            case DEV_ORDERS: {
                IteratorUtil.buildList(SummaIndexManager.current().getDevOrderNodeClassIndex().getAllElements(), entries);
                break;
            }
            case DEV_FEATURES: {
                IteratorUtil.buildList(SummaIndexManager.current().getDevFeatureNodeClassIndex().getAllElements(), entries);
                break;
            }
            case FEATURES: {
                IteratorUtil.buildList(SummaIndexManager.current().getFeatureIndex().getAllElements(), entries);
                break;
            }
            case RFCS: {
                IteratorUtil.buildList(SummaIndexManager.current().getRfcClassIndex().getAllElements(), entries);
                break;
            }
            case SPECS: {
                IteratorUtil.buildList(SummaIndexManager.current().getSpecClassIndex().getAllElements(), entries);
                break;
            }
            case TICKETS: {
                IteratorUtil.buildList(SummaIndexManager.current().getTicketClassIndex().getAllElements(), entries);
                break;
            }
            case TRAININGS: {
                IteratorUtil.buildList(SummaIndexManager.current().getTrainingClassIndex().getAllElements(), entries);
                break;
            }
            case VIDEOS: {
                IteratorUtil.buildList(SummaIndexManager.current().getVideoClassIndex().getAllElements(), entries);
                break;
            }
            // Reached only for a FilterType constant not handled by any case above.
            default: throw new IllegalArgumentException("snh: FilterType is unknown");
        }
        return entries;
    }

    /**
     * Parses the condition once and evaluates it per candidate, keeping an entry only when the
     * formula is BOOLEAN-typed for that entry and yields true. Any FormulaParseException returns
     * all candidates unfiltered, in their original order.
     */
    private List<BackLogEntry> filterEntriesByCondition(List<BackLogEntry> candidates) {
        Transaction tx = Transaction.current();
        List<BackLogEntry> resultList = new ArrayList<BackLogEntry>();
        try {
            // Both context maps are reused across candidates; each entry overwrites the values for
            // the same variable names, so nothing from an earlier entry survives under a mapped
            // variable.
            Map<String, Object> formulaValueContext = new HashMap<String, Object>();
            ParseTreeNode formulaSelector = FormulaParserProxy.parseSelection((String) readField(conditionIndex, tx));
            Map<String, FormulaResultDataType> formulaDataTypeContext = new HashMap<String, FormulaResultDataType>();
            for (BackLogEntry entry : candidates) {
                populateFormulaContext(formulaValueContext, formulaDataTypeContext, entry);
                DefaultFormulaContext context = DefaultFormulaContext.create(formulaValueContext, formulaDataTypeContext);
                // A formula whose type is not BOOLEAN for this entry drops the entry without an
                // error.
                if (formulaSelector.getDataType(context) == FormulaResultDataType.BOOLEAN) {
                    Boolean selected = (Boolean) formulaSelector.getResult(context);
                    if (selected) {
                        resultList.add(entry);
                    }
                }
            }
        } catch (FormulaParseException fpe) {
            // A condition that cannot be parsed filters nothing.
            resultList.addAll(candidates);
        }
        return resultList;
    }

    /**
     * Binds each formula variable that has a delegate to the entry's value for that FilterVariable
     * and its data type; variables mapped to null are skipped and so are absent from a fresh
     * context.
     */
    private void populateFormulaContext(Map<String, Object> formulaValueContext,
                                        Map<String, FormulaResultDataType> formulaDataTypeContext, BackLogEntry entry) {
        Transaction tx = Transaction.current();
        for (Map.Entry<String, String> entryVariable : ((PersistentMap<String, String>) readField(variableDelegatesIndex, tx)).entrySet()) {
            String formulaVar = entryVariable.getKey();
            if (entryVariable.getValue() == null) {
                continue;
            }
            FilterVariable filterVar = FilterVariable.valueOf(entryVariable.getValue());
            formulaValueContext.put(formulaVar, entry.getFilterValue(filterVar));
            formulaDataTypeContext.put(formulaVar, filterVar.getDataType());
        }
    }

    /**
     * Read-only merge for the panel: stored entries still passing the filter keep their order, and
     * passing entries not yet stored are appended and shown new. Example: stored [A,B], new {B},
     * filtered {B,C} gives [B,C] with both flagged new, while A is hidden. Nothing is written back
     * until setPanelData runs refreshEntries.
     */
    private List<BackLogEntryContainer> buildSortedContainers() {
        Transaction tx = Transaction.current();
        List<BackLogEntryContainer> containers = new ArrayList<BackLogEntryContainer>();
        List<BackLogEntry> sortedFilteredList = new ArrayList<BackLogEntry>();
        // Starts from every stored new ID; only IDs of listed entries are consulted when the
        // containers are built.
        Set<Long> newEntries = new HashSet<Long>((PersistentSet<Long>) readField(isNewIndex, tx));
        //given order - add all entries that are contained in the filtered list by condition
        List<BackLogEntry> filteredEntries = filterEntriesByCondition(loadCandidateEntries());
        for (BackLogEntry be : (PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx)) {
            if (filteredEntries.contains(be)) {
                sortedFilteredList.add(be);
                if (((PersistentSet<Long>) readField(isNewIndex, tx)).contains(be.getObjectID())) {
                    newEntries.add(be.getObjectID());
                }
            }
        }
        //append entries not yet in the sorted list and mark them as new
        filteredEntries.removeAll(sortedFilteredList);
        // Entries not in the stored order are always presented as new.
        for (BackLogEntry be : filteredEntries) {
            newEntries.add(be.getObjectID());
        }
        sortedFilteredList.addAll(filteredEntries);
        //build list containers
        for (BackLogEntry entry : sortedFilteredList) {
            // Each container carries the entry's own data plus the new flag looked up by object
            // ID.
            containers.add(entry.createContainer(newEntries.contains(entry.getObjectID())));
        }
        return containers;
    }

    /**
     * Compares constant names, so newFilter must not be null; only a real change writes the slot
     * and schedules an edit event.
     */
    private boolean updateFilterType(FilterType newFilter) {
        Transaction tx = Transaction.current();
        boolean filterChanged = !((String) readField(filterTypeIndex, tx)).equals(newFilter.name());
        if (filterChanged) {
            writeField(newFilter.name(), filterTypeIndex, tx);
            scheduleModelEditEvent();
        }
        return filterChanged;
    }

    private FilterType getFilterType() {
        Transaction tx = Transaction.current();
        return FilterType.valueOf((String) readField(filterTypeIndex, tx));
    }

    /**
     * Appends without touching the new-set; used by the import finalizer, which fires one listener
     * notification per entry.
     */
    private void addBackLogEntry(BackLogEntry entry) {
        Transaction tx = Transaction.current();
        ((PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx)).add(entry);
        fireListenerModified();
    }

    /**
     * Returns a plain copy, so callers cannot change the persistent list through the result.
     */
    private List<String> getColumnIdentifiers() {
        Transaction tx = Transaction.current();
        return new ArrayList<String>((PersistentList<String>) readField(columnIdentifiersIndex, tx));
    }

    /**
     * A changed filter clears the stored columns and ignores the given list; otherwise the list is
     * copied into a new persistent list that replaces the old one.
     */
    private void setColumnIdentifiers(List<String> columns, boolean isNewFilterList) {
        Transaction tx = Transaction.current();
        if (isNewFilterList) {
            ((PersistentList<String>) readField(columnIdentifiersIndex, tx)).clear();
            return;
        }
        writeField(new PersistentArrayList<String>(columns), columnIdentifiersIndex, tx);
    }

    /**
     * Exports the condition and filter type as attributes and one child element each for new IDs,
     * ordered entries, variable delegates and column identifiers; DevNode children appear in
     * stored order, which the finalizer relies on.
     */
    protected void fillXMLElement2(LNElement element) {
        Transaction tx = Transaction.current();
        element.setAttribute("condition", XMLUtil.toString((String) readField(conditionIndex, tx)));
        element.setAttribute("filterType", XMLUtil.toString((String) readField(filterTypeIndex, tx)));
        for (Long objectID : (PersistentSet<Long>) readField(isNewIndex, tx)) {
            LNElement isnew = new LNElement("IsNew");
            isnew.setAttribute(objectIdAttribute, XMLUtil.toString(objectID.longValue()));
            element.addChild(isnew);
        }
        for (BackLogEntry beln : (PersistentList<BackLogEntry>) readField(sortedBackLogEntriesIndex, tx)) {
            LNElement dnln = new LNElement("DevNode");
            dnln.setAttribute(objectIdAttribute, XMLUtil.toString(beln.getObjectID()));
            element.addChild(dnln);
        }
        for (Map.Entry<String, String> varDelegate : ((PersistentMap<String, String>) readField(variableDelegatesIndex, tx)).entrySet()) {
            LNElement delegate = new LNElement("VariableDelegate");
            delegate.setAttribute(variableNameAttribute, XMLUtil.toString(varDelegate.getKey()));
            delegate.setAttribute("filterVariableName", XMLUtil.toString(varDelegate.getValue()));
            element.addChild(delegate);
        }
        for (String colId : (PersistentList<String>) readField(columnIdentifiersIndex, tx)) {
            LNElement colIdentifier = new LNElement("ColumnIdentifier");
            colIdentifier.setAttribute("columnIdentifierValue", colId);
            element.addChild(colIdentifier);
        }
    }

    /**
     * Restores condition and filter type, then normalises them: two filter type names are turned
     * into DEV_ORDERS with an empty condition, and some delegates are renamed while the condition
     * text is rewritten to match. DevNode children are not read here.
     */
    private void importFromXml(LNElement element) {
        Transaction tx = Transaction.current();
        writeField(XMLUtil.getString(element, "condition"), conditionIndex, tx);
        writeField(XMLUtil.getString(element, "filterType"), filterTypeIndex, tx);
        // These two stored names are replaced by DEV_ORDERS, and the condition is cleared along
        // with them.
        if (((String) readField(filterTypeIndex, tx)).equals("DEV_PROTOTYPES_AND_ORDERS")
                || ((String) readField(filterTypeIndex, tx)).equals("DEV_PROTOTYPES")) {
            writeField(FilterType.DEV_ORDERS.name(), filterTypeIndex, tx);
            writeField("", conditionIndex, tx);
        }
        // New-set IDs are taken as plain longs; they are not checked against any entry.
        for (LNElement isnew : (List<LNElement>) (List) element.getChildren("IsNew")) {
            ((PersistentSet<Long>) readField(isNewIndex, tx)).add(XMLUtil.getLong(isnew, objectIdAttribute));
        }
        for (LNElement delegate : (List<LNElement>) (List) element.getChildren("VariableDelegate")) {
            String varName = XMLUtil.getString(delegate, "filterVariableName");
            String variableName = XMLUtil.getString(delegate, variableNameAttribute);
            // The four leader variables are replaced by the matching team-list variables, and
            // comparisons on the formula variable become CONTAINS through rewriteEqualsToContains
            // before the delegate is stored.
            if ("PD_LEADER".equals(varName)) {
                varName = FilterVariable.PD_TEAM_LIST.name();
                rewriteEqualsToContains(variableName);
            } else if ("SD_LEADER".equals(varName)) {
                varName = FilterVariable.SD_TEAM_LIST.name();
                rewriteEqualsToContains(variableName);
            } else if ("DOC_LEADER".equals(varName)) {
                varName = FilterVariable.DOC_TEAM_LIST.name();
                rewriteEqualsToContains(variableName);
            } else if ("QA_LEADER".equals(varName)) {
                varName = FilterVariable.QA_TEAM_LIST.name();
                rewriteEqualsToContains(variableName);
            }
            ((PersistentMap<String, String>) readField(variableDelegatesIndex, tx)).put(variableName, varName);
            // For a RELEASE delegate under DEV_FEATURES, "var = x" becomes "var CONTAINS x"; the
            // lookbehind skips names preceded by a word character. Example with variable rel: "rel
            // = 5" gives "rel CONTAINS 5", while "xrel = 5" and "5 = rel" stay unchanged.
            if (SimpleCategories.RELEASE.name().equals(varName) && ((String) readField(filterTypeIndex, tx)).equals(FilterType.DEV_FEATURES.name())) {
                writeField(((String) readField(conditionIndex, tx)).replaceAll("(?<!\\w)" + variableName + "\\s*=\\s*", variableName + " CONTAINS "), conditionIndex, tx);
            }
        }
        for (LNElement colId : (List<LNElement>) (List) element.getChildren("ColumnIdentifier")) {
            ((PersistentList<String>) readField(columnIdentifiersIndex, tx)).add(XMLUtil.getString(colId, "columnIdentifierValue"));
        }
        // A finalizer registered with the current import resolves the DevNode object IDs into
        // entries and appends them in document order.
        TreesHierarchyXMLSupport.currentFinalizer().addFinalizer(new DevBackLogNodeXMLFinalizer(getObjectID(), element));
    }

    /**
     * Works on space-separated tokens: when a token equals the variable name, an "=" right after
     * it, or failing that right before it, becomes CONTAINS. Example with variable lead: "lead =
     * 'a' AND x > 1" gives "lead CONTAINS 'a' AND x > 1". A written form such as "lead='a'" is one
     * token and stays unchanged.
     */
    private void rewriteEqualsToContains(String variableName) {
        Transaction tx = Transaction.current();
        String condition = (String) readField(conditionIndex, tx);
        String [] conditionItems = condition.split(" ");
        for (int i = 0; i < conditionItems.length; i++) {
            if (conditionItems[i].equals(variableName)) {
                if (i < conditionItems.length - 1 && conditionItems[i + 1].equals("=")) {
                    conditionItems[i + 1] = "CONTAINS";
                } else if (i > 1 && conditionItems[i - 1].equals("=")) {
                    conditionItems[i - 1] = "CONTAINS";
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String s : conditionItems) {
            sb.append(s);
            sb.append(" ");
        }
        // The rejoined text ends with a trailing space and is passed through
        // FormulaFormatter.format before it is stored.
        writeField(FormulaFormatter.format(sb.toString()), conditionIndex, tx);
    }

    /**
     * Adds 10 to the class-relative index to reach this class's slots in the transaction's change
     * manager; writeField uses the same offset.
     */
    private Object readField(int index, Transaction tx) {
        return _ln_getChangeManager(tx).getFieldValue(this, index + 10, tx);
    }

    private void writeField(Object value, int index, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, index + 10, value, tx);
    }

    /**
     * Offsets by the superclass field count taken from super._ln_getFieldCount() instead of the
     * constant 10, reading swap data straight from the transaction.
     */
    private Object readSwappedField(int index, Transaction tx) {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Slots below 10 belong to the superclass; 10 to 15 map in order to the six backing fields,
     * and any other index throws.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 10) {
            return super._ln_getFieldValue(index);
        } else {
            switch (index - 10) {
                case 0: return condition;
                case 1: return filterType;
                case 2: return variableDelegatesMap;
                case 3: return isNewSet;
                case 4: return sortedBackLogEntries;
                case 5: return columnIdentifiers;
                default: throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 10) {
            super._ln_setFieldValue(index, value);
        } else {
            switch (index - 10) {
                case 0: condition = (String) value; break;
                case 1: filterType = (String) value; break;
                case 2: variableDelegatesMap = (PersistentMap<String, String>) value; break;
                case 3: isNewSet = (PersistentSet<Long>) value; break;
                case 4: sortedBackLogEntries = (PersistentList<BackLogEntry>) value; break;
                case 5: columnIdentifiers = (PersistentList<String>) value; break;
                default: throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    /**
     * 16 covers the inherited slots 0 to 9 plus the six slots here; it must grow together with
     * every switch when a field is added.
     */
    @Override
    public int _ln_getFieldCount() {
        return 16;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 10) {
            return super._ln_getFieldName(index);
        } else {
            switch (index - 10) {
                case 0: return "condition";
                case 1: return "filterType";
                case 2: return "variableDelegatesMap";
                case 3: return "isNewSet";
                // Slot 14 is reported as currentSortedBackLogEntries rather than the Java field
                // name sortedBackLogEntries.
                case 4: return "currentSortedBackLogEntries";
                case 5: return "columnIdentifiers";
                default: throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    /**
     * None of this class's slots is swapped, so readSwappedField and writeSwappedField are never
     * reached for them through this mapping.
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 10) {
            return super._ln_isSwappedField(index);
        } else {
            switch (index - 10) {
                case 0: return false;
                case 1: return false;
                case 2: return false;
                case 3: return false;
                case 4: return false;
                case 5: return false;
                default: throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    /**
     * Unlike the two constructors above, these two write no defaults and only pass the element to
     * the superclass.
     */
    public DevBackLogNode(LogConstructorElement element) {
        super(element);
    }

    public DevBackLogNode(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Keeps only the node's object ID and its XML element, so the node is looked up again when the
     * finalizer runs.
     */
    private static class DevBackLogNodeXMLFinalizer implements XMLImportFinalizer.Finalizer {

        private final long objectId;
        private final LNElement element;

        private DevBackLogNodeXMLFinalizer(long objectId, LNElement element) {
            this.objectId = objectId;
            this.element = element;
        }

        @Override
        public void execute() {
            // Throws at runtime if the node or any referenced entry ID does not resolve.
            DevBackLogNode thisNode = (DevBackLogNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectId);
            //added at the end to maintain sorting order
            for (LNElement beln : (List<LNElement>) (List) element.getChildren("DevNode")) {
                long entryId = XMLUtil.getLong(beln, "objectID");
                BackLogEntry entry = (BackLogEntry) IdentifiableManager.current().getIdentifiableThrowRuntimeException(entryId);
                // Appending in child order rebuilds the exported sequence; the new flags were
                // already restored by importFromXml.
                thisNode.addBackLogEntry(entry);
            }
        }
    }
}
