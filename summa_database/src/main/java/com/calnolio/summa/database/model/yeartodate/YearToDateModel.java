/*
 * Keeps the year-to-date data as a persistent list of YearToDateValue entries: index 0 holds the
 * actual value and indices 1 to 12 hold the months. It also keeps an optional description media
 * document. It serves this data as an attribute workspace, a search root, a folder-style panel and
 * tree node, and as XML for export and import. Both persistent fields sit after the superclass
 * fields, and the _ln_ methods map indices 3 and 4 onto them. Media document access goes through
 * readField/writeField and the current Transaction. The value list is used directly, so the month
 * accessors need the 13-entry layout built by legacyCreateYearToDateValues or importXML.
 */
package com.calnolio.summa.database.model.yeartodate;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class YearToDateModel extends DefaultIdentifiable implements Attributable, AttributableWorkspace, PersistentListenerSubject, Searchable, SearchElement, MediaDocumentProvider, PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember
{
    /**
     * exportXML writes this ID, and importXML accepts only a file whose ID equals it exactly; any
     * other ID throws IllegalArgumentException.
     */
    private static String versionId = "1.0";

    /**
     * The only permission returned by getWriteAccessPermissions, shared by every instance.
     */
    private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.YearToDatePermissions.MODIFY_YEAR_TO_DATE_VALUES);

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    /**
     * Always false, so getPanelData always sets isFolderWithDisableAttributes to true.
     */
    @Override
    public boolean isAttributableUpdatable() {
        return false;
    }

    @Override
    public long getWorkspaceOID() {
        return 4000L;
    }

    public static UIName YEAR_TO_DATE = UIName.DE("Year-To-Date");

    /**
     * Persistent field 3: entry 0 is the actual value and entries 1..12 are months, so
     * getYearToDateValue(3) reads entry 3.
     */
    private PersistentList<YearToDateValue> yearToDateValues;

    @Override
    public @NotNull Map<String, Object> getPanelData()
    {
        // The panel receives a fresh map on each call; setPanelData reads back only the
        // descriptionMediaDocument and attributeValueMap keys.
        Map<String, Object> entries = new HashMap<>();
        entries.put("key_type", UIText.DE("Ordner"));
        entries.put("name", YEAR_TO_DATE.translateToName());
        entries.put("symbol", Symbol.FOLDER_BLUE_16);
        entries.put("rowFormatID", Resources.FORMAT_FOLDER_1_BLUE);
        entries.put("oid", getObjectID());
        entries.put("descriptionMediaDocument", getMediaDocument());
        // Wrapping the map in a new HashMap means changes the panel makes to this map do not alter
        // the map returned by the attribute value model.
        entries.put("attributeValueMap", new HashMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)));
        entries.put("isFolderGeneralPropertiesEditable", false);
        entries.put("attributableDimensionType", getAttributableDimensionType().name());
        // The children report is built from all entries of the value list, including the actual
        // value at index 0.
        entries.put("folderChildrenReport", AbstractFolder.createFolderElementsReport(yearToDateValues.iterator()));
        entries.put("folderElementHelpID", null);
        entries.put("isFolderWithDisableAttributes", !isAttributableUpdatable());
        return entries;
    }

    @Override
    public void setPanelData(@NotNull Map<String, Object> values)
    {
        // The description is stored first, and then the attribute values are handed to the
        // attribute value model. A missing key gives null for that part.
        updateMediaDocument((MediaDocument) values.get("descriptionMediaDocument"));

        Map attributeValueMap = (Map) values.get("attributeValueMap");
        ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, attributeValueMap);
    }

    @Override
    public FolderTreeDataNode createIdentifiableView()
    {
        // The tree node carries the object ID, a fixed name, the runtime class name and the URI
        // path from IdentifiableUtil.
        FolderTreeDataNode folderTreeDataNode = new FolderTreeDataNode(
                this.getObjectID(),
                (NameData) UIName.DE("Year-To-Date"),
                this.getClass().getName(),
                false,
                IdentifiableUtil.getURIPath(this)
        );

        folderTreeDataNode.setSymbol(Symbol.FOLDER_ROOT_16);
        folderTreeDataNode.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
        folderTreeDataNode.setShowChangeEventProtocolEnabled();
        return folderTreeDataNode;
    }

    /**
     * A new model starts with an empty value list, so getActualValue and getYearToDateValue need
     * legacyCreateYearToDateValues or importXML to run first.
     */
    public YearToDateModel(long objectId)
    {
        super(objectId, YEAR_TO_DATE);
        yearToDateValues = new PersistentArrayList<>();
    }

    @Override
    public Identifiable search(SearchContext context)
    {
        // The search walks the structure rooted here; match is always false and getParent is null,
        // so only the value entries can be found, and they are reached through getChildren.
        return (Identifiable) SearchUtil.search(context, new SearchElementStructureManager(this));
    }

    @Override
    public boolean match(@NotNull SearchContext context) { return false; }

    @Override
    public SearchElement getParent() { return null; }

    @NotNull
    @Override
    public List<? extends SearchElement> getChildren() { return yearToDateValues; }

    /**
     * Reads list position 0, which holds the actual value only once the list has been filled.
     */
    public YearToDateValue getActualValue()
    {
        return yearToDateValues.get(ACTUAL_VALUE_INDEX);
    }

    public YearToDateValue getYearToDateValue(int month)
    {
        // Months outside 1..12 return null, for example 0 or 13, so that month 0 cannot return the
        // actual value at position 0.
        if (month <= 0 || month > 12)
            return null;

        return yearToDateValues.get(month);
    }

    @Override
    public Iterator<? extends Attributable> getAllAttributables()
    {
        return yearToDateValues.iterator();
    }

    @NotNull
    @Override
    public Data getAttributableWorkspaceName()
    {
        return UIName.DE("Year-To-Date");
    }


    @Override
    public AttributableDimensionType getAttributableDimensionType()
    {
        return AttributableDimensionType.YEARTODATE;
    }

    /**
     * This is persistent field 4, which readField and writeField reach through
     * MEDIA_DOCUMENT_INDEX (1 + 3).
     */
    private PersistentMediaDocument descMediaDocument;

    @Override
    public MediaDocument getMediaDocument()
    {
        // The read goes through the change manager of the current transaction, not through the
        // descMediaDocument field directly.
        Transaction transaction = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(MEDIA_DOCUMENT_INDEX, transaction));
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints)
    {
        // The media document is deleted, and whatever delete returns is written back into field 4
        // before the superclass runs its own kill.
        Transaction transaction = Transaction.current();
        writeField(PersistentMediaDocument.delete((PersistentMediaDocument) readField(MEDIA_DOCUMENT_INDEX, transaction)), MEDIA_DOCUMENT_INDEX, transaction);
        super.doKill(hints);
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list)
    {
        // no reasons to reject killing
    }

    private void updateMediaDocument(MediaDocument mediaDocument)
    {
        Transaction transaction = Transaction.current();
        // The persistent document is created on first update, so updateBy always has an object to
        // work on.
        if (readField(MEDIA_DOCUMENT_INDEX, transaction) == null)
            writeField(new PersistentMediaDocument(), MEDIA_DOCUMENT_INDEX, transaction);

        ((PersistentMediaDocument) readField(MEDIA_DOCUMENT_INDEX, transaction)).updateBy(mediaDocument, this.getObjectID());
        // The edit event is scheduled only after the description has been stored.
        scheduleModelEditEvent();
    }

    /**
     * ACTUAL_VALUE_INDEX is a position in the value list, while MEDIA_DOCUMENT_INDEX is a field
     * offset for readField/writeField that maps to absolute field 4.
     */
    private static int ACTUAL_VALUE_INDEX = 0;
    private static int MEDIA_DOCUMENT_INDEX = 1;
    private static int LAST_VALUE_INDEX = 2;

    public void exportXML(XMLFileWriter xmlFileWriter)
    {
        // The YearToDate element gets one child per entry in list order, so the actual value is
        // written first and month 12 last. The description then goes under the root element.
        Transaction transaction = Transaction.current();
        xmlFileWriter.setVersionID(versionId);
        LNElement ytdElement = new LNElement("YearToDate");

        for (YearToDateValue value : yearToDateValues)
        {
            ytdElement.addChild(value.toLNXMLElement());
        }

        LNElement rootElement = xmlFileWriter.getRootElement();
        rootElement.addChild(ytdElement);
        PersistentMediaDocument.fillXMLElement(rootElement, (PersistentMediaDocument) this.readField(MEDIA_DOCUMENT_INDEX, transaction), "description");
    }

    public void importXML(XMLFileReader xmlFileReader)
    {
        Transaction transaction = Transaction.current();
        // Only the version check guards the whole import; a mismatch throws before the model is
        // touched.
        if (xmlFileReader.getVersionID().equals(versionId))
        {
            LNElement rootElement = xmlFileReader.getRootElement();

            List<LNElement> ytdXMLList = rootElement.getChild("YearToDate")
                    .getChildren("YearToDateValue");

            // A file that has a YearToDate element but no YearToDateValue children is treated as
            // an older layout, and 13 default entries are created in its place.
            if (ytdXMLList.isEmpty())
            {
                legacyCreateYearToDateValues();
            }
            else
            {
                // The count is checked before clear, so a file with, for example, 12 entries is
                // rejected while the existing values stay intact.
                if (ytdXMLList.size() != 13)
                {
                    throw new IllegalArgumentException("invalid ytd-configuration");
                }

                // The old entries are dropped so that the file's 13 entries become positions 0..12
                // in file order.
                yearToDateValues.clear();

                for (LNElement ytdValueXML : ytdXMLList)
                {
                    YearToDateValue ytdValue = new YearToDateValue(ytdValueXML);
                    yearToDateValues.add(ytdValue);
                }

                if (yearToDateValues.size() != 13)
                {
                    throw new IllegalArgumentException("invalid ytd-configuration");
                }
            }
            // In both branches the description is replaced by what fromXMLElement builds from the
            // description element, with this object's ID.
            writeField(PersistentMediaDocument.fromXMLElement(rootElement, "description", null, this.getObjectID()), MEDIA_DOCUMENT_INDEX, transaction);
        }
        else
        {
            throw new IllegalArgumentException("unsupported versionID = " + xmlFileReader.getVersionID());
        }

    }

    /**
     * This replaces the entries by 13 new ones: index 0 is the actual value and indices 1 to 12
     * are the months. The month accessors rely on this layout.
     */
    public void legacyCreateYearToDateValues()
    {
        yearToDateValues.clear();
        yearToDateValues.add(new YearToDateValue());
        for (int i = 1; i <= 12; i++)
        {
            YearToDateValue yearToDateValue = new YearToDateValue(i);
            yearToDateValues.add(yearToDateValue);
        }
    }

    // field indices are relative to the three persistent fields of the superclass
    private Object readField(int index, Transaction transaction)
    {
        // The offset skips the superclass fields; for example, MEDIA_DOCUMENT_INDEX 1 becomes
        // field 4, which _ln_getFieldValue maps to descMediaDocument.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 3, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction)
    {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction)
    {
        // Swap data is indexed after the superclass field count, which super._ln_getFieldCount
        // supplies here rather than the fixed 3 used by readField.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Data data, int index, Transaction transaction)
    {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), data);
    }

    /**
     * Unlike the objectId constructor, these two constructors only delegate to the superclass and
     * do not create the value list.
     */
    public YearToDateModel(LogConstructorElement cke) { super(cke); }

    public YearToDateModel(InstanceConstructorElement element) { super(element); }

    /**
     * Indices 0..2 belong to the superclass, 3 is the value list and 4 is the description. Any
     * index from 5 up throws IllegalStateException.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        try {
            if (index >= 3)
                switch (index - 3) {
                    case 0:
                        return this.yearToDateValues;
                    case 1:
                        return this.descMediaDocument;
                    default:
                        throw new IllegalStateException("wrong index: " + index);
                }
            return super._ln_getFieldValue(index);
        } catch (IllegalArgumentException e) { throw unwrapException(e); } }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        try {
            if (index >= 3)
                switch (index - 3) {
                    case 0:
                        // The value is cast unchecked, so it must be a PersistentList of
                        // YearToDateValue; a PersistentMediaDocument is expected for index 4.
                        this.yearToDateValues = (PersistentList<YearToDateValue>) value;
                        break;
                    case 1:
                        this.descMediaDocument = (PersistentMediaDocument) value;
                        break;
                    default:
                        throw new IllegalStateException("wrong index: " + index);
                }
            else
                super._ln_setFieldValue(index, value);
        } catch (IllegalArgumentException e) { throw unwrapException(e); } }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass fields plus the value list and the description; the switch statements
        // above accept indices only up to this count minus one.
        return 3 + 2; }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // Neither field of this class is swapped, so both are held in the object itself.
        try {
            if (index >= 3)
                switch (index - 3) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    default:
                        throw new IllegalStateException("wrong index: " + index);
                }
            else
                return super._ln_isSwappedField(index);
        } catch (IllegalArgumentException e) { throw unwrapException(e); } }

    @Override
    public String _ln_getFieldName(int index) {
        try {
            if (index >= 3)
                switch (index - 3) {
                    case 0:
                        return "yearToDateValues";
                    case 1:
                        return "descMediaDocument";
                    default:
                        throw new IllegalStateException("wrong index: " + index);
                }
            else
                return super._ln_getFieldName(index);
        } catch (IllegalArgumentException e) { throw unwrapException(e); } }

    /**
     * Returns its argument unchanged, so each catch block above rethrows the same
     * IllegalArgumentException.
     */
    private static IllegalArgumentException unwrapException(IllegalArgumentException e) {
        return e;
    }
}
