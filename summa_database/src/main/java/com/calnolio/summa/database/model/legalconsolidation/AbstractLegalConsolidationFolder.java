package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * API and implementation of persistent class Folder for legal consolidation element
 */
public abstract class AbstractLegalConsolidationFolder extends AbstractFolder implements LegalConsolidationElement, DefaultObjectGraphMember,
        Sortable<FolderElement> {

    //folder area

    /**
     * Creates a {@code Folder} with the specified {@code objectID} and {@code Name}.
     *
     * @param objectID the {@code ObjectID} of the new {@code Folder}
     * @param name     the {@code Name} of the new {@code Folder}
     */
    AbstractLegalConsolidationFolder(long objectID, Name name) {
        // Throws ClassCastException if the name is not a NameData.
        super(objectID, (NameData) name);
    }
    
    /**
     * Creates a {@code Folder} with the specified {@code Name} and {@code super} folder.
     *
     * @param name          the {@code Name} of the folder
     * @param superFolder   the parent {@code Folder}
     */
    AbstractLegalConsolidationFolder(Name name, @NotNull AbstractFolder superFolder) {
        super((NameData) name);
        // The parent is set only after the superclass constructor has run.
        setParent(superFolder);
    }
    
    /**
     * Recreate {@code Folder} from XML.
     */
    AbstractLegalConsolidationFolder(LNElement xmlElement) {
        super(xmlElement);
        // Reads the sort flag after the superclass has read its own attributes.
        readFromXML(xmlElement);
    }

    /**
     * Create {@code Folder} as copy.
     *
     * @param original  original object to be copied
     */
    AbstractLegalConsolidationFolder(AbstractLegalConsolidationFolder original) {
        super(original);

        // get current transaction object 
        Transaction currentOData = Transaction.current();
        // The sort flag is read from the original and written to the copy within the same current
        // transaction.
        writeField((boolean) original.readField(sortIndex, currentOData), sortIndex, currentOData);
    }
    
    //notification
    
    @Override
    public final NotificationKey getNotificationKey(){
        // All legal consolidation folders share one key built from the interface name, so
        // listeners for any legal consolidation element are notified.
        return new ClassNotificationKey(LegalConsolidationElement.class.getName());
    }
    
    //AttributableDimension

    public AttributableDimensionType getAttributableDimensionType() {
        return null;
    }
    
    //navigation

    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // The navigation point is only usable when the show legal consolidations permission is
        // granted.
        return new ObjectIDNavigationPoint("consolidationCircleSection_",
                (NameData) getName_2(),
                getObjectID()).checkPermission(SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS);
    }
    
    public short getChangeEventCategoryID() {
        return 159;
    }
    
    //copy - paste

    protected final boolean isChildElementCopyable(FolderElement child) {
        // Every child counts as copyable, whatever its type.
        return true;
    }
    
    //tree stuff

    protected final int getRootFolderListIndex() {
        return 0;
    }

    @Override
    @NotNull
    public TreeDataNode createTreeDataNode() {
        TreeDataNode treeDataNode = createTreeDataNode(getSymbol(), getRowFormatID());
        // Child sorting in the tree follows the persistent flag.
        treeDataNode.setSortChildren(isSortAlphabetically());
        return treeDataNode;
    }
    
    //sorting _ln_folder

    /**
     * Specify if children should be alphabetically sorted.
     *
     * @param sortAlphabetically true if folder should be alphabetically sorted
     */
    public void setSortAlphabetically(boolean sortAlphabetically) {
        
        Transaction currentOData = Transaction.current();
        // An unchanged value returns early, so no write is made and no edit event is scheduled.
        if ((Boolean) readField(sortIndex, currentOData) == sortAlphabetically) {
            return;
        }
        writeField(sortAlphabetically, sortIndex, currentOData);

        // The event is scheduled only after the new value is written.
        scheduleModelEditEvent();
    }

    /**
     * Find out if this folders children should be sorted alphabetically
     *
     * @return true if children should be sorted alphabetically, false if not
     */
    public boolean isSortAlphabetically() {
        Transaction currentOData = Transaction.current();
        return (boolean) readField(sortIndex, currentOData);
    }
    
    @Override
    public LNElement getLNXMLElement(String tagName) {
        // get current transaction object
        Transaction currentOData = Transaction.current();
        
        LNElement xmlElement = super.getLNXMLElement(tagName);
        
        xmlElement.setAttribute("sortAlphabetically", XMLUtil.toString((boolean) readField(sortIndex, currentOData)));
        // The sort flag is written to XML so that readFromXML can restore it.
        xmlElement.setAttribute("legalConsolidationElementType", XMLUtil.toString(getLegalConsolidationType().getPersistentIdentifier()));

        return xmlElement;
    }

    /**
     * Intentionally empty, so children get no extra attributes.
     */
    protected void enrichChildXMLElement(final LNElement childXML, FolderElement child) {
        //no use for these children
    }
    
    /**
     * A missing attribute yields true as the sort flag.
     */
    private void readFromXML(LNElement xmlElement) {
        // get current transaction object
        Transaction currentOData = Transaction.current();
        
        // The default sorting is sortAlphabetically == true.
        writeField(XMLUtil.getBoolean(xmlElement, "sortAlphabetically", true), sortIndex, currentOData);
    }

    
    
    /*
     * Methods of class InstanceContainer
     */
    
   /**
     * Gets the value of the specified field.<br><br>
     * This structure defines a flat field index over all fields used in the class hierarchy of
     * this class. <br>
     * For instance, class Fruit defines fields color, kind and taste and a subclass Banana
     * derived from Fruit may define the additional fields length and curvature. The corresponding
     * flat field index could be: <br>
     * <ul>
     *   <li>Index 0: color</li>
     *   <li>Index 1: kind</li>
     *   <li>Index 2: taste</li>
     *   <li>Index 3: length</li>
     *   <li>Index 4: curvature</li>
     * </ul>
     *
     * @param index zero based index of the field
     * @return the value of the specified field
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        // fields of the super classes
        if (index < 8) {
            // Flat indices 0 to 7 belong to the superclasses, and this class's only field sits at
            // 8. If a superclass gains a field, the 8 must change in every _ln_ method and in
            // readField and writeField.
            return super._ln_getFieldValue(index);
        }

        int currentIndex = 8;
        switch (index - currentIndex) {
            // LNFolder: sorting
            case 0: return sortAlphabetically; // sortAlphabetically
            default:
                break;
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Sets the value of a field.<br><br>
     * This structure defines a flat field index over all fields used in the class hierarchy of
     * this class. <br>
     * For instance, class Fruit defines fields color, kind and taste and a subclass Banana
     * derived from Fruit may define the additional fields length and curvature. The corresponding
     * flat field index could be: <br>
     * <ul>
     *   <li>Index 0: color</li>
     *   <li>Index 1: kind</li>
     *   <li>Index 2: taste</li>
     *   <li>Index 3: length</li>
     *   <li>Index 4: curvature</li>
     * </ul>
     *
     * @param index zero based index of the field
     * @param newValue specifies the new value of the field
     */
    @Override
    public void _ln_setFieldValue(int index, Object newValue) {
        // fields of the super classes
        if (index < 8) {
            super._ln_setFieldValue(index, newValue);
            return;
        }

        int currentIndex = 8;
        switch (index - currentIndex) {
            // LNFolder: sorting
            case 0: sortAlphabetically = (Boolean) newValue; break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Gets the field count over all fields used in the class hierarchy of this class.<br>
     * For instance, class Fruit defines fields color, kind and taste and a subclass Banana
     * derived from Fruit may define the additional fields length and curvature. In this case
     * this method returns 5 for an instance of Banana.
     *
     * @return the count of all fields
     */
    @Override
    public int _ln_getFieldCount() {
        // 8 superclass fields plus sortAlphabetically.
        return 9; // LNFolder: sorting
    }

    /**
     * Gets the field name of the specified field.<br><br>
     * This structure defines a flat field index over all fields used in the class hierarchy of
     * this class. <br>
     * For instance, class Fruit defines fields color, kind and taste and a subclass Banana
     * derived from Fruit may define the additional fields length and curvature. The corresponding
     * flat field index could be: <br>
     * <ul>
     *   <li>Index 0: color</li>
     *   <li>Index 1: kind</li>
     *   <li>Index 2: taste</li>
     *   <li>Index 3: length</li>
     *   <li>Index 4: curvature</li>
     * </ul>
     *
     * @param index zero based index of the field
     * @return the name of the specified field
     */
    @Override
    public String _ln_getFieldName(int index) {
        // fields of the super classes
        if (index < 8) {
            return super._ln_getFieldName(index);
        }

        // adapt the flat field index, so that it is 0-based for in this subclass
        int currentIndex = 8;
        switch (index - currentIndex) {
            // LNFolder: sorting
            case 0:  return "sortAlphabetically"; // sortAlphabetically
            default:
                break;
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Specifies if the field of the specified index is swapped.<br><br>
     * This structure defines a flat field index over all fields used in the class hierarchy of
     * this class. <br>
     * For instance, class Fruit defines fields color, kind and taste and a subclass Banana
     * derived from Fruit may define the additional fields length and curvature. The corresponding
     * flat field index could be: <br>
     * <ul>
     *   <li>Index 0: color</li>
     *   <li>Index 1: kind</li>
     *   <li>Index 2: taste</li>
     *   <li>Index 3: length</li>
     *   <li>Index 4: curvature</li>
     * </ul>
     *
     * @param index zero based index of the field
     * @return true if the field is a swapped field, false if the not
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        // fields of the super classes
        if (index < 8) {
            return super._ln_isSwappedField(index);
        }

        // adapt the flat field index, so that it is 0-based for in this subclass
        int currentIndex = 8;
        switch (index - currentIndex) {
            // LNFolder: sorting
            case 0: return false; // sortAlphabetically
            default:
                break;
        }

        throw new IllegalStateException("wrong index: " + index);
    }
    
    /**
     * Common read operation for field access in persistent objects.
     *
     * @return field value
     */
    private Object readField(final int fieldIndex, final Transaction currentOData) {
        // sortIndex 0 plus the offset 8 gives flat index 8.
        return _ln_getChangeManager(currentOData).getFieldValue(this, fieldIndex + 8, currentOData);
    }
    
    /**
     * Common write operation for field access in persistent objects.
     *
     * @param value value to set
     */
    private void writeField(final Object value, final int fieldIndex, final Transaction currentOData) {
        _ln_getChangeManager(currentOData).setFieldValue(this, fieldIndex + 8, value, currentOData);
    }
    
    /**
     * Common read operation for swap field access in persistent objects.
     * @param fieldIndex the index of the field starting at 0
     *
     * @return field value
     */
    private Object readSwapField(final int fieldIndex, final Transaction currentOData) {
        // Swap fields are offset by the superclass field count at runtime instead of by the
        // constant 8.
        return currentOData.readSwapData(this, fieldIndex + AbstractLegalConsolidationFolder.super._ln_getFieldCount());
    }
    
    /**
     * Common write operation for swap field access in persistent objects.
     * @param value value to set
     * @param fieldIndex the index of the field starting at 0
     */
    private void writeSwapField(final Object value, final int fieldIndex, final Transaction currentOData) {
        currentOData.writeSwapData(this, fieldIndex + AbstractLegalConsolidationFolder.super._ln_getFieldCount(), (Data) value);
    }

    
    /**
     * Constructs an instance of this class.
     *
     * @param instanceConstructorElement the specification of this constructor operation.
     */
    public AbstractLegalConsolidationFolder(LogConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    /**
     * Constructs an instance of this class.
     *
     * @param instanceConstructorElement the specification of this constructor operation.
     */
    public AbstractLegalConsolidationFolder(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    /**
     * Persistent field: sort children alphabetically.
     */
    private boolean sortAlphabetically;

    /**
     * Field index of sortAlphabetically within this class.
     */
    private static int sortIndex = 0;

    /**
     * Swap field index.
     */
    private static int swapIndex = 1;

}
