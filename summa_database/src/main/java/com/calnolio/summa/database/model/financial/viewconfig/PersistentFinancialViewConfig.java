/*
 * Persists a named financial view configuration: an ordered list of column configurations and a
 * flag for offering it as a web report, kept as an element of a config folder. Data moves between
 * three forms: the shared FinancialViewConfig container (updateByContainer in, createContainer
 * out), an XML element (loadFromXml in, getLNXMLElement out), and the persistent fields. Both
 * inbound paths pick the persistent column class from the same type codes 1 to 7 and throw on any
 * other code. The column list and the flag are read and written through the transaction's change
 * manager at indices shifted past the superclass fields, and the _ln_ methods expose the same
 * fields by that absolute index. Listener callbacks and permission checks are passed on to each
 * column in list order.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class PersistentFinancialViewConfig extends DefaultIdentifiable implements FinancialViewConfigFolderElement, PersistentPropertyChangeListener, ChangeEventOwner, DefaultObjectGraphMember
{
    /**
     * Shared by every instance and handed out as is by getWriteAccessPermissions; it holds a
     * single edit permission.
     */
    private static Set<Permission> editPermissions = Set.of(SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS);
    /**
     * Tracks the owning folder; the constructors assign it directly rather than through the change
     * manager, and the _ln_ methods expose it as own field 0, absolute index 3.
     */
    private FolderElementParentSupport<PersistentFinancialViewConfigFolder, PersistentFinancialViewConfig> parentSupport;
    /**
     * The accessors do not read this field directly: they reach the list through
     * getChangeManagedField(1, ...), and the field itself is touched only by _ln_getFieldValue and
     * _ln_setFieldValue.
     */
    private PersistentList<AbstractPersistentFinancialViewColumnConfig> columnConfigs;
    /**
     * Like the column list, read and written as own field 2 through the change manager; the raw
     * field is only touched by the _ln_ methods.
     */
    private boolean availableAsWebReport;
    /**
     * Offsets of this class's fields relative to the superclass fields; they match the literal 1
     * and 2 passed to getChangeManagedField elsewhere and the case labels in the _ln_ methods.
     */
    private static int PARENT_SUPPORT_INDEX = 0;
    private static int COLUMN_CONFIGS_INDEX = 1;
    private static int AVAILABLE_AS_WEB_REPORT_INDEX = 2;
    private static int OWN_FIELD_COUNT = 3;
    
    /**
     * Restores a config from its XML element and attaches it to the given folder; unlike the
     * container constructor, it records no creation change event.
     */
    PersistentFinancialViewConfig(final PersistentFinancialViewConfigFolder folder, final LNElement element) {
        // The column list is created before setParent and loadFromXml because loadFromXml clears
        // it and adds to it.
        super(element);
        final Transaction transaction = Transaction.current();
        this.parentSupport = (FolderElementParentSupport<PersistentFinancialViewConfigFolder, PersistentFinancialViewConfig>)new FolderElementParentSupport();
        this.setChangeManagedField(new PersistentArrayList(), 1, transaction);
        this.setParent(folder);
        this.loadFromXml(element);
    }
    
    public PersistentFinancialViewConfig(final FinancialViewConfig config) {
        super();
        final Transaction transaction = Transaction.current();
        this.parentSupport = (FolderElementParentSupport<PersistentFinancialViewConfigFolder, PersistentFinancialViewConfig>)new FolderElementParentSupport();
        // As in the XML constructor, the list must exist before updateByContainer, whose
        // setColumnConfigs reads it back, clears it and refills it; no parent is set by this
        // constructor.
        this.setChangeManagedField(new PersistentArrayList(), 1, transaction);
        // The creation event with code 1005 is recorded before the content is filled in, so the
        // column and name events from updateByContainer come after it.
        ChangeEventService.get().create(this, 1005, new ChangeEventParameter[0]);
        this.updateByContainer(config);
    }
    
    public short getChangeEventCategoryID() {
        return 156;
    }
    
    /**
     * Replaces the whole state from the container: columns first (which records its own change
     * event and fires listeners), then the name (which records an event only if it differs), then
     * the web report flag, which records no event of its own; scheduleModelEditEvent runs once at
     * the end.
     */
    public void updateByContainer(final FinancialViewConfig financialViewConfig) {
        final Transaction current = Transaction.current();
        this.setColumnConfigs(financialViewConfig.getColumnConfigs());
        this.setName(financialViewConfig.getName());
        this.setChangeManagedField(Boolean.valueOf(financialViewConfig.isAvailableAsWebReport()), 2, current);
        this.scheduleModelEditEvent();
    }
    
    @Override
    public NotificationKey getNotificationKey() {
        // Built from the folder-element interface name, not from this instance or its concrete
        // class, so the key does not vary between configs.
        return new ClassNotificationKey(FinancialViewConfigFolderElement.class.getName());
    }
    
    @Override
    public PersistentFinancialViewConfigFolder getParent() {
        return (PersistentFinancialViewConfigFolder)this.parentSupport.getParent();
    }
    
    @Override
    public void setParent(final Folder folder) {
        this.parentSupport.setParent(folder, this);
    }
    
    @Override
    public TreeDataNode createIdentifiableView() {
        // Uses the current symbol, so a config offered as a web report shows the cascading symbol
        // chosen in getSymbol.
        return this.createTreeDataNode(this.getSymbol(), Resources.FORMAT_CONTENT_BLACK);
    }
    
    @Override
    public TreeDataNode createTreeDataNode(@NotNull final Symbol symbol, final int rowFormatID) {
        // The node embeds a full container snapshot and the first permission message, so building
        // it walks the column list twice in createContainer and once more in checkPermissions.
        final FinancialViewConfigNode node = new FinancialViewConfigNode(this.getObjectID(), this.getNameData(), this.getClass().getName(), this.createContainer(), this.isPublic(), this.checkPermissions(), IdentifiableUtil.getURIPath(this));
        node.setSymbol(symbol);
        node.setRowFormatID(rowFormatID);
        node.setShowChangeEventProtocolEnabled();
        return node;
    }
    
    @Override
    public boolean setName(final NameData nameData, final boolean b) {
        try {
            // An unchanged name returns false and records no change event.
            if (Util.equals(this.getNameData(), nameData)) {
                return false;
            }
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        // Records change event 1007 carrying the new name before the superclass stores it;
        // setColumnConfigs uses the same code 1007 with no parameters.
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[] { new NameParameter(nameData) });
        return super.setName(nameData, b);
    }
    
    @Override
    public PersistentFinancialViewConfig createCopy() {
        // Copies by round-tripping through a container snapshot, so the copy gets fresh persistent
        // columns and a creation event, but no parent from this constructor.
        return new PersistentFinancialViewConfig(this.createContainer());
    }
    
    @NotNull
    @Override
    public Symbol getSymbol() {
        final Transaction transaction = Transaction.current();
        try {
            // A set flag adds a small information symbol cascaded onto the config symbol; a
            // cleared flag gives the plain config symbol.
            if ((Boolean)this.getChangeManagedField(2, transaction)) {
                return Symbol.createCascadingSymbol(new Symbol[] { Symbol.CONFIG_16, Symbol.SMALL_INFORMATION_16 });
            }
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        return Symbol.CONFIG_16;
    }
    
    @Override
    public void register(final ListenerRegistrationHelper helper) {
        final Transaction transaction = Transaction.current();
        // Registration is delegated to every column; the config itself registers nothing here.
        for (final AbstractPersistentFinancialViewColumnConfig config : (PersistentList<AbstractPersistentFinancialViewColumnConfig>)this.getChangeManagedField(1, transaction)) {
            config.register(helper);
        }
    }
    
    public void subjectKilled(final PersistentListenerSubject subject) {
        final Transaction transaction = Transaction.current();
        // Lets each column react to the killed subject, then schedules one model edit event for
        // the whole config, whether or not any column was affected.
        for (final AbstractPersistentFinancialViewColumnConfig config : (PersistentList<AbstractPersistentFinancialViewColumnConfig>)this.getChangeManagedField(1, transaction)) {
            config.subjectKilled(subject);
        }
        this.scheduleModelEditEvent();
    }
    
    public void propertyChange(final PersistentNotificationKey key, final PropertyChangeEvent event) {
        final Transaction transaction = Transaction.current();
        // Same pattern as subjectKilled: every column sees the change, then one model edit event
        // is scheduled unconditionally.
        for (final AbstractPersistentFinancialViewColumnConfig config : (PersistentList<AbstractPersistentFinancialViewColumnConfig>)this.getChangeManagedField(1, transaction)) {
            config.propertyChange(key, event);
        }
        this.scheduleModelEditEvent();
    }
    
    @Override
    public boolean isPublic() {
        try {
            // A fixed object ID, 3701, counts as public without consulting the parent; any other
            // config is public exactly when its folder is.
            if (this.getObjectID() == 3701L || this.getParent().isPublic()) {
                return true;
            }
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        return false;
    }
    
    public boolean isValidWebReport() {
        final Transaction transaction = Transaction.current();
        // A cleared flag gives false without building a container. With the flag set, every column
        // must pass both checks below; with zero columns the loop never runs and the result is
        // true.
        if ((Boolean)this.getChangeManagedField(2, transaction)) {
            final FinancialViewConfig container = this.createContainer();
            // Checks the container view of each column, built by createContainer, rather than the
            // persistent objects.
            for (final AbstractFinancialViewColumnConfig columnConfig : (List<AbstractFinancialViewColumnConfig>)(List)container.getColumnConfigs()) {
                if (!columnConfig.isAllowedWebReportColumn()) {
                    return false;
                }
                // enabled sparklines are not allowed in web reports
                if (columnConfig.getSparklineConfig() != null && columnConfig.getSparklineConfig().isSparkineEnabled()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    @NotNull
    public UIText checkPermissions() {
        final Transaction current = Transaction.current();
        // Returns the first column's non-NIL message and stops there; later columns are not
        // checked. With no columns, or none with a message, the result is NIL.
        for (final AbstractPersistentFinancialViewColumnConfig persistentFinancialViewColumnConfig : (PersistentList<AbstractPersistentFinancialViewColumnConfig>)this.getChangeManagedField(1, current)) {
            final UIText checkPermission = persistentFinancialViewColumnConfig.checkPermission();
            try {
                if (checkPermission.isNIL()) {
                    continue;
                }
                return checkPermission;
            }
            catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
        return UIText.NIL;
    }
    
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return null;
    }
    
    public boolean match(@NotNull final SearchContext aModel) {
        // Search matching looks only at the name as a string, not at column contents.
        return aModel.found(this.getNameAsString());
    }
    
    @NotNull
    @Override
    public List<? extends SearchElement> getChildren() {
        // A config has no searchable children, so a search does not descend into its columns.
        return Collections.emptyList();
    }
    
    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return PersistentFinancialViewConfig.editPermissions;
    }
    
    /**
     * Builds the container in two passes. Example with three columns: the first pass makes three
     * default containers; the second fills container i from persistent column i, passing the list
     * of all three, so a column can refer to a sibling whether it comes before or after it.
     */
    public FinancialViewConfig createContainer() {
        final Transaction transaction = Transaction.current();
        final List<AbstractFinancialViewColumnConfig> containers = new ArrayList<AbstractFinancialViewColumnConfig>();
        for (final AbstractPersistentFinancialViewColumnConfig abstractPersistentFinancialViewColumnConfig : (PersistentList<AbstractPersistentFinancialViewColumnConfig>)this.getChangeManagedField(1, transaction)) {
            containers.add(abstractPersistentFinancialViewColumnConfig.createDefaultContainer());
        }
        for (int i = 0; i < ((PersistentList)this.getChangeManagedField(1, transaction)).size(); ++i) {
            ((AbstractPersistentFinancialViewColumnConfig)((PersistentList)this.getChangeManagedField(1, transaction)).get(i)).fillContainerByPersistent(containers.get(i), (List)containers);
        }
        // Name and flag are read in the same transaction as the columns, so the snapshot is
        // consistent within it.
        return new FinancialViewConfig(this.getNameData(), containers, (Boolean)this.getChangeManagedField(2, transaction));
    }
    
    @Override
    protected int getListIndex() {
        // The position comes from the folder's parent support, not from a field of this class.
        return this.parentSupport.getListIndex(this);
    }
    
    @Override
    protected void doKill(final Set<OptionalStructureChangeHint> set) {
        // The deletion event wraps the name in a hidden parameter and is recorded before
        // super.doKill runs.
        ChangeEventService.get().create(this, 1008, new ChangeEventParameter[] { new HiddenNameParameter(this.getNameData()) });
        super.doKill(set);
    }
    
    /**
     * Adds no reasons, so nothing in this class blocks deletion.
     */
    protected void fillWithKillRejectingReasons(@NotNull final List<MediaBlock> list) {
    }
    
    /**
     * Rebuilds the persistent columns from scratch: clears the list, then maps each container to
     * the persistent class for its type code, keeping the order. Every type except 4 also receives
     * the whole container list. An unknown code throws IllegalArgumentException partway through,
     * after the clear and any earlier adds.
     */
    private void setColumnConfigs(final List<AbstractFinancialViewColumnConfig> list) {
        final Transaction current = Transaction.current();
        ((PersistentList)this.getChangeManagedField(1, current)).clear();
        for (final AbstractFinancialViewColumnConfig financialViewColumnConfig : list) {
            switch (financialViewColumnConfig.getType()) {
                case 1: {
                    ((PersistentList)this.getChangeManagedField(1, current)).add(new PersistentAbsDiffFinancialViewColumnConfig(financialViewColumnConfig, list));
                    continue;
                }
                case 2: {
                    ((PersistentList)this.getChangeManagedField(1, current)).add(new PersistentPerDiffFinancialViewColumnConfig(financialViewColumnConfig, list));
                    continue;
                }
                case 3: {
                    ((PersistentList)this.getChangeManagedField(1, current)).add(new PersistentTrafficLightDiffFinancialViewColumnConfig(financialViewColumnConfig, list));
                    continue;
                }
                case 4: {
                    ((PersistentList)this.getChangeManagedField(1, current)).add(new PersistentValueFinancialViewColumnConfig(financialViewColumnConfig));
                    continue;
                }
                case 5: {
                    ((PersistentList)this.getChangeManagedField(1, current)).add(new PersistentValuePercentageFinancialViewColumnConfig(financialViewColumnConfig, list));
                    continue;
                }
                case 6: {
                    ((PersistentList)this.getChangeManagedField(1, current)).add(new PersistentCurrencyRateFinancialViewColumnConfig(financialViewColumnConfig, list));
                    continue;
                }
                case 7: {
                    ((PersistentList)this.getChangeManagedField(1, current)).add(new PersistentFinancialViewCommentConfig(financialViewColumnConfig, list));
                    continue;
                }
                default: {
                    throw new IllegalArgumentException("snh: FinancialViewConfig of unknown type!");
                }
            }
        }
        // A single parameterless change event and one listener notification follow the whole
        // rebuild, not one per column.
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        this.fireListenerModified();
    }
    
    public LNElement getLNXMLElement(final String s) {
        final Transaction current = Transaction.current();
        // Column children are appended to the element produced by the superclass.
        final LNElement lnxmlElement = super.getLNXMLElement(s, false);
        for (final AbstractPersistentFinancialViewColumnConfig abstractPersistentFinancialViewColumnConfig : (PersistentList<AbstractPersistentFinancialViewColumnConfig>)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)) {
            final LNElement xmlElement = abstractPersistentFinancialViewColumnConfig.getXMLElement("ColumnConfig");
            // The type code written here is what loadFromXml switches on to pick the persistent
            // class back.
            xmlElement.setAttribute("configType", XMLUtil.toString(abstractPersistentFinancialViewColumnConfig.getType()));
            lnxmlElement.addChild(xmlElement);
        }
        // The flag is stored as an attribute of the config element itself, not of any column.
        lnxmlElement.setAttribute("availableAsWebReport", XMLUtil.toString(((Boolean)this.getChangeManagedField(AVAILABLE_AS_WEB_REPORT_INDEX, current)).booleanValue()));
        return lnxmlElement;
    }
    
    /**
     * Mirror of setColumnConfigs for XML: the same type codes choose the same classes, but each
     * column rebuilds itself from its own element with no sibling list. Only children named
     * ColumnConfig are read; an unknown configType throws with the offending code in the message.
     */
    private void loadFromXml(final LNElement lnElement) {
        final Transaction current = Transaction.current();
        ((PersistentList)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)).clear();
        for (final LNElement lnElement2 : (List<LNElement>)(List)lnElement.getChildren("ColumnConfig")) {
            final byte byte1 = XMLUtil.getByte(lnElement2, "configType");
            switch (byte1) {
                case 1: {
                    ((PersistentList)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)).add(new PersistentAbsDiffFinancialViewColumnConfig(lnElement2));
                    continue;
                }
                case 2: {
                    ((PersistentList)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)).add(new PersistentPerDiffFinancialViewColumnConfig(lnElement2));
                    continue;
                }
                case 3: {
                    ((PersistentList)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)).add(new PersistentTrafficLightDiffFinancialViewColumnConfig(lnElement2));
                    continue;
                }
                case 4: {
                    ((PersistentList)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)).add(new PersistentValueFinancialViewColumnConfig(lnElement2));
                    continue;
                }
                case 5: {
                    ((PersistentList)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)).add(new PersistentValuePercentageFinancialViewColumnConfig(lnElement2));
                    continue;
                }
                case 6: {
                    ((PersistentList)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)).add(new PersistentCurrencyRateFinancialViewColumnConfig(lnElement2));
                    continue;
                }
                case 7: {
                    ((PersistentList)this.getChangeManagedField(COLUMN_CONFIGS_INDEX, current)).add(new PersistentFinancialViewCommentConfig(lnElement2));
                    continue;
                }
                default: {
                    throw new IllegalArgumentException("snh: unknown ColumnConfigType found: " + byte1);
                }
            }
        }
        // A missing availableAsWebReport attribute gives false, so older elements without it load
        // as not offered as a web report.
        this.setChangeManagedField(Boolean.valueOf(XMLUtil.getBoolean(lnElement, "availableAsWebReport", false)), AVAILABLE_AS_WEB_REPORT_INDEX, current);
    }
    
    @Override
    public Object _ln_getFieldValue(final int n) {
        try {
            if (n < 3) {
                return super._ln_getFieldValue(n);
            }
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        switch (n - 3) {
            case 0: {
                return this.parentSupport;
            }
            case 1: {
                return this.columnConfigs;
            }
            case 2: {
                return this.availableAsWebReport;
            }
            default: {
                // Any index of 6 or more ends here; negative indices pass the n < 3 test and go to
                // the superclass.
                throw new IllegalStateException("wrong index: " + n);
            }
        }
    }
    
    @Override
    public void _ln_setFieldValue(final int n, final Object o) {
        try {
            if (n < 3) {
                super._ln_setFieldValue(n, o);
                return;
            }
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        switch (n - 3) {
            case 0: {
                this.parentSupport = (FolderElementParentSupport<PersistentFinancialViewConfigFolder, PersistentFinancialViewConfig>)o;
                return;
            }
            case 1: {
                this.columnConfigs = (PersistentList<AbstractPersistentFinancialViewColumnConfig>)o;
                return;
            }
            case 2: {
                this.availableAsWebReport = (Boolean)o;
                return;
            }
            default: {
                throw new IllegalStateException("wrong index: " + n);
            }
        }
    }
    
    @Override
    public int _ln_getFieldCount() {
        // Three superclass fields plus this class's three, matching the offset 3 used by the
        // accessors and the _ln_ switches.
        return 3 + 3;
    }
    
    @Override
    public String _ln_getFieldName(final int n) {
        try {
            if (n < 3) {
                return super._ln_getFieldName(n);
            }
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        switch (n - 3) {
            case 0: {
                return "parentSupport";
            }
            case 1: {
                return "columnConfigs";
            }
            case 2: {
                return "availableAsWebReport";
            }
            default: {
                throw new IllegalStateException("wrong index: " + n);
            }
        }
    }
    
    @Override
    public boolean _ln_isSwappedField(final int n) {
        try {
            if (n < 3) {
                return super._ln_isSwappedField(n);
            }
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        switch (n - 3) {
            case 0: {
                return false;
            }
            case 1: {
                return false;
            }
            case 2: {
                return false;
            }
            default: {
                throw new IllegalStateException("wrong index: " + n);
            }
        }
    }
    
    // field indices are relative to the fields declared in this class
    private Object getChangeManagedField(final int n, final Transaction transaction) {
        // Example: n = 1 reads absolute index 4, the column list, from the change manager of the
        // given transaction, which may differ from the committed field value.
        return this._ln_getChangeManager(transaction).getFieldValue(this, 3 + n, transaction);
    }
    
    private void setChangeManagedField(final Object o, final int n, final Transaction transaction) {
        // Writes through the change manager at absolute index 3 + n instead of assigning the
        // field, so the change stays within the given transaction.
        this._ln_getChangeManager(transaction).setFieldValue(this, 3 + n, o, transaction);
    }
    
    private Object readSwapField(final int n, final Transaction transaction) {
        // Shifts by the superclass's reported field count rather than the literal 3; both give the
        // same index while the superclass reports 3 fields.
        return transaction.readSwapData(this, n + super._ln_getFieldCount());
    }
    
    private void writeSwapField(final Object o, final int n, final Transaction transaction) {
        // The value is cast to Data, so only Data instances can be stored as swap data.
        transaction.writeSwapData(this, n + super._ln_getFieldCount(), (Data)o);
    }
    
    /**
     * Only passes the element to the superclass constructor; the fields of this class are not set
     * here.
     */
    public PersistentFinancialViewConfig(final LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }
    
    /**
     * Like the log constructor, it leaves this class's fields to be set after construction, for
     * example through _ln_setFieldValue.
     */
    public PersistentFinancialViewConfig(final InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}
