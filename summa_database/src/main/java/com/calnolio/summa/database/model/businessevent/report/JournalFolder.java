/*
 * Models one folder in a journal's tree: a folder holds an ordered list of journal elements
 * (sub-folders, business events, historical-rate handlers), and the topmost folder, which has a
 * journal set, is the root from which every descendant resolves its journal, notification key and
 * write permissions by walking parent links. Apart from the children list, which methods use
 * directly, persistent values are read and written through the transaction's change manager in
 * numbered slots offset past three inherited ones, so the _ln_ accessors, getField/setField and
 * the INDEX_ constants must stay in step. Structural changes go through addChild, which checks for
 * cycles and journal or financial-area membership, then insertChild, which detaches the element
 * from its old parent before attaching it here. Each change is logged as a numbered change event
 * and announced as a model insert, remove or edit event. The folder also feeds panels, tree nodes,
 * report columns, kill checks and an XML round trip.
 */
package com.calnolio.summa.database.model.businessevent.report;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.FolderProperties;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.changeevent.util.parameter.ParentParameter;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaNavigationPointFactory;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.rql.JournalFolderRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.JournalFolderRootTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Skin;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class JournalFolder extends DefaultIdentifiable implements Sortable<JournalElement>, JournalElement, FolderProperties,
                                                                         Chapter, ChangeEventOwner, ChangeEventContextProvider, JournalFolderRQLCapable,
                                                                         PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {

    /**
     * Ordered children. Constructors assign it directly, while the persistence layer reaches it as
     * own slot 0 (overall slot 3). insertChild keeps it free of duplicates, and list order is the
     * display order that sort rewrites.
     */
    private PersistentList<JournalElement> children;

    /**
     * Own slot 1, accessed through INDEX_SORT_CHILDREN; readXMLElement sets it to true when the
     * attribute is absent.
     */
    private boolean sortAlphabetically;

    /**
     * Own slot 2: the containing folder, null for a root or for a folder not yet inserted; only
     * setParentFolder writes it.
     */
    private JournalFolder parent;

    /**
     * Own slot 3. A non-null journal marks the folder as root (see isRootFolder); descendants
     * leave it null and get their journal from the root through getParent.
     */
    private Journal journal;

    /**
     * Own slots 5 and 4. For a root folder the getters return fixed root values instead, and the
     * XML round trip writes and reads both only for non-root folders.
     */
    private int rowFormatID;
    private int iconID;

    /**
     * Own slot 6: the description document, converted to a MediaDocument for callers and replaced
     * through PersistentMediaDocument helpers that take this folder's object ID.
     */
    private PersistentMediaDocument mediaDocument;

    /**
     * Own slot 7, derived from the domain ID in domainIDChanged and returned by getPathSegment.
     */
    private URIPathSegment pathSegment;

    /**
     * Builds a non-root folder with the default folder icon and row format; the journal slot stays
     * empty, and change event 1005 is logged before the domain ID is handled.
     */
    public JournalFolder() {
        Transaction t = Transaction.current();
        children = new PersistentArrayList<>();

        setField(Symbol.FOLDER_16.getIconID(), INDEX_ICON_ID, t);
        setField(Resources.FORMAT_FOLDER_4_STANDARD, INDEX_ROW_FORMAT_ID, t);

        ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
        handleDomainID();
    }

    /**
     * Builds a root folder, because setting the journal slot makes isRootFolder true. Change event
     * 1005 is logged before the journal and name are set.
     */
    public JournalFolder(@NotNull NameData name, Journal journal) {
        super(name.getDataType());
        Transaction t = Transaction.current();
        children = new PersistentArrayList<>();

        setField(Symbol.FOLDER_16.getIconID(), INDEX_ICON_ID, t);
        setField(Resources.FORMAT_FOLDER_4_STANDARD, INDEX_ROW_FORMAT_ID, t);

        ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
        setField(journal, INDEX_JOURNAL, t);
        setName(name);

        handleDomainID();
    }

    /**
     * Root folder with a given object ID and type ID. Here the journal is set before change event
     * 1005 is logged, and the name goes to the superclass constructor rather than through setName.
     */
    public JournalFolder(NameData name, Journal journal, long oid, int mdtID) {
        super(oid, mdtID, name);
        Transaction t = Transaction.current();
        children = new PersistentArrayList<>();

        setField(Symbol.FOLDER_16.getIconID(), INDEX_ICON_ID, t);
        setField(Resources.FORMAT_FOLDER_4_STANDARD, INDEX_ROW_FORMAT_ID, t);
        setField(journal, INDEX_JOURNAL, t);

        ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
        handleDomainID();
    }

    /**
     * Restores a non-root folder from XML without logging a creation event. The default icon and
     * row format set first are then overwritten by readXMLElement.
     */
    public JournalFolder(LNElement xmlElement) {
        super(xmlElement);
        Transaction t = Transaction.current();
        children = new PersistentArrayList<>();

        setField(Symbol.FOLDER_16.getIconID(), INDEX_ICON_ID, t);
        setField(Resources.FORMAT_FOLDER_4_STANDARD, INDEX_ROW_FORMAT_ID, t);

        readXMLElement(xmlElement);
        handleDomainID();
    }

    /**
     * Restores a root folder from XML. The journal must be set before readXMLElement runs, because
     * readXMLElement asks isRootFolder whether to read the icon and row format attributes.
     */
    public JournalFolder(LNElement xmlElement, Journal journal) {
        super(xmlElement);
        Transaction t = Transaction.current();
        children = new PersistentArrayList<>();

        setField(Symbol.FOLDER_16.getIconID(), INDEX_ICON_ID, t);
        setField(Resources.FORMAT_FOLDER_4_STANDARD, INDEX_ROW_FORMAT_ID, t);

        setField(journal, INDEX_JOURNAL, t);

        readXMLElement(xmlElement);
        handleDomainID();
    }

    /**
     * Keeps the path segment in step with the domain ID: after the superclass has handled the
     * change, the ID is encoded for resource paths and stored in own slot 7.
     */
    @Override
    protected void domainIDChanged() {
        final Transaction t = Transaction.current();

        super.domainIDChanged();

        setField(URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID())), INDEX_PATH_SEGMENT, t);
    }

    @Override
    public URIPathSegment getPathSegment() {
        final Transaction t = Transaction.current();
        return (URIPathSegment) this.getField(INDEX_PATH_SEGMENT, t);
    }

    /**
     * True when the search context finds its search object in this folder's name string; no other
     * property is searched.
     */
    public boolean match(@NotNull SearchContext property) {
        return property.found(getNameAsString(), property.getSearchObject());
    }

    /**
     * Converts the stored persistent document on each call, so callers receive a MediaDocument
     * rather than the persistent form.
     */
    @Override
    public MediaDocument getMediaDocument() {
        final Transaction t = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) this.getField(INDEX_MEDIA_DOCUMENT, t));
    }

    /**
     * Only direct children that implement Chapter are returned, in child order. Other children are
     * skipped, so the array can be shorter than getChildCount.
     */
    @Override
    public Chapter[] getChapterChildren() {
        List<Chapter> chapterList = new ArrayList<>();
        for (Identifiable identifiable : children) {
            if(identifiable instanceof Chapter) {
                chapterList.add((Chapter) identifiable);
            }
        }
        return chapterList.toArray(new Chapter[chapterList.size()]);
    }

    /**
     * Validates, attaches and announces a child. A folder is refused if it is this folder or an
     * ancestor of it, since that would create a cycle. A business event must belong to this
     * folder's journal, found from the event's time level and financial area. A historical-rate
     * handler must share this journal's financial area. Other element types pass unchecked.
     */
    public void addChild(JournalElement element) {
        if (element instanceof JournalFolder) {
            JournalFolder journalFolder = (JournalFolder) element;
            // containsDescendant runs on the candidate, so this asks whether this folder lies
            // below the candidate, for example when moving the root into one of its own
            // sub-folders.
            if (journalFolder.containsDescendant(this) || journalFolder.equals(this)) {
                throw new IllegalUserActionException(UIText.textDE("Der Ordner %1 ist diesem Ordner (%2) übergeordnet!")
                                                     .param("%1", journalFolder.getName()).param("%2", this.getName()).build());
            }
        } else if (element instanceof BusinessEvent) {
            BusinessEvent event = (BusinessEvent) element;
            Journal businessEventParent = event.getTimeLevel().getJournal(event.getFinancialArea());
            if (!businessEventParent.equals(getJournal())) {
                throw new IllegalArgumentException("Differing Journals: " + event.getNameAsString() + ", " +
                       businessEventParent.getNameAsString() + ", " + getJournal().getNameAsString());
            }
        } else if (element instanceof HistoricalRateJournalHandler) {
            final FinancialArea myFinancialArea = getJournal().getFinancialArea();
            final FinancialArea otherFinancialArea = element.getJournal().getFinancialArea();
            if (!otherFinancialArea.equals(myFinancialArea)) {
                UIText error;
                // The message names the kind of area that differs; a financial area of any other
                // type is treated as impossible.
                if (otherFinancialArea instanceof PersistentAccountingArea) {
                    error = UIText.DE("Zwischen Journalen mit unterschiedlichen Buchungskreisen können keine Elemente verschoben oder kopiert werden!");
                } else if (otherFinancialArea instanceof PersistentConsolidationArea) {
                    error = UIText.DE("Zwischen Journalen mit unterschiedlichen Konsolidierungskreisen können keine Elemente verschoben oder kopiert werden!");
                } else {
                    throw new IllegalStateException("snh: expected financialArea type " + otherFinancialArea.getClass().getName());
                }
                throw new IllegalUserActionException(error);
            }
        }
        // insertChild detaches the element from any previous parent, so a successful addChild also
        // acts as a move.
        insertChild(element);

        // Owners get change event 1010 naming this folder as parent; elements that are not context
        // providers are logged with a null context.
        if (element instanceof ChangeEventOwner) {
            ChangeEventContextProvider contextProvider = null;
            if (element instanceof ChangeEventContextProvider) {
                contextProvider = (ChangeEventContextProvider) element;
            }
            ChangeEventService.get().create((ChangeEventOwner) element, contextProvider, 1010, new ChangeEventParameter[]{new ParentParameter(this)});
        }

        // The index is looked up after insertion, so the insert event carries the element's final
        // position, which is the end of the list because insertChild appends.
        int insertIndex = this.children.indexOf(element);
        this.scheduleModelInsertEvent(element, insertIndex);
    }

    /**
     * A folder that the navigation factory cannot resolve is reported as an invalid navigation
     * target carrying this folder's name.
     */
    @Override
    public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
        InternalNavigationPoint navigationPoint = null;

        try {
             navigationPoint = SummaNavigationPointFactory.createJournalNavigationPoint(this);
        } catch (IdentifiableNotFoundException e) {
            throw NavigationException.invalid(getNameData());
        }

        return navigationPoint;
    }

    /**
     * Fails with a user-facing error when the element is not a direct child. The index is taken
     * before removal so the remove event can report where the element was. The child's parent slot
     * is not touched here; insertChild and sort clear it afterwards with setParentFolder(null).
     */
    public void removeChild(JournalElement element) {
        if (!children.contains(element)) {
            throw new IllegalUserActionException(UIText.textDE("%1 wurde nicht gefunden!")
                                                 .param("%1", element.getName()).build());
        }
        final int index = children.indexOf(element);
        this.children.remove(element);
        this.scheduleModelRemoveEvent(element, index);
    }

    /**
     * Sorting sees the same read-only view as getChildren; the order itself changes only through
     * sort.
     */
    @Override
    public List<JournalElement> getSortableChildren() {
        return this.getChildren();
    }

    /**
     * Read-only view of the live child list; changes go through addChild, removeChild and sort.
     */
    @Override
    @NotNull
    public List<JournalElement> getChildren() {
        return CollectionUtil.unmodifiableList(children);
    }

    /**
     * Searches direct children only, matching folders by global name. It returns the first match
     * when several share a name, and null when none matches.
     */
    JournalFolder findChildFolder(Name nameToSearch ){
        for (Iterator i=children.iterator();i.hasNext();){
            Identifiable element=(Identifiable)i.next();
            if ((element instanceof JournalFolder)){
                if (element.getNameData().getGlobalName().equals(nameToSearch)){
                    return (JournalFolder)element;
                }
            }
        }
        return null;
    }

    /**
     * Collects business events from the whole subtree by recursing into sub-folders. Other element
     * types, such as historical-rate handlers, are skipped, and an empty folder yields an empty
     * set.
     */
    public Set<BusinessEvent> getAllBusinessEvents() {
        Set<BusinessEvent> result = new HashSet<>();
        for (Identifiable child : children) {
            if (child instanceof JournalFolder) {
                result.addAll(((JournalFolder) child).getAllBusinessEvents());
            } else if (child instanceof BusinessEvent) {
                result.add((BusinessEvent) child);
            }
        }
        return result;
    }

    /**
     * Returns early when the flag already has the requested value, so no edit event is scheduled
     * for a no-op.
     */
    @Override
    public void setSortAlphabetically(boolean sortAscending) {
        Transaction t = Transaction.current();
        if (isSortAlphabetically() == sortAscending) {
            return;
        }
        setField(sortAscending, INDEX_SORT_CHILDREN, t);
        scheduleModelEditEvent();
    }

    public boolean isSortAlphabetically() {
        Transaction t = Transaction.current();
        return (Boolean) getField(INDEX_SORT_CHILDREN, t);
    }

    /**
     * Reorders children to match sortedChildren, which must be a permutation of the current
     * children, and returns false without changes when the order is already equal. Since children
     * hold no duplicates, equal size plus equal member sets rule out a list such as [A, A, B] for
     * children [A, B, C]. Example: children [A, B, C] and request [C, A, B] remove all three, then
     * append C, A and B in turn.
     */
    @Override
    public boolean sort(List<JournalElement> sortedChildren) {
        List<JournalElement> originalChildren = new ArrayList<>(this.getChildren());
        if (sortedChildren.equals(originalChildren)) {
            return false;
        }
        if (sortedChildren.size() != originalChildren.size()) {
            throw new IllegalArgumentException("Differing Length!");
        }
        if (!new HashSet<JournalElement>(sortedChildren).equals(new HashSet<JournalElement>(originalChildren))) {
            throw new IllegalArgumentException("Differing Members!");
        }
        // A removed folder's parent must be cleared because setParentFolder refuses a new parent
        // while one is still set. Each re-add through addChild also re-runs its checks and logs
        // change event 1010 again.
        for (JournalElement element : originalChildren) {
            removeChild(element);
            if (element instanceof JournalFolder) {
                ((JournalFolder) element).setParentFolder(null);
            }
        }
        for (JournalElement element : sortedChildren) {
            addChild(element);
        }
        return true;
    }

    /**
     * Fills the folder panel. The root folder's general properties are marked non-editable, and a
     * folder without a parent gets the journal explorer help ID instead of the group elements one.
     */
    public @NotNull Map<String, Object> getPanelData() {
        final Transaction t = Transaction.current();
        Map<String, Object> panelData = new HashMap<>();

        panelData.put("key_type", UIText.DE("Ordner"));
        panelData.put("name", this.getNameData().translateToName());
        panelData.put("symbol", this.getSymbol());
        panelData.put("rowFormatID", this.getRowFormatID());
        panelData.put("oid", this.getObjectID());
        panelData.put("descriptionMediaDocument",
                      PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) this.getField(INDEX_MEDIA_DOCUMENT, t)));

        boolean isFolderGeneralPropertiesEditable = !this.isRootFolder();
        panelData.put("isFolderGeneralPropertiesEditable", isFolderGeneralPropertiesEditable);

        panelData.put("folderChildrenReport", AbstractFolder.createFolderElementsReport(this.getChildren().iterator()));

        panelData.put("attributableDimensionType", "");

        HelpID helpID = this.getParent() == null ? HelpID.create("JournalSection.Explorer") : HelpID.create("GroupElements");
        panelData.put("folderElementHelpID", helpID);

        return panelData;
    }

    /**
     * Applies panel edits; the map must carry the keys that getPanelData writes. Because setSymbol
     * and setRowFormatID return early on unchanged values, passing a root folder's own panel data
     * back does not reach their root-folder exception. The description document is updated from
     * the old persistent one, and change event 1007 is logged.
     */
    public void setPanelData(Map<String, Object> panelData) {
        final Transaction t = Transaction.current();
        this.setName((NameData) panelData.get("name"));
        this.setSymbol((Symbol) panelData.get("symbol"));
        this.setRowFormatID((Integer) panelData.get("rowFormatID"));

        PersistentMediaDocument oldDocument = (PersistentMediaDocument) this.getField(INDEX_MEDIA_DOCUMENT, t);
        MediaDocument newDocument = (MediaDocument) panelData.get("descriptionMediaDocument");
        PersistentMediaDocument newPersistentDocument =  PersistentMediaDocument.updateBy(oldDocument, newDocument, this.getObjectID());
        this.setField(newPersistentDocument, INDEX_MEDIA_DOCUMENT, t);

        ChangeEventService.get().create(this, this, 1007, new ChangeEventParameter[0]);
    }

    /**
     * Each call logs change event 1007 with the requested name, whether or not the superclass
     * reports that the name changed.
     */
    @Override
    public boolean setName(NameData name, boolean generateLongName) {
        final boolean nameChanged = super.setName(name, generateLongName);
        ChangeEventService.get().create(this, this, 1007, new ChangeEventParameter[]{new NameParameter(name)});
        return nameChanged;
    }

    /**
     * A root folder always shows the root symbol, whatever icon ID is stored.
     */
    @Override
    public Symbol getSymbol() {
        final Transaction t = Transaction.current();
        if (isRootFolder()) {
            return Symbol.FOLDER_ROOT_16;
        }
        return Symbol.valueOf((Integer) getField(INDEX_ICON_ID, t));
    }

    /**
     * Same rule as getSymbol: a root folder reports the root row format, whatever own slot 5
     * holds.
     */
    @Override
    public int getRowFormatID() {
        final Transaction t = Transaction.current();
        if (isRootFolder()) {
            return Resources.FORMAT_FOLDER_ROOT;
        }
        return (Integer) getField(INDEX_ROW_FORMAT_ID, t);
    }

    @Override
    public JournalFolder getParent() {
        final Transaction t = Transaction.current();
        return (JournalFolder) this.getField(INDEX_PARENT, t);
    }

    public final int getChildCount() {
        return children.size();
    }

    public JournalElement getChild(int index) {
        return children.get(index);
    }

    public int getIndexOfChild(JournalElement child) {
        return children.indexOf(child);
    }

    /**
     * Builds a single name column. When no navigation point can be created, the link stays null
     * and the column is still returned without it.
     */
    @Override
    public ColumnValue[] getColumns() {

        String href = null;
        try {
            href = createNavigationPoint().getInternalURL().toString();
        } catch (NavigationException e) {
            // ignored
        }

        ColumnValue name = new ColumnValue((byte) 1, UIText.DE("Name"), getNameAsString(), getSymbol(), href);
        return new ColumnValue[]{name};
    }

    /**
     * For a root folder the name is built, not stored: the financial area and time level names are
     * translated and inserted into 'Journal für %1 (%2)', and both translations pass the financial
     * area's object ID. Non-root folders return the stored name and ignore the translator.
     */
    @Override
    public NameData getName(UITranslationService translator) {
        final Transaction t = Transaction.current();
        if (isRootFolder()) {
            final long oid = ((Journal) this.getField(INDEX_JOURNAL, t)).getFinancialArea().getObjectID();
            NameData financialAreaName = ModelLocaleManager.getInstance().translate(oid, ((Journal) this.getField(INDEX_JOURNAL, t)).getFinancialArea().getNameData(), translator);
            NameData timeLevelName = ModelLocaleManager.getInstance().translate(oid, ((Journal) this.getField(INDEX_JOURNAL, t)).getTimeLevel().getNameData(), translator);
            return UIName.nameDE("Journal für %1 (%2)").param("%1", financialAreaName).param("%2", timeLevelName).build();
        }
        return super.getNameData();
    }

    /**
     * Uses the global name from getNameData, so a root folder yields its built journal name.
     */
    @Deprecated
    @Override
    public String getNameAsString() {
        return getNameData().getGlobalName().stringValue();
    }

    /**
     * Delegates to getName with the current UI translation service, so the root naming rule
     * applies here too.
     */
    @Override
    @NotNull
    public NameData getNameData() {
        return this.getName(UILocaleManager.getTranslationService());
    }

    /** The skin of the folder: its name as shown. */
    public Skin getSkin() {
        return Skin.valueOf(getNameData());
    }

    /**
     * Depth-first search of the subtree for the folder that directly holds element. It returns
     * this folder if element is a direct child, otherwise the first sub-folder result, and null
     * when element is absent.
     */
    public JournalFolder getParentOf(JournalElement element) {
        if (children.contains(element)) {
            return this;
        } else {
            for (Identifiable identifiable : children) {
                if (identifiable instanceof JournalFolder) {
                    JournalFolder parentFolder = ((JournalFolder) identifiable).getParentOf(element);
                    if (parentFolder != null) {
                        return parentFolder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks up parent links to the top folder and returns its journal slot, so every folder below
     * a root shares the root's journal. A parentless non-root folder returns null.
     */
    @Override
    public Journal getJournal() {
        final Transaction t = Transaction.current();
        if (getParent() != null) {
            return getParent().getJournal();
        }
        else {
            return (Journal) this.getField(INDEX_JOURNAL, t);
        }
    }

    /**
     * Change events are grouped under the owning journal's object ID, found through getJournal.
     */
    @Override
    public long getChangeEventContextOID() {
        return getJournal().getObjectID();
    }

    /**
     * Like getJournal, climbs to the top folder. The key there is built from the journal's
     * financial area and time level object IDs, so all folders under one root share one key.
     */
    @Override
    public final NotificationKey getNotificationKey() {
        final Transaction t = Transaction.current();
        if (getParent() != null) {
            return getParent().getNotificationKey();
        } else {
            return new JournalKey(((Journal) this.getField(INDEX_JOURNAL, t)).getFinancialArea().getObjectID(),
                    ((Journal) this.getField(INDEX_JOURNAL, t)).getTimeLevel().getObjectID());
        }
    }

    @Override
    public IdentifiableView createIdentifiableView() {
        return this.createTreeDataNode(getSymbol(), getRowFormatID());
    }

    /**
     * Root folders get a dedicated node carrying views of the journal's financial area and time
     * level plus the URI path. A non-root folder's node gets its parent's node, built recursively
     * from the parent's symbol and stored row format slot, so the chain runs up to the root. A
     * non-root folder needs a parent here, because the parent slot is dereferenced.
     */
    @Override
    public TreeDataNode createTreeDataNode(final @NotNull Symbol symbol, final int rowFormatID) {
        final Transaction t = Transaction.current();
        TreeDataNode result;

        if (isRootFolder()) {
            JournalFolderRootTreeDataNode rootNode = new JournalFolderRootTreeDataNode(this.getObjectID(), (NameData) this.getGlobalName(),
                                                                                       this.getClass().getName(),
                                                                                       (FinancialAreaTreeDataNode) ((Journal) this.getField(INDEX_JOURNAL, t)).getFinancialArea().createIdentifiableView(),
                                                                                       (TimeLevelTreeDataNode) ((Journal) this.getField(INDEX_JOURNAL, t)).getTimeLevel().createIdentifiableView(),
                                                                                       IdentifiableUtil.getURIPath(this));
            rootNode.setSymbol(symbol);
            rootNode.setRowFormatID(rowFormatID);
            result = rootNode;
        } else {
            result = super.createTreeDataNode(symbol, rowFormatID);
            result.setParent(((JournalFolder) this.getField(INDEX_PARENT, t)).createTreeDataNode(((JournalFolder) this.getField(INDEX_PARENT, t)).getSymbol(), (Integer) ((JournalFolder) this.getField(INDEX_PARENT, t)).getField(INDEX_ROW_FORMAT_ID, t)));
        }
        result.setShowChangeEventProtocolEnabled();
        return result;
    }

    /**
     * Compares against getSymbol first, so a root folder silently accepts its own root symbol and
     * rejects only a different one. A real change schedules an edit event.
     */
    public void setSymbol(final Symbol icon) {
        final Transaction t = Transaction.current();
        if (getSymbol().getIconID() == icon.getIconID()) {
            return;
        }
        if (isRootFolder()) {
            throw new IllegalArgumentException("Cannot be set for rootFolder!");
        }
        this.setField(icon.getIconID(), INDEX_ICON_ID, t);
        scheduleModelEditEvent();
    }

    /**
     * Same pattern as setSymbol: an unchanged value returns early, and a root folder rejects any
     * other row format.
     */
    public void setRowFormatID(final int rowFormatID) {
        final Transaction t = Transaction.current();
        if (getRowFormatID() == rowFormatID) {
            return;
        }
        if (isRootFolder()) {
            throw new IllegalArgumentException("Cannot be set for rootFolder!");
        }
        this.setField(rowFormatID, INDEX_ROW_FORMAT_ID, t);
        this.scheduleModelEditEvent();
    }

    public short getChangeEventCategoryID() {
        return 73;
    }

    /**
     * Root status means a journal is present in own slot 3, not that the parent is absent.
     */
    public boolean isRootFolder() {
        final Transaction t = Transaction.current();
        return this.getField(INDEX_JOURNAL, t) != null;
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return getJournal().getWriteAccessPermissions();
    }

    /**
     * Write access is also granted while the transaction carries either of two context flags, each
     * read as false when unset.
     */
    @Override
    public boolean contextAllowsWriteAccess() {
        final Transaction t = Transaction.current();
        return super.contextAllowsWriteAccess() || (Boolean) t.getContext(t, "CreatePlanningTimeLevelContext", false) ||
               (Boolean) t.getContext(t, "KillFinancialAreaContext", false);
    }

    /**
     * Appends this folder and then every descendant folder in pre-order. Business events and
     * historical-rate handlers are skipped, and any other child type throws ClassCastException.
     */
    void collectFolders(List<JournalFolder> result) {
        result.add(this);
        for (final Identifiable child : getChildren()) {
            if (!(child instanceof BusinessEvent || child instanceof HistoricalRateJournalHandler)) {
                if (child instanceof JournalFolder) {
                    ((JournalFolder) child).collectFolders(result);
                } else {
                    throw new ClassCastException("Unknown Class: " + child.getClass().getName());
                }
            }
        }
    }

    /**
     * Guards the parent slot: a non-null parent is refused while one is already set, and a root
     * folder may never get one. Passing null always passes both checks, which is how callers
     * detach a folder before reattaching it.
     */
    void setParentFolder(JournalFolder parentFolder) {
        final Transaction t = Transaction.current();
        if (parentFolder != null && this.getField(INDEX_PARENT, t) != null) {
            throw new IllegalArgumentException("Got a parent already (" + this.getField(INDEX_PARENT, t) + ")");
        }
        if (isRootFolder() && parentFolder != null) {
            throw new IllegalArgumentException("I'm a root Folder!");
        }
        this.setField(parentFolder, INDEX_PARENT, t);
    }

    /**
     * Copies display properties onto this folder. On a root target, setSymbol and setRowFormatID
     * reject values that differ from the root ones. The description document is copied under this
     * folder's object ID.
     */
    void copyFrom(@NotNull JournalFolder originalFolder) {
        final Transaction t = Transaction.current();
        this.setName(originalFolder.getNameData());
        this.setSymbol(originalFolder.getSymbol());
        this.setRowFormatID(originalFolder.getRowFormatID());
        this.setSortAlphabetically(originalFolder.isSortAlphabetically());

        PersistentMediaDocument document = (PersistentMediaDocument) originalFolder.getField(INDEX_MEDIA_DOCUMENT, t);
        PersistentMediaDocument copied = PersistentMediaDocument.createCopy(document, getObjectID());
        this.setField(copied, INDEX_MEDIA_DOCUMENT, t);
    }

    /**
     * Position within the parent's child list, or 0 for a folder without a parent.
     */
    @Override
    protected int getListIndex() {
        final Transaction t = Transaction.current();
        if (((JournalFolder) this.getField(INDEX_PARENT, t)) != null) {
            return ((JournalFolder) this.getField(INDEX_PARENT, t)).children.indexOf(this);
        }
        return 0;
    }

    /**
     * Deletes the media document, logs change event 1008, disposes of the children and finally
     * detaches from the parent; the base kill then unregisters it (its id and domain id find it no more).
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> structureChangeHints) {
        final Transaction t = Transaction.current();
        PersistentMediaDocument oldDoc = (PersistentMediaDocument) this.getField(INDEX_MEDIA_DOCUMENT, t);
        PersistentMediaDocument newDoc = PersistentMediaDocument.delete(oldDoc);
        this.setField(newDoc, INDEX_MEDIA_DOCUMENT, t);

        // The context is an adapter holding the journal's object ID, taken before this folder
        // detaches from its parent and so can no longer reach the journal.
        ChangeEventService.get().create(this, new ChangeEventContextProvider.Adapter(getChangeEventContextOID()),
            1008, new ChangeEventParameter[]{new HiddenNameParameter(getNameData())});

        // Iterates over a copy because a killed child folder calls removeChild on this folder,
        // which changes the live list during the loop. Business events are cancelled instead of
        // killed.
        for (Identifiable child : new HashSet<>(children)) {
            if (child instanceof BusinessEvent) {
                ((BusinessEvent) child).cancelOrThrowRuntimeException();
            } else {
                child.kill(structureChangeHints);
            }
        }
        if (getParent() != null) {
            getParent().removeChild(this);
        }
        super.doKill(structureChangeHints);
    }

    /**
     * Adds the messages that explain why the folder cannot be deleted. A root folder is refused
     * unless its financial area or time level is itself being killed. A non-root folder lists
     * those children that report their own rejecting reasons.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> messageParagraphs) {
        final Transaction t = Transaction.current();
        if (isRootFolder()) {
            boolean contextFinancialAreaIsKilling = ((Journal) this.getField(INDEX_JOURNAL, t)).getFinancialArea().isWithinKillContext();
            boolean contextTimeLevelIsKilling = ((Journal) this.getField(INDEX_JOURNAL, t)).getTimeLevel().isWithinKillContext();

            if (!contextFinancialAreaIsKilling && !contextTimeLevelIsKilling) {
                UIText defaultText = (UIText) UIText.textDE("Der Ordner '%1' kann nicht gelöscht werden, weil er ein Wurzelelement darstellt!")
                                     .param("%1", this.getModelLocaleName()).build();
                messageParagraphs.add(new ParagraphBlock(new TextContent(defaultText)));
            }
        }
        else {
            UIText defaultText;

            // At most ten blocking children are linked, and all of them are counted. Example: 13
            // blocking children give ten links, the plural heading and a last bullet '3
            // weitere...'.
            final int visibleElementLimit = 10;
            int dependendObjectCount = 0;

            final ListBlock listBlock = new ListBlock(false);
            for (final JournalElement currentChild : this.children) {
                if (currentChild.getKillRejectingReasons().isPresent()) {
                    if (dependendObjectCount < visibleElementLimit) {
                        HyperlinkContent referenceObject;

                        // Business events are linked by their formatted name, other elements by
                        // their tree view text; each link points to the element's internal URL.
                        if (currentChild instanceof BusinessEvent) {
                            BusinessEvent child = (BusinessEvent) currentChild;
                            referenceObject = new HyperlinkContent(child.getFormattedName(), InternalURL.create(child.getObjectID()).toString());
                        }
                        else {
                            referenceObject = new HyperlinkContent(currentChild.createIdentifiableView().toString(), InternalURL.create(currentChild.getObjectID()).toString());
                        }
                        listBlock.addBullet(new ListBulletBlock(new ParagraphBlock(referenceObject)));
                    }
                    dependendObjectCount++;
                }
            }
            // Nothing is added when no child blocks, so no dependency heading appears without
            // dependencies.
            if(listBlock.getChildCount() > 0) {
                final UIText dependenciesString = dependendObjectCount > 1 ? UIText.DE("Es bestehen noch folgende Abhängigkeiten:") : UIText.DE("Es besteht noch folgende Abhängigkeit:");
                messageParagraphs.add(new ParagraphBlock(new TextContent(dependenciesString)));
                if (dependendObjectCount > visibleElementLimit) {    // list continuous
                    defaultText = (UIText) UIText.textDE("%1 weitere...").param("%1", Math.abs(dependendObjectCount - visibleElementLimit)).build();
                    listBlock.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent( defaultText))));
                }
                messageParagraphs.add(listBlock);
            }
        }
    }

    /**
     * Attaches without the checks or change events of addChild; readXMLElement uses it directly.
     * Duplicates are refused. An element with another parent is removed there first and, if it is
     * a folder, has its parent slot cleared so that setParentFolder(this) can succeed. The element
     * is appended at the end.
     */
    private void insertChild(JournalElement newChild) {
        if (children.contains(newChild)) {
            UIText defaultText = (UIText) UIText.textDE("%1 ist schon vorhanden").param("%1", newChild.getName()).build();
            throw new IllegalUserActionException(defaultText);
        }
        final JournalFolder oldParent = newChild.getParent();
        if (oldParent != null) {
            oldParent.removeChild(newChild);
            if (newChild instanceof JournalFolder) {
                ((JournalFolder) newChild).setParentFolder(null);
            }
        }
        this.children.add(newChild);

        if (newChild instanceof JournalFolder) {
            ((JournalFolder) newChild).setParentFolder(this);
        }
    }

    /**
     * True when parentFolder appears anywhere below this folder, searched depth-first through
     * sub-folders. A folder does not count as its own descendant.
     */
    private boolean containsDescendant(JournalFolder parentFolder) {
        for (Identifiable child : children) {
            if (child instanceof JournalFolder) {
                if (child.equals(parentFolder)) {
                    return true;
                }
                if (((JournalFolder) child).containsDescendant(parentFolder)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the sort flag and the description. It writes icon and row format only for non-root
     * folders, and child object IDs as one comma-separated attribute only when there are children.
     * Children are referenced by object ID rather than nested.
     */
    public LNElement getXMLElement() {
        final Transaction t = Transaction.current();
        LNElement xmlElement = super.getLNXMLElement("JournalFolder", false);
        xmlElement.setAttribute("sortChildren",
                                XMLUtil.toString(isSortAlphabetically()));

        PersistentMediaDocument.fillXMLElement(xmlElement, (PersistentMediaDocument) this.getField(INDEX_MEDIA_DOCUMENT, t),
                                               "persistentMediaDocument");

        if (!isRootFolder()) {
            xmlElement.setAttribute("iconID", XMLUtil.toString(((Integer) this.getField(INDEX_ICON_ID, t)).intValue()));
            xmlElement.setAttribute("rowFormatID", XMLUtil.toString(getRowFormatID()));
        }

        if (!children.isEmpty()) {
            xmlElement.setAttribute("childrenOIDs", SarahServerUtil.getCommaSeparatedOIDString(children));
        }
        return xmlElement;
    }

    /**
     * Counterpart of getXMLElement. The sort flag defaults to true, and icon and row format are
     * read only for non-root folders, so the journal must be set beforehand. Children come from
     * the childrenOIDs attribute, or else from 'Child' tags carrying an oid. Both paths go through
     * insertChild, which keeps duplicates out and sets parent links but logs no change events.
     */
    @SuppressWarnings({"unchecked"})
    private void readXMLElement(LNElement xmlElement) {
        final Transaction t = Transaction.current();
        PersistentMediaDocument.legacyUpdateParent(xmlElement.getChild("persistentMediaDocument"), this.getObjectID());

        this.setField(XMLUtil.getBoolean(xmlElement, "sortChildren", true), INDEX_SORT_CHILDREN, t);

        PersistentMediaDocument persistentMediaDocument = PersistentMediaDocument.fromXMLElement(xmlElement,
            "persistentMediaDocument", null, this.getObjectID());
        this.setField(persistentMediaDocument, INDEX_MEDIA_DOCUMENT, t);

        if (!isRootFolder()) {
            this.setField(LisaXMLUtil.getIconID(xmlElement, "iconID"), INDEX_ICON_ID, t);
            this.setField(XMLUtil.getInteger(xmlElement, "rowFormatID"), INDEX_ROW_FORMAT_ID, t);
        }

        if (XMLUtil.containsAttribute(xmlElement, "childrenOIDs")) {
            List<JournalElement> idList = (List<JournalElement>) (List) SarahServerUtil.getIdentifiableListFromCommaSeparatedOIDString(XMLUtil.getString(xmlElement, "childrenOIDs"));
            for (final JournalElement journalElement : idList) {
                insertChild(journalElement);
            }
        } else {
            List<LNElement> childTags = (List<LNElement>) (List) xmlElement.getChildren("Child");
            for (LNElement childTag : childTags) {
                JournalElement newChild = (JournalElement) XMLRestoreContext.getIdentifiableThrowRuntimeException(childTag, "oid");
                insertChild(newChild);
            }
        }
    }

    /**
     * Persistence-layer constructor: unlike the others it sets no defaults, logs no change event
     * and handles no domain ID.
     */
    public JournalFolder(LogConstructorElement element) {
        super(element);
    }

    /**
     * Maps overall slot numbers to fields: slots below 3 belong to the superclass, and the rest
     * have 3 subtracted. Example: slot 6 gives own slot 3, the journal, matching INDEX_JOURNAL.
     * The order must match _ln_setFieldValue, _ln_getFieldName and the INDEX_ constants.
     */
    @Override
    public Object _ln_getFieldValue(int i) {
        // the superclass holds the first three fields
        final int index = 3;
        if (i < index) {
            return super._ln_getFieldValue(i);
        }
        switch (i - index) {
            case 0:
                return this.children;
            case 1:
                return this.sortAlphabetically;
            case 2:
                return this.parent;
            case 3:
                return this.journal;
            case 4:
                return this.iconID;
            case 5:
                return this.rowFormatID;
            case 6:
                return this.mediaDocument;
            case 7:
                return this.pathSegment;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * Mirror of _ln_getFieldValue; each cast assumes the value type that method returns for the
     * same slot.
     */
    @Override
    public void _ln_setFieldValue(int i, Object object) {
        final int index = 3;
        if (i < index) {
            super._ln_setFieldValue(i, object);
            return;
        }
        switch (i - index) {
            case 0:
                this.children = (PersistentList<JournalElement>) object;
                break;
            case 1:
                this.sortAlphabetically = (Boolean) object;
                break;
            case 2:
                this.parent = (JournalFolder) object;
                break;
            case 3:
                this.journal = (Journal) object;
                break;
            case 4:
                this.iconID = (Integer) object;
                break;
            case 5:
                this.rowFormatID = (Integer) object;
                break;
            case 6:
                this.mediaDocument = (PersistentMediaDocument) object;
                break;
            case 7:
                this.pathSegment = (URIPathSegment) object;
                break;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * Three inherited slots plus eight own ones, which matches OWN_FIELD_COUNT.
     */
    @Override
    public int _ln_getFieldCount() {
        return 11;
    }

    /**
     * Stored names use the same slot order. Three differ from the Java field names: sortChildren,
     * persistentMediaDocument and segment.
     */
    @Override
    public String _ln_getFieldName(int i) {
        final int index = 3;
        if (i < index) {
            return super._ln_getFieldName(i);
        }
        switch (i - index) {
            case 0:
                return "children";
            case 1:
                return "sortChildren";
            case 2:
                return "parent";
            case 3:
                return "journal";
            case 4:
                return "iconID";
            case 5:
                return "rowFormatID";
            case 6:
                return "persistentMediaDocument";
            case 7:
                return "segment";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * None of the eight own slots is marked as swapped.
     */
    @Override
    public boolean _ln_isSwappedField(int i) {
        final int index = 3;
        if (i < index) {
            return super._ln_isSwappedField(i);
        }
        switch (i - index) {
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
            case 5:
                return false;
            case 6:
                return false;
            case 7:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * Second persistence-layer constructor; like the LogConstructorElement one, it only delegates
     * to the superclass.
     */
    public JournalFolder(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Reads own slot fieldIndex through the transaction's change manager, offset by the three
     * inherited slots. Example: INDEX_ICON_ID 4 reads overall slot 7, the iconID case in
     * _ln_getFieldValue.
     */
    private Object getField(int fieldIndex, Transaction publicTransaction) {
        return _ln_getChangeManager(publicTransaction).getFieldValue(this, INDEX_ZERO + fieldIndex + 3, publicTransaction);
    }

    private Object getSwapField(int fieldIndex, Transaction publicTransaction) {
        return publicTransaction.readSwapData(this, INDEX_ZERO + fieldIndex + super._ln_getFieldCount());
    }

    /**
     * Write counterpart of getField, with the same offset of three.
     */
    private void setField(Object value, int fieldIndex, Transaction publicTransaction) {
        _ln_getChangeManager(publicTransaction).setFieldValue(this, INDEX_ZERO + fieldIndex + 3, value, publicTransaction);
    }

    private void setSwapField(Object value, int fieldIndex, Transaction publicTransaction) {
        publicTransaction.writeSwapData(this, INDEX_ZERO + fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Own slot numbers, counted from the first field after the three inherited ones; slot 0 is the
     * children list.
     */
    private static final int INDEX_ZERO = 0;

    private static final int INDEX_SORT_CHILDREN = 1;

    private static final int INDEX_PARENT = 2;

    private static final int INDEX_JOURNAL = 3;

    private static final int INDEX_ICON_ID = 4;

    private static final int INDEX_ROW_FORMAT_ID = 5;

    private static final int INDEX_MEDIA_DOCUMENT = 6;

    private static final int INDEX_PATH_SEGMENT = 7;

    /**
     * Equals 8, the number of own slots; together with the three inherited ones it gives the 11 of
     * _ln_getFieldCount.
     */
    private static final int OWN_FIELD_COUNT = INDEX_PATH_SEGMENT + 1;
}
