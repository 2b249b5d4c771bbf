/*
 * Groups assistant nodes under a folder in the node tree so that they can run together as one
 * auto-task. Its execution and configuration states are not stored but rolled up from its direct
 * children through Utils. Before the task starts, when it fails and when its result is stored, one
 * ExecutionState is pushed to every AssistantNode in the subtree. Two persisted fields, the
 * description support and the continue-on-error flag, sit in managed slots placed after the
 * superclass's slots and are read and written through the current Transaction. The REST path,
 * parent resource, deletion and detail sections depend on whether the node is in a smart
 * accounting workspace.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.DescriptionSupport;
import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.autoexecute.AutoStorable;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.PasteValidator;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.apps.AssistantNode;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder.ExecutableConsolidatedStatementFolderRQLCapable;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.folder.ExecutableSmartAccountingStatementFolderRQLCapable;
import com.calnolio.summa.database.model.multidimensional.MultidimensionalTreeNode;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.fi.ExecutionStateAutoExecutableResult;
import com.calnolio.summa.shared.fi.StateOwner;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows an aggregated execution of assistant nodes.
 */
public class MultidimensionalTaskableFolderNode extends TaskableFolderNode
        implements StateOwner, MediaDocumentProvider, DescriptionSupportHolder,
        AutoTaskable, ExecutableConsolidatedStatementFolderRQLCapable, ExecutableSmartAccountingStatementFolderRQLCapable,
        OKStatementChangeEventCreator, AutoStorable<ExecutionStateAutoExecutableResult>,
        DefaultObjectGraphMember {

    // ------------------------------------------------------------------------
    // Constants And Variables
    // ------------------------------------------------------------------------

    private static String[] multidimensionalDPSectionClassNames = new String[]{
            "com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.MultidimensionalTaskableFolderNodeDPSection"
    };

    /**
     * Used instead of the multidimensional array by getDPSectionJavaClassNames and
     * getDPSectionJavaClassNamesForTaskView when the node is in a smart accounting workspace.
     */
    private static String[] smartAccountingDPSectionClassNames = new String[]{
            "com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.SmartAccountingMultidimensionalTaskableFolderNodeDPSection"
    };

    /** The description. */
    private DescriptionSupport descriptionSupport;

    /** The continue on error flag. */
    private boolean continueExecutionOnError;

    // ============================= Editable fields =========================

    private static int DESCRIPTION_SUPPORT_FIELD_INDEX = 0;

    /**
     * Local indices become absolute slots once the superclass's field count is added: with 10
     * inherited fields, the description support is slot 10 and this flag is slot 11.
     */
    private static int CONTINUE_ON_ERROR_FIELD_INDEX = 1;

    private static int RESERVED_FIELD_INDEX = 2;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    /**
     * Create a new MultidimensionalTaskableFolderNode instance with default name.
     */
    public MultidimensionalTaskableFolderNode() {
        // Initialize and set field.
        final Transaction txn = Transaction.current();
        // The description support has to be in its managed slot from the start, because
        // getMediaDocument, getDescriptionSupport, setPanelData and fillXMLElement2 cast and
        // dereference it with no null check.
        setManagedFieldValue(DescriptionSupport.createNewInstance(this),
                DESCRIPTION_SUPPORT_FIELD_INDEX, txn);

        setSymbol(Symbol.TASKABLE_FOLDER_16);
        handleDomainID();
    }

    /**
     * Create a new MultidimensionalTaskableFolderNode instance with specified name.
     *
     * @param  name  name to use
     */
    public MultidimensionalTaskableFolderNode(@NotNull final NameData name) {
        // Apart from the superclass call, this constructor does the same steps as the default one:
        // a fresh description support, the folder symbol and the domain ID.
        super(name, true);
        // Initialize and set field.
        final Transaction txn = Transaction.current();
        setManagedFieldValue(DescriptionSupport.createNewInstance(this),
                DESCRIPTION_SUPPORT_FIELD_INDEX, txn);

        setSymbol(Symbol.TASKABLE_FOLDER_16);
        handleDomainID();
    }

    /**
     * Create new MultidimensionalTaskableFolderNode instance for XML import.
     *
     * @param  e  the XML element to import this (and only this) node from
     */
    public MultidimensionalTaskableFolderNode(final LNElement e) {
        // The superclass reads the common node data from the element, and loadFromXMLElement then
        // fills both local slots from the same element instead of creating a fresh description
        // support.
        super(e);
        // parse node
        loadFromXMLElement(e);
        handleDomainID();
    }

    // ------------------------------------------------------------------------
    // Getters/Setters
    // ------------------------------------------------------------------------

    /**
     * Gets the nodeID.
     *
     * @return the nodeID
     */
    @Override
    public NodeID getNodeID() {
        return NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER;
    }

    /**
     * Both capability interfaces supply a path segment, and the workspace type decides which one
     * serves the request; getParentResource and deleteResource below choose in the same way.
     */
    @Override
    public URIPathSegment getPathSegment() {
        if (FIUtil.isSmartAccountingWorkspace(this)) {
            return ExecutableSmartAccountingStatementFolderRQLCapable.super.getPathSegment();
        } else {
            return ExecutableConsolidatedStatementFolderRQLCapable.super.getPathSegment();
        }
    }


    @Override
    public Resource getParentResource() {
        if (FIUtil.isSmartAccountingWorkspace(this)) {
            return ExecutableSmartAccountingStatementFolderRQLCapable.super.getParentResource();
        } else {
            return ExecutableConsolidatedStatementFolderRQLCapable.super.getParentResource();
        }
    }

    @Override
    @Delete
    public void deleteResource() {
        if (FIUtil.isSmartAccountingWorkspace(this)) {
            ExecutableSmartAccountingStatementFolderRQLCapable.super.deleteResource();
        } else {
            ExecutableConsolidatedStatementFolderRQLCapable.super.deleteResource();
        }
    }

    @Override
    public void setParent(@Nullable final HierarchyElement newParent) {
        super.setParent(newParent);
    }

    protected PasteValidator getPasteValidator() {
        return JournalDependantPasteValidator.ENSURE_MULTIDIMENSIONAL_TREE;
    }

    public short getChangeEventCategoryID() {
        return 153;
    }

    /**
     * The context is keyed by this node's object ID and holds the execution container of each
     * AssistantNode that the tree iterator yields, in iteration order; other node types such as
     * nested folders or documents are filtered out, but the assistants below them are still
     * reached.
     */
    public AutoExecutionClassContext getAutoTaskExecutionContext() {
        final SimpleAssistantAutoExecutionContext executionContext = new SimpleAssistantAutoExecutionContext(
                this.getObjectID());
        final Iterator<AssistantNode> nodeIterator = new IteratorUtil.ClassFilterIterator<AssistantNode>(
                getTreeIterator(), AssistantNode.class);
        while (nodeIterator.hasNext()) {
            executionContext.addNode(nodeIterator.next().getAutoExecutionNodeContainer());
        }
        return executionContext;
    }

    @Override
    public ExecutionState getCurrentExecutionState() {
        // The rolled-up state covers direct children only; a nested folder adds its own rolled-up
        // state because it is itself a StateOwner.
        return Utils.getCurrentExecutionState(this);
    }

    @Override
    public ConfigurationState getCurrentConfigurationState() {
        return Utils.getCurrentConfigurationState(this);
    }

    @Override
    public MediaDocument getMediaDocument() {
        final Transaction txn = Transaction.current();
        return ((DescriptionSupport) getManagedFieldValue(DESCRIPTION_SUPPORT_FIELD_INDEX,
                txn)).getMediaDocument();
    }

    @Override
    @NotNull
    public DescriptionSupport getDescriptionSupport() {
        final Transaction txn = Transaction.current();
        return (DescriptionSupport) getManagedFieldValue(DESCRIPTION_SUPPORT_FIELD_INDEX, txn);
    }

    public void setMediaDocument(final MediaDocument document) {
        final Transaction txn = Transaction.current();
        ((DescriptionSupport) getManagedFieldValue(DESCRIPTION_SUPPORT_FIELD_INDEX,
                txn)).setMediaDocument(document);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        // One transaction is taken for the flag read below; the keys written here are the ones
        // setPanelData reads back.
        final Transaction txn = Transaction.current();
        final Map<String, Object> data = super.getPanelData();
        data.put("oid", getObjectID());
        data.put("key_type", UIText.DE("Ordner"));
        data.put("descriptionMediaDocument", getMediaDocument());
        data.put("symbol", getSymbol());
        data.put("rowFormatID", getRowFormatID());
        data.put("executionState", getCurrentExecutionState());
        data.put("configurationState", getCurrentConfigurationState());
        // The flag is unboxed, so the map always carries a primitive-backed Boolean instead of the
        // raw slot object.
        data.put("continueExecutionOnError",
                ((Boolean) getManagedFieldValue(CONTINUE_ON_ERROR_FIELD_INDEX, txn)).booleanValue());
        return data;
    }

    public boolean isContinueExecutionOnError() {
        final Transaction txn = Transaction.current();
        return (Boolean) getManagedFieldValue(CONTINUE_ON_ERROR_FIELD_INDEX, txn);
    }

    /**
     * The write goes through the change manager and then schedules a model edit event, so
     * setPanelData and configureNode, which both call this setter, also schedule one.
     */
    public void setContinueExecutionOnError(final boolean continueOnError) {
        final Transaction txn = Transaction.current();
        setManagedFieldValue(continueOnError, CONTINUE_ON_ERROR_FIELD_INDEX, txn);
        scheduleModelEditEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPanelData(final Map<String, Object> map) {
        final Transaction txn = Transaction.current();
        // The map values are cast directly, and continueExecutionOnError must be a non-null
        // Boolean because it is unboxed into the setter's boolean parameter.
        super.setPanelData(map);
        setSymbol((Symbol) map.get("symbol"));
        setRowFormatID((Integer) map.get("rowFormatID"));
        ((DescriptionSupport) getManagedFieldValue(DESCRIPTION_SUPPORT_FIELD_INDEX,
                txn)).setMediaDocument((MediaDocument) map.get("descriptionMediaDocument"));
        setContinueExecutionOnError((Boolean) map.get("continueExecutionOnError"));
    }

    /**
     * Returns true as soon as any element on getPathToRoot is a MultidimensionalTreeNode, that is,
     * the folder sits inside a consolidated or smart accounting statement tree;
     * getAddableChildrenConfig depends on this.
     */
    public boolean isChildOfConsolidatedOrSmartAccountingFinancialStatementNode() {
        for (final HierarchyElement element : getPathToRoot()) {
            if (element instanceof MultidimensionalTreeNode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void createOKStatementChangeEvent() {
        // Nothing is logged unless logChangeEvents allows it; otherwise this node gets an event,
        // and so does each folder yielded by a walk of its subtree, all with the same event code.
        if (logChangeEvents()) {
            ChangeEventService.get().create(this, this, 5041, new ChangeEventParameter[0]);
            Utils.createSubFolderIterator(this).forEachRemaining(
                    multidimensionalTaskableFolderNode -> ChangeEventService.get().create(multidimensionalTaskableFolderNode, multidimensionalTaskableFolderNode,
                            5041, new ChangeEventParameter[0]));
        }
    }

    public String[] getDPSectionJavaClassNamesForTaskView() {
        // The same sections as the detail view: the smart accounting ones in a smart accounting
        // workspace.
        return FIUtil.isSmartAccountingWorkspace(this) ? smartAccountingDPSectionClassNames : multidimensionalDPSectionClassNames;
    }

    /**
     * The inherited symbol is adjusted by the rolled-up configuration state, so the icon follows
     * the worst state among the children.
     */
    @Override
    public Symbol getOriginSymbol() {
        return getCurrentConfigurationState().adjustSymbol(super.getOriginSymbol());
    }

    public Optional<DatabaseAccess.Executable> getOptionalTaskBeforeAutoTaskStart() {
        // The state change is returned as a deferred Executable, so no assistant is marked RUNNING
        // until the caller runs it.
        return Optional.of(() -> setAssistantExecutionStates(ExecutionState.RUNNING));
    }

    public Optional<DatabaseAccess.Executable> getOptionalTaskOnAutoTaskException(
            final String exceptionMessage) {
        // The exception message is not used; each assistant in the subtree is simply marked ERROR.
        return Optional.of(() -> setAssistantExecutionStates(ExecutionState.ERROR));
    }

    @Override
    public void store(final ExecutionStateAutoExecutableResult autoExecutionResult) {
        // The one state from the result is copied to every assistant in the subtree, whatever each
        // assistant did on its own.
        setAssistantExecutionStates(autoExecutionResult.getExecutionState());
    }

    /**
     * Template method to create a new node for the copy process.
     *
     * @param  context  A CopyContext for unique relocation of pointers.
     *
     * @return  A newly created empty HierarchyElement.
     */
    protected HierarchyElement newInstance(final CopyContext context) {
        // The default constructor already creates a fresh description support, and configureNode
        // then copies the values into it.
        return new MultidimensionalTaskableFolderNode();
    }

    /**
     * Template method to copy the attributes from this node to the node passed as an
     * argument.
     *
     * @param  context     A CopyContext for unique relocation of pointers.
     * @param  newElement  The node which has to be configured.
     */
    protected void configureNode(@NotNull final CopyContext context, @NotNull final Node newElement) {
        final Transaction txn = Transaction.current();

        // The cast holds because newInstance always produces this class.
        final MultidimensionalTaskableFolderNode newNode = (MultidimensionalTaskableFolderNode) newElement;
        newNode.setTree(this.getTree());

        // configure remaining attributes
        ((DescriptionSupport) newNode.getManagedFieldValue(DESCRIPTION_SUPPORT_FIELD_INDEX, txn))
                .setMediaDocument(getMediaDocument());
        // Going through the setter means the copy also schedules a model edit event.
        newNode.setContinueExecutionOnError(isContinueExecutionOnError());
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Inside a statement tree, only these five node types may be added, nested folders among
        // them; elsewhere the superclass decides.
        if (isChildOfConsolidatedOrSmartAccountingFinancialStatementNode()) {
            return AddableChildrenConfig.of(NodeIDs.APP_NODE,
                    NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE, NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER,
                    com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                    com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
        } else {
            return super.getAddableChildrenConfig();
        }
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        String[] classnames = multidimensionalDPSectionClassNames;
        if (FIUtil.isSmartAccountingWorkspace(this)) {
            classnames = smartAccountingDPSectionClassNames;
        }
        // The array is chosen by workspace type in the same way as for the task view.
        return DPSectionJavaClassNameInfo.create(true, classnames);
    }

    protected void validateName(final NameData name) {
        // Only presence is checked; unlike other checks, nothing is said here about name format or
        // uniqueness.
        IdentifiableUtil.validateNamePresence(name);
    }

    /**
     * This method is used to set the ExecutionState to all found AssistantNodes below
     * this node.
     *
     * @param executionState The new ExecutionState.
     */
    private void setAssistantExecutionStates(final ExecutionState executionState) {
        // The whole subtree is walked, not only direct children, so assistants inside nested
        // folders are reached too.
        new IteratorUtil.ClassFilterIterator<AssistantNode>(getTreeIterator(), AssistantNode.class)
                .forEachRemaining(assistantNode -> assistantNode.setExecutionState(executionState));
    }

    /**
     * Write specific instance data to XML.
     *
     * @param  xml  the XML element to append this node to
     */
    protected void fillXMLElement2(final LNElement xml) {
        final Transaction txn = Transaction.current();
        // save local fields
        xml.addChild(((DescriptionSupport) getManagedFieldValue(DESCRIPTION_SUPPORT_FIELD_INDEX,
                txn)).getLNXMLElement("DescriptionSupport"));
        // The child element name and the attribute name written here must match what
        // loadFromXMLElement reads.
        xml.setAttribute("continueOnError", String.valueOf(
                ((Boolean) getManagedFieldValue(CONTINUE_ON_ERROR_FIELD_INDEX, txn)).booleanValue()));
    }

    /**
     * Fill the fields of this object from XML input.
     *
     * @param  xml  the XML data to initialize this object from
     */
    private void loadFromXMLElement(final LNElement xml) {
        final Transaction txn = Transaction.current();
        // parse local fields
        if (xml.getChild("descriptionSupport") != null) {
            setManagedFieldValue(
                    DescriptionSupport.doXMLImport(this, xml.getChild("descriptionSupport")),
                    DESCRIPTION_SUPPORT_FIELD_INDEX, txn);
        } else {
            setManagedFieldValue(DescriptionSupport.doXMLImport(this, xml.getChild("DescriptionSupport")),
                    DESCRIPTION_SUPPORT_FIELD_INDEX, txn);
        }

        // A missing continueOnError attribute yields false.
        setManagedFieldValue(
                Boolean.valueOf(XMLUtil.getBoolean(xml, "continueOnError", false)),
                CONTINUE_ON_ERROR_FIELD_INDEX, txn);
    }

    @Override
    public Object _ln_getFieldValue(final int index) {
        // Absolute index minus the superclass count gives the local index: with 10 inherited
        // fields, index 11 gives 1, the flag; index 9 is negative and goes to the superclass;
        // index 12 throws.
        final int j = index - super._ln_getFieldCount();
        if (j < 0) {
            return super._ln_getFieldValue(index);
        }
        switch (j) {
            case 0:
                return this.descriptionSupport;
            case 1:
                return this.continueExecutionOnError;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(final int index, final Object value) {
        final int j = index - super._ln_getFieldCount();
        if (j < 0) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (j) {
            case 0:
                this.descriptionSupport = (DescriptionSupport) value;
                break;
            case 1:
                // The value must be a non-null Boolean, since it is unboxed into the primitive
                // field.
                this.continueExecutionOnError = (Boolean) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // The 2 must equal the number of local cases handled in the accessor switches.
        return super._ln_getFieldCount() + 2;
    }

    @Override
    public String _ln_getFieldName(final int index) {
        final int j = index - super._ln_getFieldCount();
        if (j < 0) {
            return super._ln_getFieldName(index);
        }
        switch (j) {
            case 0:
                return "descriptionSupport";
            case 1:
                return "continueExecutionOnError";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(final int index) {
        final int j = index - super._ln_getFieldCount();
        if (j < 0) {
            return super._ln_isSwappedField(index);
        }
        switch (j) {
            case 0:
                // Neither local field is swapped, so both are served through the managed slots and
                // not through swap data.
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Get value of a managed field.
     *
     * @param  fieldIndex  the index of the field to get (local index)
     * @param  txn         the current transaction
     *
     * @return  the field value
     */
    private Object getManagedFieldValue(final int fieldIndex, final Transaction txn) {
        // The local index is shifted by the superclass field count here, so callers pass only the
        // field index constants.
        return _ln_getChangeManager(txn).getFieldValue(this,
                fieldIndex + super._ln_getFieldCount(), txn);
    }

    /**
     * Set value of a managed field.
     *
     * @param  val         the new value
     * @param  fieldIndex  the index of the field (local index)
     * @param  txn         the current transaction
     */
    private void setManagedFieldValue(final Object val, final int fieldIndex, final Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + super._ln_getFieldCount(), val,
                txn);
    }

    /**
     * Get value of a swap field.
     *
     * @param  fieldNumber  the index of the field (local index)
     * @param  txn          the current transaction
     */
    private Object readSwapField(final int fieldNumber, final Transaction txn) {
        // The swap accessors use the same offset from local to absolute index as the managed ones.
        return txn.readSwapData(this, fieldNumber + super._ln_getFieldCount());
    }

    /**
     * Set value of a swap field.
     *
     * @param  val          the value to set
     * @param  fieldNumber  the index of the field (local index)
     * @param  txn          the current transaction
     */
    private void writeSwapField(final Object val, final int fieldNumber, final Transaction txn) {
        txn.writeSwapData(this, fieldNumber + super._ln_getFieldCount(), (Data) val);
    }

    // ------------------------------------------------------------------------
    // Constructors For Internal Use Only
    // ------------------------------------------------------------------------

    /**
     * Create new MultidimensionalTaskableFolderNode instance when creating from transaction log.
     *
     * @param  le  the log constructor element
     */
    public MultidimensionalTaskableFolderNode(final LogConstructorElement le) {
        // Unlike the public constructors, this one sets no symbol, domain ID or description
        // support itself.
        super(le);
    }

    /**
     * Create new MultidimensionalTaskableFolderNode instance when instantiating object copy.
     *
     * @param  instanceConstructorElement  the instance constructor element
     */
    public MultidimensionalTaskableFolderNode(final InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}
