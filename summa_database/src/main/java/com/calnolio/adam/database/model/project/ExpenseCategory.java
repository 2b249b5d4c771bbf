/*
 * Holds one expense category as a persistent object whose four own values (activated flag,
 * percentage, default flag and description) live in transactional field slots after the three
 * superclass slots, not read from the Java fields directly. Every read and write goes through
 * getStoredField and setStoredField with the current transaction, and the _ln_ methods translate
 * slot numbers back to the Java fields. Values come in through the constructors, the panel map, a
 * data container or an XML element, and go out in those same shapes. The two creating constructors
 * register the category with the ExpenseCategoryModel of the current SummaRoot, and doKill
 * unregisters it.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.ExpenseCategoryDataContainer;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Entity representing a Category of Expenses with all details added by the User.
 *
 */
public class ExpenseCategory extends DefaultIdentifiable implements PanelDataCapable, PanelDataProvider,
        DefaultObjectGraphMember
{
    /**
     * Returned as is by getWriteAccessPermissions, so the one edit-categories permission guards
     * all writes.
     */
    private static Set<Permission> editPermissions =
            Set.of(SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION);
    
    // A percentage of 537 = 5.37%
    private long percentage;
    /**
     * Like percentage, these fields are touched only by _ln_getFieldValue and _ln_setFieldValue;
     * every other method goes through the transactional slots.
     */
    private boolean isDefaultCategory;
    private boolean activated;
    private String description;
    
    /**
     * Creates an activated expense category and adds it to the expense category model.
     * The given value is stored as the percentage of the category.
     */
    public ExpenseCategory( long objectID )
    {
        super();
        // Each stored-field access needs the transaction of the calling thread, so each method
        // fetches it first.
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        
        setStoredField(objectID,percentageFieldIndex,txn);
        setStoredField(true,activatedFieldIndex,txn);
        
        // Registration comes after the fields are set; addCategory throws IllegalArgumentException
        // if this category is already listed, and otherwise schedules an insert event at its new
        // list position.
        SummaRoot.current().getExpenseCategoryModel().addCategory(this);
    }
    
    public ExpenseCategory( long objectID, String name, boolean isDefaultCategory )
    {
        super();
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        
        setStoredField(objectID,percentageFieldIndex,txn);
        // Unlike the single-argument constructor, this one also stores the default flag and a
        // name; neither constructor stores a description.
        setStoredField(isDefaultCategory,defaultCategoryFieldIndex,txn);
        setStoredField(true,ExpenseCategory.activatedFieldIndex,txn);
        // safeValueOf turns the plain string into a name, which is cast to NameData for setName.
        setName((NameData) Name.safeValueOf(name));
        SummaRoot.current().getExpenseCategoryModel().addCategory(this);
        
    }
    
    public ExpenseCategory( LNElement element )
    {
        super(element);
        // Categories read from XML are not registered with the model here; importXML appends them
        // to the list itself.
        this.loadFromXML(element);
    }
    
    @Override
    protected int getListIndex()
    {
        // Position in the model's list, or -1 if this category is not listed, as List.indexOf
        // defines.
        return SummaRoot.current().getExpenseCategoryModel().getCategoryList().indexOf(this);
    }
    
    /**
     * Updates this instance by the data provided in the given data container.
     *
     * @param dataBag datacontainer containing the new values for this instance
     */
    public void updateByDataContainer( ExpenseCategoryDataContainer dataBag )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        
        // All four values go straight into the slots, skipping the equality checks and edit events
        // of the private setters; the name is left unchanged.
        setStoredField(dataBag.getPercentage(),percentageFieldIndex,txn);
        setStoredField(dataBag.isActivated(),activatedFieldIndex,txn);
        setStoredField(dataBag.isDefaultCategory(),defaultCategoryFieldIndex,txn);
        setStoredField(dataBag.getDescription(),descriptionFieldIndex,txn);
    }
    
    @NotNull
    public Map<String, Object> getPanelData()
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        
        // These keys must match the ones setPanelData reads back.
        Map<String, Object> dataBag = new HashMap<>();
        dataBag.put("expenseCategoryName", this.getNameData());
        dataBag.put("expenseCategoryDescription", this.<String>getStoredField(descriptionFieldIndex,txn));
        // The percentage goes out as a PercentageNumber built from the raw stored long, not as the
        // long itself.
        dataBag.put("expenseCategoryPercentage", this.getPercentage());
        dataBag.put("expenseCategoryActivated", this.<Boolean>getStoredField(activatedFieldIndex,txn));
        dataBag.put("expenseCategoryDefaultCat", this.<Boolean>getStoredField(defaultCategoryFieldIndex,txn));
        return dataBag;
    }
    
    public void setPanelData( Map dataBag )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // The description is written without an edit event, while the setters below schedule one
        // only when their value changes; a null flag in the map throws NullPointerException when
        // unboxed for setActivated or setDefaultCategory.
        setStoredField((String) dataBag.get("expenseCategoryDescription"),descriptionFieldIndex,txn);
        setActivated(((Boolean) dataBag.get("expenseCategoryActivated")));
        setDefaultCategory((Boolean) dataBag.get("expenseCategoryDefaultCat"));
        // The map must hold a FormattedNumber under the percentage key, or the cast throws
        // ClassCastException.
        setPercentage((FormattedNumber) dataBag.get("expenseCategoryPercentage"));
        setName((NameData) dataBag.get("expenseCategoryName"));
    }
    
    /**
     * Provides the view for use within the client application.
     *
     * @return the identifiable view for this instance
     */
    @Override
    public IdentifiableView createIdentifiableView()
    {
        // The client view is the same container that createDataContainer fills.
        return createDataContainer();
    }
    
    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions()
    {
        return editPermissions;
    }
    
    /**
     * Adds no reasons, so nothing here stops a category from being killed.
     */
    protected void fillWithKillRejectingReasons( @NotNull List<MediaBlock> blocks )
    {
    }
    
    /**
     * Kills this category and removes it from the {@link ExpenseCategoryModel}.
     *
     * @param optionalStructureChangeHints Hints for optional structure changes
     */
    @Override
    protected void doKill( Set<OptionalStructureChangeHint> optionalStructureChangeHints )
    {
        SummaRoot summaRoot = SummaRoot.current();
        // removeCategory throws IllegalArgumentException if this category is not in the list.
        summaRoot.getExpenseCategoryModel().removeCategory(this);
    }
    
    ExpenseCategoryDataContainer createDataContainer()
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // Carries the object ID and the name, plus each of the four stored values as read in the
        // current transaction.
        ExpenseCategoryDataContainer dataBag =
                new ExpenseCategoryDataContainer(this.getObjectID(), this.getNameData());
        dataBag.setPercentage(this.<Long>getStoredField(percentageFieldIndex,txn));
        dataBag.setDescription(this.<String>getStoredField(descriptionFieldIndex,txn));
        dataBag.setActivated(this.<Boolean>getStoredField(activatedFieldIndex,txn));
        dataBag.setDefaultCategory(this.<Boolean>getStoredField(defaultCategoryFieldIndex,txn));
        return dataBag;
    }
    
    boolean isDefaultCategory()
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // The Boolean from the slot is unboxed, so a null slot value throws NullPointerException.
        return this.<Boolean>getStoredField(defaultCategoryFieldIndex,txn);
    }
    
    boolean isActivated()
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        return this.<Boolean>getStoredField(activatedFieldIndex,txn);
    }
    
    @Override
    public LNElement getLNXMLElement( String tagName, boolean blockCreation )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        
        // The superclass builds the element; the four attributes added here use the same names
        // that loadFromXML reads.
        LNElement element = super.getLNXMLElement(tagName, blockCreation);
        element.setAttribute("activated",
                             XMLUtil.toString((boolean) this.<Boolean>getStoredField(activatedFieldIndex, txn)));
        element.setAttribute("isDefaultCategory", XMLUtil.toString(
                (boolean) this.<Boolean>getStoredField(defaultCategoryFieldIndex,txn)));
        element.setAttribute("percentage",
                             XMLUtil.toString((long) this.<Long>getStoredField(percentageFieldIndex,txn)));
        element.setAttribute("description",
                             XMLUtil.toString(this.<String>getStoredField(descriptionFieldIndex,txn)));
        
        return element;
    }
    
    private void loadFromXML( LNElement element )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // Only the two flags are read with the extra argument true; percentage and description are
        // read without one.
        setStoredField(
                XMLUtil.getBoolean(element, "activated", true),
                activatedFieldIndex,
                txn
        );
        setStoredField(
                XMLUtil.getBoolean(element, "isDefaultCategory", true),
                defaultCategoryFieldIndex,txn
        );
        setStoredField(XMLUtil.getLong(element, "percentage"),percentageFieldIndex,txn);
        setStoredField(XMLUtil.getString(element, "description"),descriptionFieldIndex,txn);
    }
    
    private PercentageNumber getPercentage()
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // Built fresh on each call from the unboxed slot value, so changing the returned number
        // leaves the stored value alone.
        return new PercentageNumber((long) this.<Long>getStoredField(percentageFieldIndex,txn), 2, true);
    }
    
    private void setPercentage( FormattedNumber percentage )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // The stored Long is unboxed for the comparison, so an equal value returns early without
        // an edit event; for example, setting 537 over 537 does nothing.
        if ( percentage.longValue() == this.<Long>getStoredField(percentageFieldIndex,txn) )
        {
            // Nothing to do at all!
            return;
        }
        setStoredField(percentage.longValue(),percentageFieldIndex,txn);
        scheduleModelEditEvent();
    }
    
    private void setActivated( boolean activated )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // Same early return as setPercentage: an unchanged flag schedules no edit event.
        if ( this.<Boolean>getStoredField(activatedFieldIndex,txn) == activated )
        {
            // Nothing to do at all!
            return;
        }
        setStoredField(activated,activatedFieldIndex,txn);
        scheduleModelEditEvent();
    }
    
    private void setDefaultCategory( boolean defaultCategory )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        if ( this.<Boolean>getStoredField(defaultCategoryFieldIndex,txn) == defaultCategory )
        {
            // Nothing to do at all!
            return;
        }
        setStoredField(defaultCategory,defaultCategoryFieldIndex,txn);
        scheduleModelEditEvent();
    }
    
    // the fields of this class follow the 3 fields of the super class
    @SuppressWarnings("unchecked")
    private <T> T getStoredField( int index, ln.imdb.txn.Transaction txn )
    {
        // Own indexes are shifted past the three superclass slots; percentageFieldIndex 1 becomes
        // field 4, which _ln_getFieldValue maps back to index 1, the percentage field.
        return (T) this._ln_getChangeManager(txn).getFieldValue(this, 3 + index, txn);
    }
    
    private void setStoredField( Object value, int index, ln.imdb.txn.Transaction txn )
    {
        // Uses the same shift of 3 as getStoredField, so both reach the same slot for a given
        // index.
        this._ln_getChangeManager(txn).setFieldValue(this, 3 + index, value, txn);
    }
    
    private Object readSwapField( int index, ln.imdb.txn.Transaction txn )
    {
        // Swap data is addressed from the full superclass field count rather than from the fixed
        // offset 3.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }
    
    private void writeSwapField( Object value, int index, ln.imdb.txn.Transaction txn )
    {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
    
    @Override
    public Object _ln_getFieldValue( int fieldNo )
    {
        // Field numbers 0 to 2 belong to the superclass; 3 to 6 map to indexes 0 to 3 in the order
        // of the index constants, and any higher number throws IllegalStateException.
        int index = fieldNo - 3;
        if ( index < 0 )
        {
            return super._ln_getFieldValue(fieldNo);
        }
        switch ( index )
        {
            case 0:
                return this.activated;
            case 1:
                return this.percentage;
            case 2:
                return this.isDefaultCategory;
            case 3:
                return this.description;
            default:
                throw new IllegalStateException("wrong index: " + fieldNo);
        }
    }
    
    @Override
    public void _ln_setFieldValue( int fieldNo, Object value )
    {
        int index = fieldNo - 3;
        if ( index < 0 )
        {
            super._ln_setFieldValue(fieldNo, value);
            return;
        }
        switch ( index )
        {
            case 0:
                // A value of the wrong type throws ClassCastException, and a null Boolean or Long
                // throws NullPointerException when unboxed into a primitive field.
                this.activated = (Boolean) value;
                return;
            case 1:
                this.percentage = (Long) value;
                return;
            case 2:
                this.isDefaultCategory = (Boolean) value;
                return;
            case 3:
                this.description = (String) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + fieldNo);
        }
    }
    
    @Override
    public int _ln_getFieldCount()
    {
        // Three superclass fields plus the four own fields.
        return 7;
    }
    
    @Override
    public String _ln_getFieldName( int fieldNo )
    {
        int index = fieldNo - 3;
        if ( index < 0 )
        {
            return super._ln_getFieldName(fieldNo);
        }
        switch ( index )
        {
            case 0:
                return "activated";
            case 1:
                return "percentage";
            case 2:
                return "isDefaultCategory";
            case 3:
                return "description";
            default:
                throw new IllegalStateException("wrong index: " + fieldNo);
        }
    }
    
    @Override
    public boolean _ln_isSwappedField( int fieldNo )
    {
        int index = fieldNo - 3;
        if ( index < 0 )
        {
            return super._ln_isSwappedField(fieldNo);
        }
        // None of the four own fields is swapped.
        switch ( index )
        {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + fieldNo);
        }
    }
    
    // PeristenceService
    //-------------------------------------------------------------------------------------
    
    /**
     * Indices of the persistent fields of this class, counted from the first field after the
     * fields of the super class.
     */
    private static int percentageFieldIndex = 1;
    private static int defaultCategoryFieldIndex = 2;
    private static int activatedFieldIndex = 0;
    private static int descriptionFieldIndex = 3;
    
    private static int spareFieldIndex = 4;
    
    public ExpenseCategory( ln.imdb.persistent.LogConstructorElement element )
    {
        // Restores the object through the superclass alone; unlike the creating constructors, it
        // neither sets fields nor registers with the model.
        super(element);
    }
    
    public ExpenseCategory( ln.imdb.snapshot.api.InstanceConstructorElement element )
    {
        super(element);
    }
    
}
