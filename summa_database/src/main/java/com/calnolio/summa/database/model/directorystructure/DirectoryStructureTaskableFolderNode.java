/*
 * Models a folder node in a directory-structure tree that can run as an automatic task. It gathers
 * the AssistantNode entries beneath it into an execution context, and sets their execution state
 * to running, error or the stored result as the task starts, fails or finishes. Its own persistent
 * data is a DescriptionSupport and a continue-on-error flag, held as two fields after the
 * superclass's 11 persisted fields and accessed through the current Transaction's change manager.
 * The same values move through client panel maps, XML export and import, and copying into a new
 * instance. Execution and configuration state are computed by Utils from the node.
 */
package com.calnolio.summa.database.model.directorystructure;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.DescriptionSupport;
import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.autoexecute.AutoStorable;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.workspace.NodeIDs;
import com.calnolio.summa.database.apps.AssistantNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.directorystructure.rql.DirectoryStructureTaskableFolderRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.OKStatementChangeEventCreator;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.Utils;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.fi.ExecutionStateAutoExecutableResult;
import com.calnolio.summa.shared.fi.StateOwner;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.NotNull;

public final class DirectoryStructureTaskableFolderNode extends TaskableFolderNode
    implements AutoTaskable,
            StateOwner,
            DescriptionSupportHolder,
            OKStatementChangeEventCreator,
            AutoStorable<ExecutionStateAutoExecutableResult>,
            DirectoryStructureTaskableFolderRQLCapable,
            DefaultObjectGraphMember
{

    private static String[] DP_SECTION_CLASS_NAMES = {
            "com.calnolio.summa.client.sections.directorystructure.DirectoryStructureTaskableFolderNodeDPSection"
    };

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(DP_SECTION_CLASS_NAMES);
    }

    // Indices of this class's persistent fields, counted after the superclass's fields
    private static int DESCRIPTION_SUPPORT_INDEX = 0;
    /**
     * Local index 1 maps to absolute field 12 (1 + 11) in getStoredValue and in the _ln_
     * accessors.
     */
    private static int CONTINUE_ON_ERROR_INDEX = 1;
    private static int RESERVED_INDEX = 2;

    /**
     * The persistence layer reads and writes these fields via _ln_getFieldValue and
     * _ln_setFieldValue; the class's own methods go through getStoredValue and setStoredValue with
     * the current transaction instead.
     */
    private DescriptionSupport descriptionSupport;
    private boolean continueExecutionOnError;

    /**
     * Construct a new node with an empty name.
     */
    public DirectoryStructureTaskableFolderNode()
    {
        // Delegates to the name constructor, so a default node also gets a new DescriptionSupport
        // and the taskable-folder symbol; newInstance relies on this to build copy targets.
        this((NameData) Name.NIL);

        handleDomainID();

    }

    /**
     * Create a new node with the given name and a new description support.
     */
    public DirectoryStructureTaskableFolderNode(@NotNull NameData nameData)
    {
        super(nameData);

        Transaction txn = Transaction.current();

        // Needs a current Transaction, because setStoredValue writes through that transaction's
        // change manager.
        setStoredValue(DescriptionSupport.createNewInstance(this), DESCRIPTION_SUPPORT_INDEX, txn);

        setSymbol(Symbol.TASKABLE_FOLDER_16);
        handleDomainID();

    }

    /**
     * Create a new node with the data supplied in the element.
     *
     * @param element element from which to read the data.
     */
    public DirectoryStructureTaskableFolderNode(LNElement element)
    {
        // The element is passed through legacyUpdateIconID with the folder and taskable-folder
        // icon IDs before the superclass reads it.
        super(legacyUpdateIconID(element, Symbol.FOLDER_16.getIconID(), Symbol.TASKABLE_FOLDER_16.getIconID()));

        // Local fields are read only after super has consumed the element; readFromXMLElement
        // supplies defaults for missing data.
        readFromXMLElement(element);

        handleDomainID();

    }

    @Override
    public Symbol getOriginSymbol()
    {
        // The superclass symbol is adjusted by the configuration state that Utils computes for
        // this node.
        return getCurrentConfigurationState().adjustSymbol(super.getOriginSymbol());
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData()
    {
        Transaction txn = Transaction.current();
        // Starts from the superclass map and adds this class's entries; setPanelData reads back
        // symbol, rowFormatID, descriptionMediaDocument and continueExecutionOnError, while oid,
        // key_type and the two states are only read out here.
        Map<String, Object> panelData = super.getPanelData();

        panelData.put("oid", this.getObjectID());
        panelData.put("key_type", /*$NON-NLS-1$*/ UIText.DE("Ordner"));
        panelData.put("descriptionMediaDocument", getMediaDocument());
        panelData.put("symbol", getSymbol());
        panelData.put("rowFormatID", getRowFormatID());
        panelData.put("executionState", getCurrentExecutionState());
        panelData.put("configurationState", getCurrentConfigurationState());
        // The cast unboxes the stored Boolean, so a stored value must be present.
        panelData.put("continueExecutionOnError", (boolean) getStoredValue(CONTINUE_ON_ERROR_INDEX, txn));

        return panelData;
    }

    @Override
    public void setPanelData(Map<String, Object> panelData)
    {
        Transaction txn = Transaction.current();
        super.setPanelData(panelData);

        setSymbol((Symbol)panelData.get("symbol"));
        setRowFormatID((Integer)panelData.get("rowFormatID"));
        ((DescriptionSupport) getStoredValue(DESCRIPTION_SUPPORT_INDEX, txn)).setMediaDocument((MediaDocument)panelData.get("descriptionMediaDocument"));
        // The Boolean is unboxed for the boolean parameter, so a map without
        // continueExecutionOnError throws a NullPointerException; the setter also schedules a
        // model edit event.
        setContinueExecutionOnError((Boolean)panelData.get("continueExecutionOnError"));

    }

    @Override
    public NodeID getNodeID()
    {
        return NodeIDs.DIRECTORY_STRUCTURE_TASKABLE_FOLDER;
    }

    @Override
    public AutoExecutionClassContext getAutoTaskExecutionContext()
    {

        // The context is keyed by this folder's object ID; each AssistantNode found while walking
        // this folder's tree adds its auto-execution container, in the tree iterator's order, and
        // other node types are skipped by the class filter.
        SimpleAssistantAutoExecutionContext autoTaskExecutionContext = new SimpleAssistantAutoExecutionContext(getObjectID());
        Iterator<Node> treeIterator = getTreeIterator();
        Iterator<AssistantNode> assistantNodes = new IteratorUtil.ClassFilterIterator<AssistantNode>(treeIterator, AssistantNode.class);
        while(assistantNodes.hasNext())
        {
            AssistantNode next = assistantNodes.next();
            autoTaskExecutionContext.addNode(next.getAutoExecutionNodeContainer());
        }
        return autoTaskExecutionContext;

    }

    @Override
    public Optional<DatabaseAccess.Executable> getOptionalTaskBeforeAutoTaskStart()
    {
        // The Optional is always present; the lambda runs only when the executor invokes it, then
        // marks every AssistantNode in the tree RUNNING.
        return Optional.of(()->
        {
            setAssistantExecutionState(StateOwner.ExecutionState.RUNNING);
        });

    }

    @Override
    public Optional<DatabaseAccess.Executable> getOptionalTaskOnAutoTaskException(String exceptionCause)
    {
        // The cause text is not used; every AssistantNode in the tree is set to ERROR.
        return Optional.of(()->
        {
            setAssistantExecutionState(StateOwner.ExecutionState.ERROR);
        });

    }

    @Override
    public void store(ExecutionStateAutoExecutableResult result)
    {

        // The result's state replaces the RUNNING state set before start on all AssistantNode
        // entries in the tree.
        this.setAssistantExecutionState(result.getExecutionState());

    }

    @Override
    public StateOwner.ExecutionState getCurrentExecutionState()
    {
        return Utils.getCurrentExecutionState(this);

    }

    @Override
    public StateOwner.ConfigurationState getCurrentConfigurationState()
    {
        return Utils.getCurrentConfigurationState(this);

    }

    @Override
    public MediaDocument getMediaDocument()
    {
        Transaction txn = Transaction.current();
        // Reads through the transaction's change manager, not the descriptionSupport field.
        return ((DescriptionSupport) getStoredValue(DESCRIPTION_SUPPORT_INDEX, txn)).getMediaDocument();

    }

    @NotNull
    @Override
    public DescriptionSupport getDescriptionSupport()
    {
        Transaction txn = Transaction.current();
        return (DescriptionSupport) getStoredValue(DESCRIPTION_SUPPORT_INDEX, txn);

    }

    @Override
    public void createOKStatementChangeEvent()
    {
        try
        {

            // Events are created only when logChangeEvents() allows it; then this node and each
            // DirectoryStructureTaskableFolderNode produced by the subtree walk get an event with
            // the same code 5041.
            if(logChangeEvents())
            {
                ChangeEventService.get().create(this, this, 5041);
                getFolderNodeIterator(this).forEachRemaining(
                        n->ChangeEventService.get().create(n, n, 5041));
            }
        }
        catch(IllegalStateException e)
        {
            throw wrapIllegalState(e);
        }
    }

    @Override
    public Resource getParentResource()
    {
        // The parent resource is the shared folder RQL manager taken from the current SummaRoot,
        // not the parent node.
        return SummaRoot.current().getRqlManagerAndServiceHandler().getDirectoryStructureTaskableFolderRQLManager();

    }

    public boolean isContinueExecutionOnError()
    {
        Transaction txn = Transaction.current();
        return (boolean) getStoredValue(CONTINUE_ON_ERROR_INDEX, txn);

    }

    public void setContinueExecutionOnError(boolean continueExecutionOnError)
    {
        Transaction txn = Transaction.current();
        setStoredValue(continueExecutionOnError, CONTINUE_ON_ERROR_INDEX, txn);

        // Each call schedules a model edit event, even when the value is unchanged.
        scheduleModelEditEvent();
    }

    protected void validateName(NameData name)
    {
        // Rejects names that fail IdentifiableUtil's presence check.
        IdentifiableUtil.validateNamePresence(name);
    }

    protected HierarchyElement newInstance(CopyContext copyContext)
    {

        // Copy target with an empty name; configureNode then fills it.
        return new DirectoryStructureTaskableFolderNode();

    }

    @SuppressWarnings("deprecation")
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node sourceNode)
    {
        Transaction txn = Transaction.current();
        // Despite its name, sourceNode is written to: this node's tree, description media document
        // and continue flag are copied onto it, so it must be a
        // DirectoryStructureTaskableFolderNode or the cast throws ClassCastException.
        DirectoryStructureTaskableFolderNode node = (DirectoryStructureTaskableFolderNode)sourceNode;
        node.setTree(getTree());

        ((DescriptionSupport) node.getStoredValue(DESCRIPTION_SUPPORT_INDEX, txn)).setMediaDocument(getMediaDocument());
        node.setContinueExecutionOnError((boolean)getStoredValue(CONTINUE_ON_ERROR_INDEX, txn));

    }

    protected void fillXMLElement2(LNElement domElement)
    {

        Transaction txn = Transaction.current();
        domElement.addChild(((DescriptionSupport)getStoredValue(DESCRIPTION_SUPPORT_INDEX, txn)).getLNXMLElement("DescriptionSupport"));
        // Written as "true" or "false", the attribute that readFromXMLElement parses back.
        domElement.setAttribute("continueOnError", String.valueOf((boolean) getStoredValue(CONTINUE_ON_ERROR_INDEX, txn)));

    }

    private void readFromXMLElement(LNElement domElement)
    {
        Transaction txn = Transaction.current();

        LNElement descriptionSupport = domElement.getChild("DescriptionSupport");
        try
        {
            // A missing DescriptionSupport child yields a new DescriptionSupport, so XML without
            // that child still imports.
            if(descriptionSupport == null) setStoredValue(DescriptionSupport.createNewInstance(this), DESCRIPTION_SUPPORT_INDEX, txn);
            else setStoredValue(DescriptionSupport.doXMLImport(this, descriptionSupport), DESCRIPTION_SUPPORT_INDEX, txn);
        }
        catch(IllegalStateException ex)
        {
            throw wrapIllegalState(ex);
        }

        // A missing continueOnError attribute defaults to false.
        setStoredValue(XMLUtil.getBoolean(domElement, "continueOnError", false), CONTINUE_ON_ERROR_INDEX, txn);

    }

    /**
     * Sets the given execution state on all assistant nodes in this folder's tree.
     *
     * @param executionState the state to set
     */
    private void setAssistantExecutionState(StateOwner.ExecutionState executionState)
    {

        Iterator<Node> treeIterator = this.getTreeIterator();
        // Same tree walk and class filter as getAutoTaskExecutionContext, so the state reaches the
        // same kind of nodes that were added to the execution context.
        Iterator<AssistantNode> assistantNodeIterator = new IteratorUtil.ClassFilterIterator<AssistantNode>(treeIterator, AssistantNode.class);
        assistantNodeIterator.forEachRemaining(node-> {
            node.setExecutionState(executionState);
        });
    }

    @NotNull
    private Iterator<DirectoryStructureTaskableFolderNode> getFolderNodeIterator(@NotNull Node n)
    {
        // Walks a Tree built around n rather than using this node's own tree iterator; children
        // come from getChildren on each node.
        Iterator<Node> treeIterator = IteratorUtil.getTreeIterator(getNodeTree(n));
        return new IteratorUtil.TypeFilterIterator<DirectoryStructureTaskableFolderNode, Node>(treeIterator) {
            @Override
            public DirectoryStructureTaskableFolderNode filter(Node o)
            {
                // Maps folder nodes of this type to themselves and every other node to null.
                return o instanceof DirectoryStructureTaskableFolderNode ? (DirectoryStructureTaskableFolderNode)o : null;
            }
        };

    }

    @NotNull
    private Tree<Node> getNodeTree(@NotNull final Node n)
    {

        return new Tree<Node>()
        {
            @Override
            public Node getRoot()
            {
                return n;
            }

            @Override
            public Iterator<? extends Node> getChildren(Node node)
            {
                return node.getChildren().iterator();
            }
        };

    }

    // Field access for the persistence layer; indices below 11 belong to the superclass
    @Override
    public Object _ln_getFieldValue(int i)
    {
        try
        {
            // Example: i = 12 passes the check and i - 11 = 1 selects continueExecutionOnError; i
            // = 13 reaches the default and throws.
            if(i < 11) return super._ln_getFieldValue(i);
            switch(i - 11)
            {
                case 0: return descriptionSupport;
                case 1: return continueExecutionOnError;
                default: throw new IllegalStateException("wrong index: " + i);
            }
        }
        catch(IllegalStateException e)
        {
            throw wrapIllegalState(e);
        }
    }

    @Override
    public void _ln_setFieldValue(int i, Object v)
    {
        try
        {
            if(i < 11) {super._ln_setFieldValue(i, v); return;}
            switch(i - 11)
            {
                case 0: descriptionSupport = (DescriptionSupport) v; return;
                // Unboxes, so a null value for index 12 throws a NullPointerException.
                case 1: continueExecutionOnError = ((Boolean)v).booleanValue(); return;
                default: throw new IllegalStateException("wrong index: " + i);
            }
        }
        catch(IllegalStateException e)
        {
            throw wrapIllegalState(e);
        }
    }

    @Override
    public int _ln_getFieldCount()
    {
        // 11 superclass fields plus this class's 2; must stay in step with the switch cases and
        // the offset of 11.
        return 13;
    }

    @Override
    public String _ln_getFieldName(int i)
    {
        try
        {
            if(i < 11) return super._ln_getFieldName(i);
            switch(i - 11)
            {
                case 0: return "descriptionSupport";
                case 1: return "continueExecutionOnError";
                default: throw new IllegalStateException("wrong index: " + i);
            }
        }
        catch(IllegalStateException e)
        {
            throw wrapIllegalState(e);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int i)
    {
        try
        {
            if(i < 11) return super._ln_isSwappedField(i);
            switch(i - 11)
            {
                // Neither local field is marked as swapped.
                case 0: return false;
                case 1: return false;
                default: throw new IllegalStateException("wrong index: " + i);
            }
        }
        catch(IllegalStateException e)
        {
            throw wrapIllegalState(e);
        }
    }

    private Object getStoredValue(int i, Transaction txn)
    {
        // Converts the local index to the absolute one, e.g. DESCRIPTION_SUPPORT_INDEX 0 becomes
        // field 11, and reads the transaction's view of it.
        return _ln_getChangeManager(txn).getFieldValue(this, i + 11, txn);
    }

    private void setStoredValue(Object v, int i, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, i + 11, v, txn);
    }

    private Object readSwapValue(int i, Transaction txn)
    {
        // Offsets the local index by super._ln_getFieldCount() and reads swap data from the
        // transaction.
        return (txn.readSwapData(this, i + super._ln_getFieldCount()));
    }

    private void writeSwapValue(Object v, int i, Transaction txn)
    {
        // The value must be a Data instance, or the cast throws ClassCastException.
        txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data) v);
    }

    public DirectoryStructureTaskableFolderNode(LogConstructorElement domElement)
    {
        // Builds the node entirely through the superclass; unlike the other constructors it calls
        // neither readFromXMLElement nor handleDomainID.
        super(domElement);
    }

    public DirectoryStructureTaskableFolderNode(InstanceConstructorElement domElement)
    {
        super(domElement);
    }

    private static IllegalStateException wrapIllegalState(IllegalStateException e)
    {
        // Returns the exception unchanged, so each catch block rethrows the original exception.
        return e;
    }

}
