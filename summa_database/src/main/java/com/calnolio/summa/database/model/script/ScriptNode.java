/*
 * Persistent model node for one script. It wraps a ScriptNodeConfig, which holds the script file,
 * checksum, license state and parameters, and a FolderElementParentSupport, which tracks the
 * containing folder. Edits arrive either from an ETLProcessContainer through updateBy or from the
 * editor panel through getPanelData and setPanelData. Both paths push the change into the config
 * first, then schedule a model edit event, record change event 1007 and fire a property change.
 * The symbol, tree view and navigation point all reflect the config's license validation result.
 * Persistence field indices 3 and 4 map to the config and the parent support, after the inherited
 * fields.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.server.model.CachableResource;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.summa.database.etl.fsa.DOMUserDefinedParameter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.ElementUserProviderService;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.autoexecute.SimpleScriptAutoExecutionContext;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_lang.ServiceProvider;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class ScriptNode extends DefaultIdentifiable implements AutoTaskable, UsageOwner, Navigatable,
        ChangeEventOwner, FolderElement, CachableResource, ScriptOwner, PanelDataCapable, PanelDataProvider,
        DefaultObjectGraphMember {

    /**
     * Has the same value as the key updateBy fires, with the incoming container as the new value.
     */
    public static String	scriptChangedKey = "ScriptChangedKey";
    /**
     * Has the same value as the key setPanelData fires, with the config's current parameter list
     * as the new value.
     */
    public static String	scriptNodeChangedKey = "ScriptNodeChangedKey";
    /**
     * Has the same value as the key setName fires after a real rename.
     */
    private static String	nodeNameChangedKey = "ScriptNodeNameChangedKey";

    /**
     * Set.of makes this immutable, so getWriteAccessPermissions can hand it out directly; only the
     * script edit permission is listed.
     */
    private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS);

    /**
     * Created by the file, NameData and LNElement constructors, each time bound to this node's
     * object ID.
     */
    private ScriptNodeConfig scriptNodeConfig;
    private FolderElementParentSupport<ScriptFolder, ScriptNode> parentSupport;

    /**
     * updateBy compares the encoded checksum of an incoming container against this value to decide
     * whether anything changed.
     */
    public String getVersionString()
    {
        return scriptNodeConfig.getCheckSum();
    }

    @Override
    public String downloadResource()
    {
        return scriptNodeConfig.createDownloadKey();
    }

    @Override
    public AutoExecutionClassContext getAutoTaskExecutionContext()
    {
        // A fresh tree view of this node is built on every call, so the context sees the current
        // license flag.
        return new SimpleScriptAutoExecutionContext(new ScriptContainer(null, createIdentifiableView()));
    }

    @Override
    public ScriptNodeConfig getScriptNodeConfig()
    {
        return scriptNodeConfig;
    }

    /**
     * Updates this node from the given container; nothing is done if the container's
     * checksum matches the current version.
     */
    @Override
    public void updateBy(ETLProcessContainer scriptContainer, boolean updateName)
    {
        // A null checksum always counts as changed; if the encoded checksum equals the current
        // version, the whole update is skipped and no event is recorded or fired.
        if( scriptContainer.getCheckSum() == null || !scriptContainer.getCheckSum().encode().equals(getVersionString()) )
        {
            // The config is updated before anything else and returns the script name that the
            // optional rename below uses.
            String scriptName = scriptNodeConfig.updateBy(scriptContainer, updateName);
            if(updateName)
            {
                // The name is set without its own events; the edit event, change event and
                // property change below announce the update.
                setNameWithoutFiring((NameData) Name.valueOf(scriptName));
            }


            scheduleModelEditEvent();

            //event recording
            ChangeEventService.get().create(this, 1007);
            // Listeners receive the container itself as the new value, not the updated config.
            IdentifiableDependencyManager.current().firePropertyChange(this,
                    DefaultPropertyChangeEvent.createEditEvent(this, "ScriptChangedKey", null, scriptContainer));
        }
    }

    public short getChangeEventCategoryID() {
        return 84;
    }

    @Override
    public final InternalNavigationPoint createNavigationPoint() {
        // The prefix, name and object ID identify the target; the symbol carries the same license
        // overlay as getSymbol.
        final ObjectIDNavigationPoint result = new ObjectIDNavigationPoint(
                "scriptSection_", getNameData(), getObjectID());
        result.setSymbol(getSymbol());
        return result;
    }

    @Override
    public AbstractFolder getParent() {
        return parentSupport.getParent();
    }

    @Override
    public void setParent(Folder folder) {
        // Passes this node along so the support can link both sides.
        parentSupport.setParent(folder, this);
    }

    @Override
    public FolderElement createCopy() {
        // The NameData constructor records its own creation event, and the null parent leaves the
        // copy outside any folder until a caller places it.
        ScriptNode result = new ScriptNode(getNameData(), null);	//no parent
        // Copies the base config state, then clears the copy's preferences store and refills it
        // from this node's store.
        result.scriptNodeConfig.updateBy(scriptNodeConfig);
        return result;
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        // A failed license validation adds a small error overlay to the design-mode symbol;
        // otherwise the plain symbol is used.
        if(!scriptNodeConfig.getLicenseKeyValidationResult())
        {
            return Symbol.createCascadingSymbol(Symbol.DESIGNMODE_16, Symbol.SMALL_ERROR_16);
        }
        return Symbol.DESIGNMODE_16;
    }

    public Set<String> getValidatedLicenseKeys()
    {
        return this.scriptNodeConfig.getValidatedLicenseKeys();
    }

    private static int zeroIndex = 0;
    private static int oneIndex = 1;
    private static int twoIndex = 2;

    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> panelData = new HashMap<>();
        panelData.put("name", getNameData());
        panelData.put("oid", getObjectID());
        panelData.put("key_type", UIText.DE("Skript"));
        // The config fills its entries before the description and flag are put, so those two later
        // puts win on a key clash.
        scriptNodeConfig.fillPanelData(panelData);
        panelData.put("descriptionMediaDocument", scriptNodeConfig.getDescription());
        // False here means a map read from this method and passed back unchanged skips the
        // parameter rebuild and its property change in setPanelData.
        panelData.put("parameterListChanged", false);
        UsageFactory.addUsageToPanelData(this, panelData);
        return panelData;
    }

    public void setPanelData(Map<String, Object> panelData) {
        // Goes through setName, which records and fires events only if the name really differs.
        setName((NameData) panelData.get("name"));

        // The config rebuilds its user parameter store itself when the flag is true or absent; the
        // event below only announces the result.
        scriptNodeConfig.setPanelData(panelData);
        scriptNodeConfig.setDescription((MediaDocument) panelData.get("descriptionMediaDocument"));

        // An absent flag counts as changed, so maps not built by getPanelData always trigger the
        // rebuild and the event.
        boolean parameterListChanged = (boolean) panelData.getOrDefault("parameterListChanged", true);
        if(parameterListChanged)
        {
            IdentifiableDependencyManager.current().firePropertyChange(this,
                    DefaultPropertyChangeEvent.createEditEvent(this, "ScriptNodeChangedKey", null, scriptNodeConfig.getParameterList()));
        }

        // The edit event and change event 1007 are recorded on every call, even when nothing in
        // the map differs.
        scheduleModelEditEvent();
        //event recording
        ChangeEventService.get().create(this, 1007);
    }

    public ScriptNode(String name, File scriptNodeAbsolutePath, List<DOMUserDefinedParameter> userParameters, String project)
    {
        super();
        parentSupport = new FolderElementParentSupport<>();
        // This constructor records no creation change event and sets no parent.
        forceName((NameData) Name.valueOf(name));
        // The config is built after the name because it needs this node's object ID.
        scriptNodeConfig = new ScriptNodeConfig(scriptNodeAbsolutePath, userParameters, project, getObjectID());
    }

    public ScriptNode(@NotNull final NameData name, ScriptFolder parent) {
        super(name.getDataType());
        parentSupport = new FolderElementParentSupport<>();
        // The creation event is recorded before the name is forced and before the config exists.
        ChangeEventService.get().create(this, 1005, new NameParameter(name));
        forceName(name);
        // parentSupport is created above because setParent delegates to it.
        setParent(parent);
        // The config starts empty except for its owner OID and the default project.
        scriptNodeConfig = new ScriptNodeConfig(getObjectID());
    }

    @Override
    public TreeDataNode createIdentifiableView() {
        TreeDataNode result = createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLUE);
        // Lets the client read the license state from the view without a second request.
        result.setUserObject("isLicensed", this.scriptNodeConfig.getLicenseKeyValidationResult());
        result.setShowChangeEventProtocolEnabled();
        return result;
    }

    @Override
    public List<DOMParameter> getParameterList()
    {
        return scriptNodeConfig.getParameterList();
    }

    @Override
    public boolean setName(NameData name, boolean withChangeEvent)
    {
        // Setting the current name again returns false and records or fires nothing.
        if(Util.equals(this.getNameData(), name))
        {
            return false;
        }

        // The change event carries the new name and is recorded before the base class applies it.
        ChangeEventService.get().create(this, 1007, new NameParameter(name));
        boolean result = super.setName(name, withChangeEvent);
        // Fired whenever the name differed, whatever withChangeEvent says.
        IdentifiableDependencyManager.current().firePropertyChange(this,
                DefaultPropertyChangeEvent.createEditEvent(this, "ScriptNodeNameChangedKey"));

        return result;
    }

    /**
     * Reads the script file of this node.
     */
    public RByteTunnel readScriptFile()
    {
        return scriptNodeConfig.readScriptFile();
    }

    String getScriptKey()
    {
        return scriptNodeConfig.getScriptKey();
    }

    // Search stuff

    public boolean match(@NotNull SearchContext searchContext) {
        // Only the name is searched; script content and parameters are not matched.
        return searchContext.found(getNameAsString());
    }

    @Override
    @NotNull
    public List<? extends SearchElement> getChildren() {
        // A script is a leaf in the search tree.
        return Collections.emptyList();
    }

    // Object server stuff

    @NotNull
    public Data getFacetType() {
        return (Data) UIText.DE("Skript");
    }

    @Override
    @NotNull
    public NameData getWorkspaceName() {
        return (NameData) UIName.DE("Skripte");
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> result) {
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> structureChangeHints) {
        // The config is killed first; the name is read for the change event before the base kill
        // runs.
        scriptNodeConfig.doKill();
        ChangeEventService.get().create(this, 1008, new HiddenNameParameter(getNameData()));
        super.doKill(structureChangeHints);
    }

    public Iterator<? extends ElementUser> getPossibleElementUsers(){
        // Combines several sources of possible users into one lazy iterator.
        IteratorUtil.MultipleIterator<ElementUser> result = new IteratorUtil.MultipleIterator<>();
        result.addIterator(SummaRoot.current().getImportWarehouseModel().getETLProcessNodeIterator());
        result.addIterator(SummaRoot.current().getImportConfigurationManager().getAllLNScriptDataSources());

        // The supplier defers ServiceLoader creation and uses this class's loader, so providers
        // visible to it are found.
        Supplier<ServiceLoader<ElementUserProviderService>> referencedUserProviderServiceLoader =
                () -> ServiceLoader.load(ElementUserProviderService.class, ScriptNode.class.getClassLoader());
        Iterator<ElementUserProviderService> userProviderServiceIterator =
                ServiceProvider.getServiceIteratorIfPresent(
                        ElementUserProviderService.class, referencedUserProviderServiceLoader);
        ElementUserProviderService userProviderService;

        // Each provider found adds its own iterator of script users; with none, only the two
        // built-in sources remain.
        while(userProviderServiceIterator.hasNext())
        {
            userProviderService = userProviderServiceIterator.next();
            result.addIterator(userProviderService.getScriptElementUserIterator());
        }
        return result;
    }

    public LNElement getLNXMLElement(String elementName){
        // The base class writes the inherited content first, then the config appends its own,
        // which the LNElement constructor later reads back.
        LNElement result = super.getLNXMLElement(elementName, false);
        scriptNodeConfig.fillLNXMLElement(result);
        return result;
    }

    // Begin (generated code)

    public ScriptNode(LNElement element)
    {
        super(element);
        parentSupport = new FolderElementParentSupport<>();
        // The name and object ID come from the element through the base constructor, so the config
        // is bound to the restored ID.
        scriptNodeConfig = new ScriptNodeConfig(element, getObjectID());
    }

    public ScriptNode(LogConstructorElement _ln_element)
    {
        // Neither local field is set here; they stay null until assigned, for example through
        // _ln_setFieldValue.
        super(_ln_element);
    }

    public ScriptNode(InstanceConstructorElement _ln_element)
    {
        super(_ln_element);
    }
    @Override
    public Object _ln_getFieldValue(int index)
    {
        // Indices 0 to 2 belong to the base class; for example, index 4 gives 4 − 3 = 1, the
        // parent support, and index 5 throws.
        if(index < 3)
        {
            return super._ln_getFieldValue(index);
        }
        switch(index - 3)
        {
            case 0: return this.scriptNodeConfig;
            case 1: return this.parentSupport;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    @Override
    public void _ln_setFieldValue(int index, Object value)
    {
        if(index < 3)
        {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch(index - 3)
        {
            case 0: this.scriptNodeConfig = (ScriptNodeConfig)value; return;
            // The cast is unchecked; a value of another generic type is only caught when it is
            // used.
            case 1: this.parentSupport = (FolderElementParentSupport<ScriptFolder,ScriptNode>)value; return;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    @Override
    public int _ln_getFieldCount()
    {
        // Three inherited fields plus scriptNodeConfig and parentSupport.
        return 5;
    }
    @Override
    public String _ln_getFieldName(int index)
    {
        if(index < 3)
        {
            return super._ln_getFieldName(index);
        }
        switch(index - 3)
        {
            case 0: return "scriptNodeConfig";
            case 1: return "parentSupport";
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    @Override
    @SuppressWarnings("unchecked")
    public boolean _ln_isSwappedField(int index)
    {
        if(index < 3)
        {
            return super._ln_isSwappedField(index);
        }
        switch(index - 3)
        {
            // Neither local field is stored as swap data.
            case 0: return false;
            case 1: return false;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    private Object readField(int index, Transaction _ln_txn)
    {
        // Local index 0 is absolute field 3, matching the offset in the accessors above.
        return _ln_getChangeManager(_ln_txn).getFieldValue(this, index + 3, _ln_txn);
    }
    private void writeField(Object value, int index, Transaction _ln_txn)
    {
        _ln_getChangeManager(_ln_txn).setFieldValue(this, index + 3, value, _ln_txn);
    }
    private Object readSwapField(int index, Transaction _ln_txn)
    {
        // The swap offset comes from the base class field count instead of a fixed number.
        return _ln_txn.readSwapData(this, index + super._ln_getFieldCount());
    }
    private void writeSwapField(Object value, int index, Transaction _ln_txn)
    {
        _ln_txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }
    // End (generated code)
}
