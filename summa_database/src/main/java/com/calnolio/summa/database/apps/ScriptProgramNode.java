/*
 * Models an app node in the program tree that tracks its run state, a configuration state and
 * per-type messages (warnings, hints), and exposes them to panels, symbols and persistence.
 * Messages are the source of the configuration state: adding or clearing them goes through
 * syncConfigurationState, which recomputes the state and schedules edit events on this node and
 * its parents only when the state really changes. State and messages are written by
 * fillXMLElement2 and read back by loadFromXml. Names are mirrored into locale attributes, and
 * slaves from the master-slave facade are included in kill checks, deletion and rename
 * notifications.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.apps.ModuleOwner;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.database.model.tree.DefaultPasteValidator;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.PasteValidator;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.ConfigurationStatus;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.JournalDependantPasteValidator;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.fi.StateOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.LanguageTag;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_locale.BaseLocaleManager;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptProgramNode extends ProgramNode  implements ScriptProgramNodeDomainActions, StateOwner, AssistantNode, DefaultObjectGraphMember
{

    /**
     * Client section class names handed to DPSectionJavaClassNameInfo.create by
     * getDPSectionJavaClassNames.
     */
    static private String[] dpSectionClassID = new String[]{"com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ScriptProgramElementDPSection"};

    /**
     * Starts as NOT_RUNNING in every constructor and is replaced only by setExecutionState or by
     * loadFromXml.
     */
    private ExecutionState executionState;

    /**
     * Kept in step with messages by syncConfigurationState; starts as OK and also adjusts the
     * origin symbol.
     */
    private ConfigurationState configurationState;

    /**
     * Per-MessageType text lists; each constructor creates a fresh empty instance before any
     * loading, so loadFromXml can fill it in place.
     */
    private TypeMessages messages;

    /**
     * Written as the "version" attribute; its presence on load tells loadFromXml not to re-derive
     * the configuration state from messages.
     */
    private static final String formatVersion = "1.0";

    /**
     * Context key and entry under which fillWithKillRejectingReasons marks the current transaction
     * while slaves are being asked for kill rejecting reasons.
     */
    private static final String killCheckContextKey = "KillCheckContext";

    private static final String killCheckInProgressKey = "KillCheckContextInProgress";

    public ScriptProgramNode ( LNElement xml )
    {
        // State and messages get defaults first, so an element lacking the matching attributes or
        // TypeMessages child still ends up with valid values.
        super(xml);
        this.executionState = ExecutionState.NOT_RUNNING;
        this.configurationState = ConfigurationState.OK;
        this.messages = new TypeMessages();
        loadFromXml(xml);
        this.handleDomainID();
    }

    public ScriptProgramNode ( String name, Map<String, Object> initialAttributeValues, PersistentApp app, @NotNull Node node )
    {
        super(app);
        this.executionState = ExecutionState.NOT_RUNNING;
        this.configurationState = ConfigurationState.OK;
        this.messages = new TypeMessages();
        initialize(name, initialAttributeValues);
        // The node is named and given its attributes before it is attached as a child of the given
        // node.
        node.addChild(this);
        this.handleDomainID();
    }

    public ScriptProgramNode ( String name, Map<String, Object> initialAttributeValues, PersistentApp app )
    {
        super(app);
        this.executionState = ExecutionState.NOT_RUNNING;
        this.configurationState = ConfigurationState.OK;
        this.messages = new TypeMessages();
        initialize(name, initialAttributeValues);
        this.handleDomainID();
    }

    /** A named node whose app is installed once it is in its tree (see ProgramNode()). */
    protected ScriptProgramNode ( String name )
    {
        super();
        this.executionState = ExecutionState.NOT_RUNNING;
        this.configurationState = ConfigurationState.OK;
        this.messages = new TypeMessages();
        initialize(name, Map.of());
        this.handleDomainID();
    }

    protected ScriptProgramNode ( Node parent )
    {
        // Used by newInstance when copying: unlike the other constructors it skips initialize, so
        // it sets no name, symbol or attribute values itself.
        super(parent);
        this.executionState = StateOwner.ExecutionState.NOT_RUNNING;
        this.configurationState = StateOwner.ConfigurationState.OK;
        this.messages = new TypeMessages();

        this.handleDomainID();
    }

    private void initialize(String name, Map<String, Object> initialAttributeValues)
    {
        // Goes through the overriding setName, so a changed name is also stored as the German
        // locale attribute.
        setName((NameData) NameAndAttributes.valueOf(Name.valueOf(name)), true);
        setSymbol(Symbol.ASSISTANT_16);
        ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, initialAttributeValues);
    }

    @Override
    public NodeID getNodeID ()
    {
        return NodeIDs.ASSISTANT;
    }

    @Override
    public InternalNavigationPoint createNavigationPoint () throws NavigationException
    {
        // A node that owns its own app navigates through the superclass; otherwise navigation is
        // delegated to the owning module.
        ModuleOwner mo = this.getApp().getOwner();
        if ( mo == this )
            return super.createNavigationPoint();
        assert (mo != null);
        return mo.createNavigationPoint();
    }

    @Override
    public boolean setName ( @NotNull NameData name, boolean scheduleEditEvents )
    {
        boolean changed = super.setName(name, scheduleEditEvents);
        if ( changed )
        {
            // Every effective rename also stores the German rendering of the name under the de_DE
            // locale key, which getNameAsString then prefers over the stored name.
            LanguageTag languageTag = LanguageTag.de_DE;
            String name_de = name.format(UILocale.German.getDataFormatContext()).stringValue();
            Map<String,Object> langMap = Collections.singletonMap(ModelLocaleManager.getUILocaleKey(languageTag), name_de);
            ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, langMap);
        }
        return changed;
    }

    @Override
    public String getNameAsString ()
    {
        // Prefers the German locale attribute and falls back to the superclass name when no such
        // attribute is stored.
        String name = (String) ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)
                .get(ModelLocaleManager.getUILocaleKey(LanguageTag.de_DE));
        return name == null ? super.getNameAsString() : name;
    }

    @Override
    @NotNull
    public NameData getNameData ()
    {
        // Looks up a name for the current language tag; with none stored, the superclass name is
        // converted with translateToName.
        LanguageTag languageTag = BaseLocaleManager.getLanguageTag();
        String name = (String) ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)
                .get(ModelLocaleManager.getUILocaleKey(languageTag));
        return name == null
               ? (NameData) super.getNameData().translateToName()
               : (NameData) Name.valueOf(name);
    }

    protected boolean isRoot ()
    {
        return false;
    }




    @Override
    public ExecutionState getCurrentExecutionState ()
    {
        final Transaction txn = Transaction.current();
        return executionState;
    }

    @Override
    public ConfigurationState getCurrentConfigurationState ()
    {
        final Transaction txn = Transaction.current();
        return configurationState;
    }

    public ConfigurationStatus getRQLConfigurationState ()
    {
        // HINT has no counterpart here and is reported as OK; every other state is mapped by its
        // enum name, so ConfigurationStatus needs a constant with the same spelling.
        if (configurationState == ConfigurationState.HINT)
            return ConfigurationStatus.OK;
        return ConfigurationStatus.valueOf(configurationState.name());
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData ()
    {
        Map<String, Object> data = super.getPanelData();
        data.putAll(getBlueprint().getPanelData());
        data.put("oid", getObjectID());
        data.put("key_type", getKeyTypeText());
        data.put("descriptionMediaDocument", getMediaDocument());
        data.put("symbol", getSymbol());
        data.put("rowFormatID", getRowFormatID());
        data.put("executionState", getCurrentExecutionState());
        data.put("configurationState", getCurrentConfigurationState());
        data.put("warnings", getWarningTexts());
        data.put("hints", getHintTexts());
        data.put("modelFileName", getBlueprint().getProgramFileName());
        data.put("appContainer", getAppContainer());

        Data d = getApp().getBlueprint().getBlueprintMetaInformation().getPersistentIDEHeader().getOptionalData("hasHelp");
        // Help counts as present only when the header's hasHelp entry is a Bool holding true; a
        // missing entry or any other type gives false.
        boolean hasHelp = (d instanceof Bool) && ((Bool) d).booleanValue();
        data.put("programHasHelp", hasHelp);

        data.put("blueprint", getApp().getBlueprint().createIdentifiableView());
        return data;
    }



    @Override
    public void setPanelData ( Map<String, Object> data )
    {
        // Compared before super.setPanelData runs, because afterwards getNameData would already
        // return the new name.
        boolean nameChanged = !((NameData) data.get("name")).equals(getNameData());
        super.setPanelData(data);
        getDescriptionSupport().setMediaDocument((MediaDocument) data.get("descriptionMediaDocument"));
        if ( nameChanged )
        {
            // Slaves get a model edit event so they notice the master's rename.
            SummaRoot.current().getMasterSlaveFacade().getSlavesFor(this).forEach(Identifiable::scheduleModelEditEvent);
        }
    }


    @Override
    protected void setParent ( @Nullable HierarchyElement parent )
    {
        // Events go to the old parents before the move and to the new parents after it, so both
        // sides refresh.
        scheduleEditEventsOnParents();
        super.setParent(parent);
        scheduleEditEventsOnParents();
    }

    protected PasteValidator getPasteValidator ()
    {
        // Journal-dependent program types use a validator that does not ensure a multidimensional
        // tree; all other types use the default one.
        if ( inferProgramType().isJournalDependentProgramType() )
            return JournalDependantPasteValidator.NOT_ENSURE_MULTIDIMENSIONAL_TREE;
        else
            return DefaultPasteValidator.INSTANCE;
    }

    @Override
    public void setExecutionState ( ExecutionState execState )
    {
        final Transaction txn = Transaction.current();
        // Setting the current state again returns here, so no change event or edit events are
        // produced.
        if ( this.executionState == execState )
            return;
        this.executionState = execState;
        // A change event is recorded only on the move to OK and only when this node logs change
        // events; every actual change still schedules edit events.
        if ( this.logChangeEvents() && this.executionState
                == ExecutionState.OK )
            ChangeEventService.get().create(this, this, 5041, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
        scheduleEditEventsOnParents();
    }

    public short getChangeEventCategoryID ()
    {
        return 151;
    }

    @Override
    public SimpleAssistantAutoExecutionContext.NodeContainer getAutoExecutionNodeContainer ()
    {
        URIPath uriPath = getPath();
        // A fresh app container supplies both the blueprint and the module map; the container gets
        // a NIL UUID and an empty map of its own.
        AppContainer appContainer = getApp().createContainer();
        return new SimpleAssistantAutoExecutionContext.IDENodeContainer(createIdentifiableView(),
                appContainer.getBlueprint(), uriPath, UUID.NIL,
                new HashMap<>(), appContainer.getModuleMap());
    }

    public AddableChildrenConfig getAddableChildrenConfig ()
    {
        return AddableChildrenConfig.empty();
    }

    @Override
    public HierarchyElement newInstance ( @NotNull CopyContext xiCopyContext )
    {
        return new ScriptProgramNode((Node) xiCopyContext.getNewParent());
    }

    @Override
    public void configureNode ( @NotNull CopyContext xiCopyContext, @NotNull Node xiNodeToBeConfigured )
    {
        super.configureNode(xiCopyContext, xiNodeToBeConfigured);
    }

    public boolean isSmartAccountingWorkspace ()
    {
        return getProgramType() == ProgramType.SMART_ACCOUNTING;
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType ()
    {
        return AttributableDimensionType.UITYPE_INTERN;
    }

    @Override
    @NotNull
    public Symbol getOriginSymbol ()
    {
        final Transaction txn = Transaction.current();
        // The symbol inherited from the superclass is adjusted by the current configuration state,
        // so warnings and hints can change the displayed symbol.
        return configurationState.adjustSymbol(super.getOriginSymbol());
    }

    @Override
    public List<Int32> getIMDBModules ()
    {
        // Copied before sorting so the app's own module ID list is not reordered; IDs come out in
        // ascending natural order, e.g. 7, 3, 5 becomes 3, 5, 7.
        List<Int32> imdbModuleIDs = new ArrayList<>(getApp().getModuleIDs());
        imdbModuleIDs.sort(AbstractNaturalOrderedData::compareTo);
        return imdbModuleIDs;
    }

    public void addTextForMessageType ( @NotNull Text text, @NotNull MessageType messageType )
    {
        final Transaction txn = Transaction.current();
        // Adding a text can raise the configuration state, e.g. the first WARNING on an OK node,
        // so syncConfigurationState runs right after.
        messages.addMessage(messageType, text);
        syncConfigurationState();
    }

    @NotNull
    public Map<MessageType,List<Text>> getMessages() {
        final Transaction txn = Transaction.current();
        return messages.getMessages();
    }

    @Override
    public void clearWarningsAndHints ()
    {
        final Transaction txn = Transaction.current();
        // With no messages there is nothing to clear and the state cannot change, so syncing and
        // edit events are skipped.
        if ( messages.isEmpty() )
            return;
        messages.clear();
        syncConfigurationState();
    }

    @Override
    public Optional<List<MediaBlock>> getSlaveKillRejectingReasons ( boolean restrictedKillCheck )
    {
        // A restricted check on a running node reports no reasons at all.
        if ( restrictedKillCheck && getCurrentExecutionState() == ExecutionState.RUNNING )
            return Optional.empty();
        // kill running check on slave from slave
        final Transaction transaction = Transaction.current();
        // The flag is true only while fillWithKillRejectingReasons of a master is asking its
        // slaves; answering empty then stops master and slave checks from calling back into each
        // other.
        Boolean inKillCheck = (Boolean) transaction.getContext(killCheckContextKey, killCheckInProgressKey, false);
        if ( inKillCheck )
            return Optional.empty();
        return AssistantNode.super.getSlaveKillRejectingReasons(false);
    }

    @Override
    protected void fillWithKillRejectingReasons ( @NotNull List<MediaBlock> killRejectingReasons )
    {
        super.fillWithKillRejectingReasons(killRejectingReasons);

        Set<? extends SlaveCapable> slaves = ModelRoot.current().getMasterSlaveFacade().getSlavesFor(this);

        // kill running check on slave from slave
        Transaction transaction = Transaction.current();
        // Marks the transaction before the slaves are asked, so a slave check that reaches
        // getSlaveKillRejectingReasons sees the flag.
        transaction.setContext(killCheckContextKey, killCheckInProgressKey, true);
        try
        {
            for ( SlaveCapable slave : slaves )
            {
                slave.<MediaBlock>getKillRejectingReasons().ifPresent(killRejectingReasons::addAll);
            }
        }
        finally
        {
            // Removed in finally, so an exception from a slave check cannot leave later kill
            // checks in this transaction returning empty.
            transaction.removeContext(killCheckContextKey, killCheckInProgressKey);
        }
    }

    @Override
    protected void doKill ( Set<OptionalStructureChangeHint> hints )
    {
        // Slaves are deleted before this node is killed.
        deleteSlaves();
        super.doKill(hints);
    }



    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames ()
    {
        return DPSectionJavaClassNameInfo.create(dpSectionClassID);
    }

    protected void validateName ( NameData xiNameData )
    {
        // Only checks that a name is present; it adds no rule on its content.
        IdentifiableUtil.validateNamePresence(xiNameData);
    }

    @NotNull
    private UIText getKeyTypeText ()
    {
        // Consolidation programs get their own German label; every other program type is shown
        // simply as an app.
        if (getProgramType() == ProgramType.CONSOLIDATION)
            return UIText.DE("App für Konsolidierung 2");
        else
            return UIText.DE("App");
    }

    private List<Text> getHintTexts() {
        // Returns a copy, so the panel does not share the stored list; a type with no entry gives
        // an empty immutable list.
        List<Text> messages = getMessages().get(MessageType.HINT);
        if (messages == null)
            return Collections.emptyList();
        return new ArrayList<>(messages);
    }

    private List<Text> getWarningTexts() {
        List<Text> messages = getMessages().get(MessageType.WARNING);
        if (messages == null)
            return Collections.emptyList();
        return new ArrayList<>(messages);
    }

    private boolean syncConfigurationState()  {
        final Transaction txn = Transaction.current();
        // Recomputes the state from the messages and returns true only when it differs; edit
        // events go out only in that case.
        ConfigurationState consistencyState = this.messages.getConfigurationState();
        if ( this.configurationState == consistencyState )
            return false;

        this.configurationState = consistencyState;

        scheduleModelEditEvent();
        scheduleEditEventsOnParents();
        return true;
    }





    @Override
    protected void fillXMLElement2 ( LNElement parent )
    {
        final Transaction txn = Transaction.current();
        super.fillXMLElement2(parent);
        // States are stored by enum name, matching the valueOf calls in loadFromXml and
        // readExecutionState.
        parent.setAttribute("executionState", XMLUtil.toString(executionState.name()));
        parent.setAttribute("configurationState", XMLUtil.toString(configurationState.name()));
        parent.setAttribute("version", formatVersion);
        parent.addChild(messages.toElement("TypeMessages"));
    }

    private void loadFromXml(LNElement xml)
    {
        final Transaction txn = Transaction.current();
       // Messages are loaded first because the version fallback below derives the configuration
       // state from them.
       LNElement typeMessagesXml = xml.getChild("TypeMessages");
       if ( typeMessagesXml != null )
           messages.fromElement(typeMessagesXml);
        executionState = readExecutionState(xml);

        if ( XMLUtil.containsAttribute(xml, "configurationState"))
            configurationState = StateOwner.ConfigurationState.valueOf(XMLUtil.getString(xml, "configurationState"));

       // elements without a version derive an OK configuration state from their messages
       if (XMLUtil.containsAttribute(xml, "version"))
          return;

       // An element without a version and with a non-OK stored state keeps that state. If the
       // state is OK, stored or left at the default because no attribute exists, it is taken from
       // the messages instead; e.g. an element with one stored WARNING and no configurationState
       // attribute gets whatever state TypeMessages computes for those messages.
       if (configurationState != StateOwner.ConfigurationState.OK)
          return;
       configurationState = messages.getConfigurationState();
    }

    private ExecutionState readExecutionState(LNElement xml)
    {
        ExecutionState execState;
        // Uses "executionState" when present and otherwise reads the "state" attribute.
        if ( XMLUtil.containsAttribute(xml, "executionState"))
            execState = ExecutionState.valueOf(XMLUtil.getString(xml, "executionState"));
        else
            execState = ExecutionState.valueOf(XMLUtil.getString(xml, "state"));
        // A stored RUNNING is loaded as ABORTED, so a node read from XML never starts out in the
        // RUNNING state.
        if (execState == ExecutionState.RUNNING)
            return ExecutionState.ABORTED;
        else
            return execState;
    }


}
