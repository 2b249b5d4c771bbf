/*
 * Keeps the ordered list of expense categories in one transactional slot after the three
 * superclass slots, reached through getStoredField like the fields of ExpenseCategory. Categories
 * join and leave the list through addCategory and removeCategory, which the ExpenseCategory
 * constructors and doKill call, and each call schedules a model event at the category's list
 * position; importXML is the exception and appends directly. sort reorders the list by removing
 * and re-adding every category, and the XML methods write the list to a versioned file or append
 * categories read from one. addCategory rejects duplicates, and sort relies on that.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Class to store all expense categories relevant for an expenses of a summa project.
 * 
 */
public class ExpenseCategoryModel extends DefaultIdentifiable implements Sortable, DefaultObjectGraphMember
{
    /**
     * Written by exportXML, and importXML requires an exact match.
     */
    private static String versionId = "1.0";
    
    private static Set<Permission> editPermissions =
            Set.of(SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION);
    
    /**
     * List of expense categories.
     */
    private PersistentList<ExpenseCategory> categoryList;
    
    
    /**
     * Creates a new expense category model with the specified ID.
     * @param objectID ID for the new model
     */
    public ExpenseCategoryModel( long objectID )
    {
        // Every model gets the same fixed name and starts with an empty persistent list in its
        // slot.
        super(objectID, (NameData) Name.valueOf("ExpenseCategoryModel"));
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        setStoredField(new PersistentArrayList(),categoryListFieldIndex,txn);
    }
    
    
    /**
     * Callers get a read-only list of the stored categories in their current order.
     */
    public List getCategoryList()
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        return CollectionUtil.<ExpenseCategory>unmodifiableList(
                this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn));
    }
    
    // categories that are both activated and default categories
    List<ExpenseCategory> getActiveCategories()
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        
        // A fresh list, so callers may change it without touching the model; for A (active,
        // default), B (active, not default) and C (inactive, default) only A is returned.
        List<ExpenseCategory> onlyActiveCategories = new ArrayList<>();
        for ( ExpenseCategory category : this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn) )
        {
            if ( category.isActivated() && category.isDefaultCategory() )
            {
                onlyActiveCategories.add(category);
            }
        }
        return onlyActiveCategories;
    }
    
    
    /**
     * Accepts the given sorted list of expense categories, if it has a proper size and contains exactly
     * the categories within this model.
     *
     * @param expenseCategories List of Sortable instances as child to be sorted
     * @return {@code true} if the new sorting has actually been applied, or {@code false} if the
     * new sort order is the same as the previous one
     * @throws IllegalArgumentException if the provided list is not valid.
     */
    @Override
    public boolean sort( List expenseCategories )
    {
        // Copied so that removing categories from the stored list below cannot disturb this loop,
        // whatever getSortableChildren returns.
        List<ExpenseCategory> oldSort = new ArrayList<>(getSortableChildren());
        // The order is compared first, so an unchanged list returns false without further checks.
        if ( expenseCategories.equals(oldSort) )
        {
            return false;
        }
        
        if ( expenseCategories.size() != oldSort.size() )
        {
            throw new IllegalArgumentException("Differing Length!");
        }
        // With the size check and the stored list free of duplicates, equal sets mean the new list
        // is a reordering; [A, A, B] against [A, B, C] has the right size, but the set {A, B}
        // differs and throws.
        if ( !(new HashSet<>(expenseCategories)).equals(new HashSet<>(oldSort)) )
        {
            throw new IllegalArgumentException("Differing Members!");
        }
        // For [A, B, C] sorted to [C, A, B], each removal schedules a remove event at index 0, and
        // the adds then schedule insert events at 0, 1 and 2.
        for ( ExpenseCategory category : oldSort )
        {
            removeCategory(category);
        }
        for ( ExpenseCategory category : (List<ExpenseCategory>) expenseCategories )
        {
            addCategory(category);
        }
        
        return true;
    }
    
    @Override
    public void setSortAlphabetically( boolean sort )
    {
        // Only manual order is supported, so false is accepted and does nothing, while true
        // throws.
        if ( sort == true )
        {
            throw new IllegalArgumentException();
        }
    }
    
    public boolean isSortAlphabetically()
    {
        return false;
    }
    
    @Override
    public List<ExpenseCategory> getSortableChildren()
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        return CollectionUtil.<ExpenseCategory>unmodifiableList(
                this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn));
    }
    
    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions()
    {
        return editPermissions;
    }
    
    protected void fillWithKillRejectingReasons( @NotNull List<MediaBlock> mediaBlocks )
    {
    }
    
    /**
     * Internal method to add the expense category to the list of all categories.
     */
    void addCategory( ExpenseCategory category )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // Rejecting duplicates keeps indexOf unique, so the insert event below gets the index of
        // the category just appended, which is the last position.
        if ( this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn).contains(category) )
        {
            throw new IllegalArgumentException("Already present: " + category);
        }
        this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn).add(category);
        scheduleModelInsertEvent(category,
                                 this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn).indexOf(
                                         category));
    }
    
    /**
     * Internal method to remove the ExpenseCategory.
     * Is called by the ExpenseCategory's doKill() method.
     */
    void removeCategory( ExpenseCategory category )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        if ( !this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn).contains(category) )
        {
            throw new IllegalArgumentException("Not found: " + category);
        }
        
        // The event comes before the removal because the index can only be found while the
        // category is still in the list.
        scheduleModelRemoveEvent(category,
                                 this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn).indexOf(
                                         category));
        
        this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn).remove(category);
    }
    
    public void exportXML( XMLFileWriter writer )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        writer.setVersionID(ExpenseCategoryModel.versionId);
        
        LNElement rootElement = writer.getRootElement();
        
        for ( ExpenseCategory category : this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn) )
        {
            // Each category is written as an ExpenseCategory child with blockCreation false;
            // importXML reads children with that same tag.
            rootElement.addChild(category.getLNXMLElement("ExpenseCategory", false));
        }
    }
    
    public void importXML( XMLFileReader reader )
    {
        ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
        // Any version other than exactly 1.0 throws before anything is added.
        if ( !reader.getVersionID().equals(ExpenseCategoryModel.versionId) )
        {
            throw new IllegalArgumentException("unsupported versionID = " + reader.getVersionID());
        }
        
        // Categories are appended after any already in the list, without the duplicate check or
        // insert event of addCategory.
        for ( LNElement categoryElement : (List<LNElement>) (List) reader.getRootElement().getChildren("ExpenseCategory") )
        {
            this.<PersistentList<ExpenseCategory>>getStoredField(categoryListFieldIndex,txn).add(new ExpenseCategory(categoryElement));
        }
    }
    
    @Override
    public Object _ln_getFieldValue( int fieldNo )
    {
        // Only field number 3 belongs to this class; lower numbers go to the superclass and higher
        // ones throw IllegalStateException.
        int index = fieldNo - 3;
        if ( index < 0 )
        {
            return super._ln_getFieldValue(fieldNo);
        }
        switch ( index )
        {
            case 0:
                return this.categoryList;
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
                // A value that is not a PersistentList throws ClassCastException.
                this.categoryList = (PersistentList<ExpenseCategory>) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + fieldNo);
        }
    }
    
    @Override
    public int _ln_getFieldCount()
    {
        // Three superclass fields plus the category list.
        return 4;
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
                return "categoryList";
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
        switch ( index )
        {
            // The category list is not a swapped field.
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + fieldNo);
        }
    }
    
    /**
     * Indices of the persistent fields of this class, counted from the first field after the
     * fields of the super class.
     */
    private static int categoryListFieldIndex = 0;
    private static int spareFieldIndex = 1;
    
    // PeristenceService
    //-------------------------------------------------------------------------------------
    
    // the fields of this class follow the 3 fields of the super class
    @SuppressWarnings("unchecked")
    private <T> T getStoredField( int index, ln.imdb.txn.Transaction txn )
    {
        // Index 0, the category list, becomes field number 3, which matches case 0 of
        // _ln_getFieldValue.
        return (T) this._ln_getChangeManager(txn).getFieldValue(this,3 + index,txn);
    }
    
    private void setStoredField( Object value, int index, ln.imdb.txn.Transaction txn )
    {
        this._ln_getChangeManager(txn).setFieldValue(this,3 + index,value,txn);
    }
    
    private Object readSwapField( int index, ln.imdb.txn.Transaction txn )
    {
        return txn.readSwapData(this,index + super._ln_getFieldCount());
    }
    
    private void writeSwapField( Object value, int index, ln.imdb.txn.Transaction txn )
    {
        txn.writeSwapData(this,index + super._ln_getFieldCount(),(Data)value);
    }
    
    public ExpenseCategoryModel( ln.imdb.persistent.LogConstructorElement element )
    {
        // Restores through the superclass alone; the slot is not given a new empty list as in the
        // creating constructor.
        super(element);
    }
    
    public ExpenseCategoryModel( ln.imdb.snapshot.api.InstanceConstructorElement element )
    {
        super(element);
    }
    
}
