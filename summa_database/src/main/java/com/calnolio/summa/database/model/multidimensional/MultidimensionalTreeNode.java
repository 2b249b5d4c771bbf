/*
 * Abstract base for nodes of a multidimensional tree that keeps three persistent values after the
 * superclass's ten fields: a description holder, a continue-on-error flag and a task handler.
 * Every read and write of these values goes through the current transaction's change manager,
 * which reaches the plain fields through the _ln_ index methods, so the index constants and those
 * switches must agree. Panel data, XML import and export, and copying each move the flag and a
 * description copy between the node and a map, an element or a new instance. The auto-task hooks
 * push an execution state onto every AssistantNode found by the node's tree iterator.
 */
package com.calnolio.summa.database.model.multidimensional;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.util.DescriptionSupport;
import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.autoexecute.AutoStorable;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.task.TaskableHandler;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.summa.database.apps.AssistantNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.Utils;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.fi.ExecutionStateAutoExecutableResult;
import com.calnolio.summa.shared.fi.StateOwner;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MultidimensionalTreeNode extends Node implements Navigatable, PersistentPropertyChangeListener, StateOwner, MediaDocumentProvider, DescriptionSupportHolder, AutoTaskable, Taskable, AutoStorable<ExecutionStateAutoExecutableResult>, DefaultObjectGraphMember
{
    private DescriptionSupport descriptionSupport;
    private boolean continueExecutionOnError;
    private TaskableHandler taskableHandler;

    /**
     * Creates a fresh node in the current transaction. The task handler is stored first because
     * getSymbol and the task methods read it from its slot. Then an empty description holder bound
     * to this node is stored and the folder symbol is set.
     */
    MultidimensionalTreeNode() {
        super();

        Transaction txn = Transaction.current();
        initTaskableHandler();
        setPersistentField(DescriptionSupport.createNewInstance(this), descriptionSupportIndex, txn);
        setSymbol(Symbol.FOLDER_2_16);
    }

    /**
     * Rebuilds a node from XML. The superclass reads its own part of the element, and the task
     * handler is always created new rather than read. The flag and the description come from
     * initFromXMLElement.
     */
    MultidimensionalTreeNode(LNElement pElem) {
        super(pElem);
        initTaskableHandler();
        initFromXMLElement(pElem);
    }

    /**
     * Returns null, not an empty array, when a subclass adds no section class names, so callers
     * must handle null.
     */
    public String[] getDPSectionJavaClassNamesForTaskView() {
        // none by default
        return null;
    }

    /**
     * Final, so every subclass shows the symbol chosen by the task handler, which gets the origin
     * symbol as its input.
     */
    @Override
    @NotNull
    public final Symbol getSymbol() {
        Transaction txn = Transaction.current();
        return ((TaskableHandler) getPersistentField(taskableHandlerIndex, txn)).getSymbol(getOriginSymbol());
    }

    /**
     * The superclass symbol is adjusted by the current configuration state before the task handler
     * sees it.
     */
    public Symbol getOriginSymbol() {
        return getCurrentConfigurationState().adjustSymbol(super.getSymbol());
    }

    public void addTaskNode(TaskNode taskNode) {
        Transaction txn = Transaction.current();
        ((TaskableHandler) getPersistentField(taskableHandlerIndex, txn)).addTaskNode(this, taskNode);
    }

    @Override
    public Set<TaskNode> getTaskNodes() {
        Transaction txn = Transaction.current();
        return ((TaskableHandler) getPersistentField(taskableHandlerIndex, txn)).getTaskNodes();
    }

    public List<NavigationPoint> getTaskNodeNavigationPoints() {
        Transaction txn = Transaction.current();
        return ((TaskableHandler) getPersistentField(taskableHandlerIndex, txn)).getTaskNodeNavigationPoints();
    }

    public void scheduleTaskNodeModelEditEvent() {
        Transaction txn = Transaction.current();
        ((TaskableHandler) getPersistentField(taskableHandlerIndex, txn)).scheduleTaskNodeModelEditEvent();
    }

    /**
     * The lambda runs only when the caller executes it, and it then marks every assistant in this
     * node's tree as RUNNING.
     */
    public Optional<DatabaseAccess.Executable> getOptionalTaskBeforeAutoTaskStart() {
        return Optional.of(() -> setAssistantsExecutionState(StateOwner.ExecutionState.RUNNING));
    }

    /**
     * The exception message is not used; every assistant in the tree is marked ERROR.
     */
    public Optional<DatabaseAccess.Executable> getOptionalTaskOnAutoTaskException(String exceptionMessage) {
        return Optional.of(() -> setAssistantsExecutionState(StateOwner.ExecutionState.ERROR));
    }

    /**
     * Copies the state of a finished auto run onto every assistant in the tree.
     */
    @Override
    public void store(ExecutionStateAutoExecutableResult executionResult) {
        setAssistantsExecutionState(executionResult.getExecutionState());
    }

    /**
     * Builds a context keyed by this node's object ID. It holds the execution container of each
     * AssistantNode met by the tree iterator, in iteration order, and holds none when the tree has
     * no assistants.
     */
    public AutoExecutionClassContext getAutoTaskExecutionContext() {
        final SimpleAssistantAutoExecutionContext context = new SimpleAssistantAutoExecutionContext(getObjectID());

        final Iterator<AssistantNode> i = new IteratorUtil.ClassFilterIterator<AssistantNode>(getTreeIterator(), AssistantNode.class);

        while (i.hasNext()) {
            context.addNode(i.next().getAutoExecutionNodeContainer());
        }

        return context;
    }

    /**
     * Narrows the superclass tree to the multidimensional type. A tree of another type fails with
     * ClassCastException, and null passes through.
     */
    @Nullable @Override
    public InnerMultidimensionalTree getTree() {
        return (InnerMultidimensionalTree) super.getTree();
    }

    @Override
    @NotNull
    public DescriptionSupport getDescriptionSupport() {
        Transaction txn = Transaction.current();
        return (DescriptionSupport) getPersistentField(descriptionSupportIndex, txn);
    }


    @Override
    public MediaDocument getMediaDocument() {
        Transaction txn = Transaction.current();
        return ((DescriptionSupport) getPersistentField(descriptionSupportIndex, txn)).getMediaDocument();
    }

    /**
     * Writes into the existing description holder rather than replacing it, then schedules a model
     * edit event so that listeners see the change.
     */
    public void setMediaDocument(MediaDocument pMediaDocument) {
        Transaction txn = Transaction.current();
        ((DescriptionSupport) getPersistentField(descriptionSupportIndex, txn)).setMediaDocument(pMediaDocument);
        scheduleModelEditEvent();
    }

    public boolean isContinueExecutionOnError()
    {
        Transaction txn = Transaction.current();
        return (Boolean) getPersistentField(continueOnErrorIndex, txn);
    }

    public void setContinueExecutionOnError(boolean continueExecutionOnError)
    {
        Transaction txn = Transaction.current();
        // The flag is stored boxed, and every change made here schedules a model edit event,
        // whereas newInstance writes the slot directly without one.
        setPersistentField(Boolean.valueOf(continueExecutionOnError), continueOnErrorIndex, txn);
        scheduleModelEditEvent();
    }

    /**
     * Execution and configuration state are worked out by Utils from this node on each call and
     * are not stored in any slot.
     */
    @Override
    public ExecutionState getCurrentExecutionState() {
        return Utils.getCurrentExecutionState(this);
    }

    @Override
    public ConfigurationState getCurrentConfigurationState() {
        return Utils.getCurrentConfigurationState(this);
    }

    /**
     * Final. The superclass applies its part first, then the flag and the description are taken
     * from the map, and the subclass hook runs last so it sees the updated node. The map must hold
     * a Boolean under continueExecutionOnError, because a missing entry fails with
     * NullPointerException when it is unboxed.
     */
    @Override
    public final void setPanelData(Map<String, Object> pPanelData) {
        super.setPanelData(pPanelData);
        setContinueExecutionOnError((Boolean) pPanelData.get("continueExecutionOnError"));
        setMediaDocument((MediaDocument) pPanelData.get("descriptionMediaDocument"));

        setAdditionalPanelData(pPanelData);
    }


    /**
     * Starts from the superclass map and adds this node's keys. The subclass hook runs last, so it
     * can add keys or replace any of these.
     */
    @Override
    @NotNull
    public final Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String, Object> result = super.getPanelData();

        result.put("oid", getObjectID());
        result.put("key_type", getType());
        result.put("descriptionMediaDocument", getMediaDocument());
        result.put("symbol", getSymbol());
        result.put("rowFormatID", getRowFormatID());
        result.put("executionState", getCurrentExecutionState());
        result.put("configurationState", getCurrentConfigurationState());
        result.put("continueExecutionOnError", ((Boolean) getPersistentField(continueOnErrorIndex, txn)).booleanValue());

        addAdditionalData(result);

        return result;
    }

    /**
     * A killed subject causes no change at this level, and subclasses may override this.
     */
    public void subjectKilled(PersistentListenerSubject pSubject) {
        // do nothing in general
    }

    /**
     * Only checks that a name is present; no other rule on the name applies at this level.
     */
    protected void validateName(NameData pNameData) {
        IdentifiableUtil.validateNamePresence(pNameData);
    }

    protected void addAdditionalData(Map<String, Object> pData) {
        // do nothing in general
    }

    protected void setAdditionalPanelData(Map<String, Object> pData) {
        // do nothing in general
    }

    /**
     * Used during copying. The new node joins the tree of its new parent, not this node's tree,
     * and gets this node's flag and a description copy bound to itself. Both go through setters,
     * so the flag change schedules an edit event. The new node must be a MultidimensionalTreeNode
     * and the new parent a Node, or the casts fail.
     */
    protected void configureNode(@NotNull CopyContext context, @NotNull Node newNode) {
        Transaction txn = Transaction.current();
        MultidimensionalTreeNode newMultidimensionalTreeNode = (MultidimensionalTreeNode) newNode;
        newMultidimensionalTreeNode.setTree(((Node) context.getNewParent()).getTree());
        newMultidimensionalTreeNode.setContinueExecutionOnError((Boolean) getPersistentField(continueOnErrorIndex, txn));
        newMultidimensionalTreeNode.setDescriptionSupport(((DescriptionSupport) getPersistentField(descriptionSupportIndex, txn)).createCopy(newMultidimensionalTreeNode));
    }

    /**
     * The subclass creates the bare instance. Then the flag and a description copy owned by the
     * new node are written straight into its slots, so unlike configureNode no edit event is
     * scheduled here.
     */
    protected HierarchyElement newInstance(CopyContext context) {
        Transaction txn = Transaction.current();
        MultidimensionalTreeNode newMultidimensionalTreeNode = newInstanceOfYourself(context);
        newMultidimensionalTreeNode.setPersistentField(Boolean.valueOf(((Boolean) getPersistentField(continueOnErrorIndex, txn)).booleanValue()), continueOnErrorIndex, txn);
        newMultidimensionalTreeNode.setPersistentField(((DescriptionSupport) getPersistentField(descriptionSupportIndex, txn)).createCopy(newMultidimensionalTreeNode), descriptionSupportIndex, txn);

        return newMultidimensionalTreeNode;
    }

    /**
     * Replaces the holder in its slot without scheduling a model edit event.
     */
    void setDescriptionSupport(DescriptionSupport pDescriptionSupport) {
        Transaction txn = Transaction.current();
        setPersistentField(pDescriptionSupport, descriptionSupportIndex, txn);
    }

    /**
     * Type label published in panel data under key_type.
     */
    @NotNull
    protected abstract UIText getType();

    /**
     * Each concrete subclass returns a new instance of its own type, and newInstance fills in the
     * shared fields afterwards.
     */
    protected abstract MultidimensionalTreeNode newInstanceOfYourself(CopyContext context);

    /**
     * The task handler is killed only after the superclass has done its part of the kill.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> pHints) {
        Transaction txn = Transaction.current();
        super.doKill(pHints);
        ((TaskableHandler) getPersistentField(taskableHandlerIndex, txn)).kill();
    }

    /**
     * Always installs a new handler bound to this node, replacing any handler already stored.
     */
    private void initTaskableHandler() {
        Transaction txn = Transaction.current();
        setPersistentField(new TaskableHandler(this), taskableHandlerIndex, txn);
    }

    /**
     * Filters the tree iterator down to AssistantNode entries and sets the same state on each one;
     * nodes of other types are skipped.
     */
    private void setAssistantsExecutionState(ExecutionState executionState) {
        final Iterator<AssistantNode> i = new IteratorUtil.ClassFilterIterator<AssistantNode>(getTreeIterator(), AssistantNode.class);

        i.forEachRemaining((AssistantNode assistantNode) -> {
            assistantNode.setExecutionState(executionState);
        });
    }

    /**
     * Writes the flag as a true or false attribute and the description as a child named
     * DescriptionSupport, which initFromXMLElement reads back in its third check.
     */
    protected void fillXMLElement2(LNElement elem) {
        Transaction txn = Transaction.current();
        elem.setAttribute("continueOnError", String.valueOf(((Boolean) getPersistentField(continueOnErrorIndex, txn)).booleanValue()));
        elem.addChild(((DescriptionSupport) getPersistentField(descriptionSupportIndex, txn)).getLNXMLElement("DescriptionSupport"));
    }

    /**
     * The flag defaults to false when the attribute is missing. The description is looked up in a
     * fixed order: a legacy Description child wins, then a descriptionSupport child, then a
     * DescriptionSupport child. The first match is imported and the method returns; when none is
     * present, an empty holder is created.
     */
    private void initFromXMLElement(LNElement elem) {
        Transaction txn = Transaction.current();
        setPersistentField(Boolean.valueOf(XMLUtil.getBoolean(elem, "continueOnError", false)), continueOnErrorIndex, txn);

        if (elem.getChild("Description") != null) {   // legacy "Description" element
            setPersistentField(DescriptionSupport.createNewInstance(this, PersistentMediaDocument.fromXMLElement(elem, "Description", "description", getObjectID())), descriptionSupportIndex, txn);
        }
        else {
            try {
                if (elem.getChild("descriptionSupport") != null) {    // lower-case element name
                    setPersistentField(DescriptionSupport.doXMLImport(this, elem.getChild("descriptionSupport")), descriptionSupportIndex, txn);
                    return;
                }
            } catch (java.lang.IllegalStateException e) {
                // The IllegalStateException from the import is rethrown unchanged.
                throw unwrapIllegalState(e);
            }

            try {
                if (elem.getChild("DescriptionSupport") != null) {    // element name as written by fillXMLElement2
                    setPersistentField(DescriptionSupport.doXMLImport(this, elem.getChild("DescriptionSupport")), descriptionSupportIndex, txn);
                    return;
                }
            } catch (java.lang.IllegalStateException e) {
                throw unwrapIllegalState(e);
            }

            setPersistentField(DescriptionSupport.createNewInstance(this), descriptionSupportIndex, txn);    // no description present
        }

    }


    /**
     * Maps absolute slots to fields. Indices below 10 belong to the superclass and 10 to 12 to
     * this class; any index above 12 throws. For example, getPersistentField(taskableHandlerIndex)
     * asks for 2 + 10 = 12, which lands in case 2 here.
     */
    @Override public Object _ln_getFieldValue(int pIndex) {
        try {
            if (pIndex < 10) { return super._ln_getFieldValue(pIndex); }
        } catch (java.lang.IllegalStateException e) {
            throw unwrapIllegalState(e);
        }
        switch (pIndex - 10)
        {
            case 0: return descriptionSupport;
            case 1: return continueExecutionOnError;
            case 2: return taskableHandler;
            default: throw new IllegalStateException("wrong index: " + pIndex);
        }
    }

    /**
     * Uses the same slot layout as _ln_getFieldValue. A null value for slot 11 fails when it is
     * unboxed into the primitive field.
     */
    @Override public void _ln_setFieldValue(int pIndex, Object pValue) {
        try {
            if (pIndex < 10) { super._ln_setFieldValue(pIndex, pValue); return; }
        } catch (java.lang.IllegalStateException e) {
            throw unwrapIllegalState(e);
        }
        switch (pIndex - 10)
        {
            case 0: descriptionSupport = (DescriptionSupport) pValue; return;
            case 1: continueExecutionOnError = (Boolean) pValue; return;
            case 2: taskableHandler = (TaskableHandler) pValue; return;
            default: throw new IllegalStateException("wrong index: " + pIndex);
        }
    }

    /**
     * Ten superclass fields plus descriptionSupport, continueExecutionOnError and taskableHandler,
     * so this count must change together with the switches and the index constants.
     */
    @Override public int _ln_getFieldCount() {
        return 10 + 3;
    }

    @Override public String _ln_getFieldName(int pIndex) {
        try {
            if (pIndex < 10) { return super._ln_getFieldName(pIndex); }
        } catch (java.lang.IllegalStateException e) {
            throw unwrapIllegalState(e);
        }
        try {
            switch (pIndex - 10)
            {
                case 0: return "descriptionSupport";
                case 1: return "continueExecutionOnError";
                case 2: return "taskableHandler";
                default: throw new IllegalStateException("wrong index: " + pIndex);
            }
        } catch (java.lang.IllegalStateException e) {
            throw unwrapIllegalState(e);
        }
    }

    /**
     * None of the three fields is swapped, so their values go through the change manager and not
     * through swap data.
     */
    @Override public boolean _ln_isSwappedField(int pIndex) {
        try {
            if (pIndex < 10) { return super._ln_isSwappedField(pIndex); }
        } catch (java.lang.IllegalStateException e) {
            throw unwrapIllegalState(e);
        }
        try {
            switch (pIndex - 10)
            {
                case 0: return false;
                case 1: return false;
                case 2: return false;
                default: throw new IllegalStateException("wrong index: " + pIndex);
            }
        } catch (java.lang.IllegalStateException e) {
            throw unwrapIllegalState(e);
        }
    }

    // field values go through the change manager, after the 10 fields of the superclass
    private Object getPersistentField(int pIndex, Transaction pTXN) {
        return _ln_getChangeManager(pTXN).getFieldValue(this, pIndex + 10, pTXN);
    }

    private void setPersistentField(Object pValue, int pIndex, Transaction pTXN) {
        _ln_getChangeManager(pTXN).setFieldValue(this, pIndex + 10, pValue, pTXN);
    }

    private Object getSwapField(int pIndex, Transaction pTXN) {
        return pTXN.readSwapData(this, pIndex + super._ln_getFieldCount());
    }

    private void setSwapField(Object pValue, int pIndex, Transaction pTXN) {
        pTXN.writeSwapData(this, pIndex + super._ln_getFieldCount(), (Data) pValue);
    }
    /**
     * Relative slot numbers passed to getPersistentField and setPersistentField, each offset by 10
     * to reach the matching _ln_ switch case.
     */
    private static int descriptionSupportIndex = 0;
    private static int continueOnErrorIndex = 1;
    private static int taskableHandlerIndex = 2;
    private static int spareIndex = 3;

    /**
     * These constructors leave all field setup to the superclass chain; no handler or description
     * is created here.
     */
    public MultidimensionalTreeNode(LogConstructorElement pLCE) { super(pLCE); }
    public MultidimensionalTreeNode(InstanceConstructorElement pICE) { super(pICE); }

    /**
     * Returns the given exception as it is, so each catch above rethrows the original
     * IllegalStateException.
     */
    private static IllegalStateException unwrapIllegalState(java.lang.IllegalStateException e) { return e; }
}
