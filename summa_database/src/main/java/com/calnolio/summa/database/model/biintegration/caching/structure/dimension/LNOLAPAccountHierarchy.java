/*
 * Keeps an account-based OLAP hierarchy in step with model events. A private handler indexes
 * value-holder elements by their object-ID attribute string. It also indexes referenced elements
 * whose parent is not itself referenced, keyed by reference-position ID. The addElement and
 * removeElement overrides update both indexes after the base hierarchy. doUpdate resolves the
 * account dimension subset from this hierarchy's object ID, then acts by event type: it forwards
 * the event to an indexed element, kills or removes that element, or inserts new elements through
 * the subset's hierarchy creator. After a removal it calls fillIfEmpty, and before an insertion it
 * calls removeEmptyElementIfPresent.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.attribute.AttributeValueChangeEvent;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPReferencedValueHolderElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPValueHolderElement;
import com.calnolio.summa.database.model.biintegration.financialdimensions.AccountDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.AccountHierarchyCreator;
import com.calnolio.summa.database.model.biintegration.financialdimensions.PersistentElementConfiguration;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.notification.AccountModelEditEvent;
import com.calnolio.summa.database.notification.AccountModelPutEvent;
import com.calnolio.summa.database.notification.AccountModelRemoveEvent;
import com.calnolio.summa.database.notification.PositionNotificationKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public class LNOLAPAccountHierarchy extends LNOLAPHierarchy
{

    /**
     * Lookup index used by doUpdate and containsElement. It matches the base hierarchy only
     * because both overrides below update it after calling the base method, so any element added
     * without going through them cannot be found here.
     */
    private final OIDAttributeToElementHandler oidHandler = new OIDAttributeToElementHandler();


    public LNOLAPAccountHierarchy( LNOLAPAccountDimension dimension )
    {
        super( dimension );
    }


    /**
     * Narrows the return type. The cast holds because the only constructor takes an
     * LNOLAPAccountDimension.
     */
    @Override
    public LNOLAPAccountDimension getDimension()
    {
        return (LNOLAPAccountDimension) super.getDimension();
    }


    @Override
    public void addElement( LNOLAPElement element ) throws LNOLAPException
    {
        // The base add runs first, so if it throws LNOLAPException the index is left untouched and
        // never points at an element the hierarchy rejected.
        super.addElement( element );
        // Only value-holder elements are indexed. Other element kinds live in the base hierarchy
        // but cannot be looked up by OID.
        if ( element instanceof LNOLAPValueHolderElement ) oidHandler.register( (LNOLAPValueHolderElement) element );
    }


    @Override
    public void removeElement( LNOLAPElement element )
    {
        super.removeElement( element );
        // Called for every element kind. Map removals for an element that was never registered do
        // nothing.
        oidHandler.unregister( element );
    }


    /**
     * The key is compared with the object-ID attribute string used at registration, for example
     * "42" for an account with object ID 42.
     */
    public boolean containsElement( final String key )
    {
        return oidHandler.containsOidAttribute( key );
    }


    /**
     * Each branch handles one event kind and reports whether the hierarchy changed. Insert
     * branches pair removeEmptyElementIfPresent with fillIfEmpty when nothing was added, and
     * removal branches call fillIfEmpty afterwards.
     */
    @Override
    protected boolean doUpdate( final ModelEvent event )
    {
        boolean wasChanged = false;
        // The subset, and with it the hierarchy creator, is looked up again on every event rather
        // than cached.
        final AccountDimensionSubset dimSubset = (AccountDimensionSubset) IdentifiableManager.current()
            .getIdentifiableThrowRuntimeException( getObjectID() );
        final AccountHierarchyCreator hierarchyCreator = dimSubset.getHierarchyCreator();

        // Account-specific events are tested before the generic identifiable events of the same
        // kind. Only the first matching branch of this if/else chain runs, so an event that
        // matches both is handled by the earlier one.
        if ( event instanceof AccountModelEditEvent )
        {
            final Account account = ( (AccountModelEditEvent) event ).getAccount();
            final String oid = Long.toString( account.getObjectID() );
            if ( oidHandler.containsOidAttribute( oid ) )
            {
                // An indexed account that still has a parent position is updated in place. One
                // that no longer has a parent position is dropped from the hierarchy.
                if ( account.getParentPosition() != null )
                {
                    final LNOLAPValueHolderElement elo = oidHandler.getByOidAttribute( oid );
                    wasChanged = elo.modelChanged( event );
                }
                else
                {
                    oidHandler.getByOidAttribute( oid ).kill();
                    wasChanged = true;
                    fillIfEmpty();
                }
            }
            else
            {
                // An account not yet indexed is added only if the creator accepts it. A null
                // parent position makes it a root element.
                if ( hierarchyCreator.shouldBeInserted( account ) )
                {
                    wasChanged = addValueHolderElement( wasChanged, dimSubset, hierarchyCreator, account,
                        account.getParentPosition() );
                }
            }
        }
        else if ( event instanceof IdentifiableEditEvent )
        {
            final Identifiable identifiable = ( (IdentifiableEditEvent) event ).getIdentifiable();
            final String oid = Long.toString( identifiable.getObjectID() );
            if ( oidHandler.containsOidAttribute( oid ) )
            {
                final LNOLAPValueHolderElement elo = oidHandler.getByOidAttribute( oid );
                wasChanged = elo.modelChanged( event );
            }
            else if ( !( identifiable instanceof ReferencePosition )
                && hierarchyCreator.shouldBeInserted( identifiable ) )
            {
                try
                {
                    // On failure the exception is logged and wasChanged stays false.
                    hierarchyCreator.insertPosition( this, identifiable );
                    wasChanged = true;
                }
                catch ( final LNOLAPException e )
                {
                    Logger.fatal( e );
                }
            }
        }
        else if ( (Object) event instanceof AttributeValueChangeEvent )
        {
            final String oid = Long.toString( ( (AttributeValueChangeEvent) (Object) event ).getAttributable()
                .getObjectID() );
            if ( oidHandler.containsOidAttribute( oid ) )
            {
                final LNOLAPValueHolderElement elo = oidHandler.getByOidAttribute( oid );
                wasChanged = elo.modelChanged( event );
            }
        }
        else if ( event instanceof AccountModelRemoveEvent )
        {
            // The remove event carries only the account OID, which is turned into the same string
            // key used at registration.
            final String oid = Long.toString( ( (AccountModelRemoveEvent) event ).getAccountOID() );
            if ( oidHandler.containsOidAttribute( oid ) )
            {
                oidHandler.getByOidAttribute( oid ).kill();
                wasChanged = true;
                fillIfEmpty();
            }
        }
        else if ( event instanceof IdentifiableRemoveEvent )
        {
            final long removedChildOID = ( (IdentifiableRemoveEvent) event ).getRemovedChildOID();
            // containsOid checks the reference-position index before the attribute index. For that
            // reason a removed reference position takes down the topmost referenced element filed
            // under its ID, including its children.
            if ( oidHandler.containsOid( removedChildOID ) )
            {
                oidHandler.getByOid( removedChildOID ).removeElementIncludeChildren();
                wasChanged = true;
                fillIfEmpty();
            }
        }
        else if ( event instanceof AccountModelPutEvent )
        {
            final Account account = ( (AccountModelPutEvent) event ).getAccount();
            if ( hierarchyCreator.shouldBeInserted( account ) )
            {
                final FinancialPosition parent = account.getParentPosition();
                // The placeholder is removed before adding. If the add fails and wasChanged stays
                // false, fillIfEmpty runs so the hierarchy is refilled when it ends up empty.
                removeEmptyElementIfPresent();
                wasChanged = addValueHolderElement( wasChanged, dimSubset, hierarchyCreator, account, parent );
                if ( !wasChanged ) fillIfEmpty();
            }
        }
        else if ( event instanceof IdentifiableInsertEvent )
        {
            final Identifiable insertedChild = ( (IdentifiableInsertEvent) event ).getInsertedChild();
            if ( hierarchyCreator.shouldBeInserted( insertedChild ) )
            {
                removeEmptyElementIfPresent();
                // Only value-holder children are handled. An Account is tested before a Position,
                // so an object that is both takes the account path.
                if ( insertedChild instanceof ValueHolder )
                {
                    if ( insertedChild instanceof Account )
                    {
                        final Account account = (Account) insertedChild;
                        final FinancialPosition parent = account.getParentPosition();
                        wasChanged = addValueHolderElement( wasChanged, dimSubset, hierarchyCreator,
                            (ValueHolder) insertedChild, parent );
                        if ( !wasChanged ) fillIfEmpty();
                    }
                    else if ( insertedChild instanceof Position )
                    {
                        try
                        {
                            hierarchyCreator.insertPosition( this, insertedChild );
                            wasChanged = true;
                        }
                        catch ( final LNOLAPException e )
                        {
                            Logger.fatal( e );
                            // The placeholder was already removed above, so a failed position
                            // insert refills the hierarchy when it is empty.
                            fillIfEmpty();
                        }
                    }
                }
            }
        }
        return wasChanged;
    }


    @Override
    protected Set<NotificationKey> getNotificationKeysForDimension()
    {
        // Each configured element is cast to ValueHolder, and its workspace OID becomes a position
        // notification key. The set merges duplicates, so three configured elements spread over
        // two workspaces yield two keys.
        final List<? extends PersistentElementConfiguration> elementConfiguration = ( (AccountDimensionSubset) IdentifiableManager
            .current().getIdentifiableThrowRuntimeException( getObjectID() ) ).getElementConfiguration();
        final Set<NotificationKey> notificationKeys = new HashSet<NotificationKey>();
        for ( final PersistentElementConfiguration configuration : elementConfiguration )
        {
            notificationKeys
                .add( new PositionNotificationKey( ( (ValueHolder) configuration.getElement() ).getWorkspaceOID() ) );
        }
        return notificationKeys;
    }


    /**
     * Attaches the new element under its parent's element when the parent's OID string is indexed,
     * for example parent 17 registered under "17". Otherwise the element becomes a root and its
     * object ID is computed with a null parent. The incoming wasChanged is returned unchanged if
     * addElement throws, and true if it succeeds.
     */
    private boolean addValueHolderElement( boolean wasChanged, final AccountDimensionSubset dimSubset,
        final AccountHierarchyCreator hierarchyCreator, final ValueHolder account, final Position parent )
    {
        LNOLAPValueHolderElement newElement;
        if ( parent != null )
        {
            final LNOLAPValueHolderElement parentElement = oidHandler.getByOidAttribute( Long.toString( parent
                .getObjectID() ) );
            if ( parentElement != null )
            {
                newElement = new LNOLAPValueHolderElement( this, account, dimSubset.getElementName( account ),
                    hierarchyCreator.getObjectID( account, parent ), parentElement );
            }
            else
            {
                newElement = new LNOLAPValueHolderElement( this, account, dimSubset.getElementName( account ),
                    hierarchyCreator.getObjectID( account, null ), null );
            }
        }
        else
        {
            newElement = new LNOLAPValueHolderElement( this, account, dimSubset.getElementName( account ),
                hierarchyCreator.getObjectID( account, null ), null );
        }
        try
        {
            addElement( newElement );
            wasChanged = true;
        }
        catch ( final LNOLAPException e )
        {
            // A duplicate add is only logged. The caller sees the unchanged wasChanged flag.
            Logger.fatal( (Data) Text.valueOf( "snh: element added twice!" ), e );
        }
        return wasChanged;
    }

    /**
     * Two maps over the same elements. One is keyed by object-ID attribute string, and the other
     * is keyed by reference-position ID for the topmost element of each referenced chain.
     */
    private static class OIDAttributeToElementHandler
    {
        private final Map<String, LNOLAPValueHolderElement> elementsByOidAttribute =
            new HashMap<String, LNOLAPValueHolderElement>();

        /**
         * Holds at most one element per reference-position ID. A later registration with the same
         * ID replaces the earlier entry.
         */
        private final Map<Long, LNOLAPReferencedValueHolderElement> referencedElementsByPositionId =
            new HashMap<Long, LNOLAPReferencedValueHolderElement>();



        private void register( LNOLAPValueHolderElement element )
        {
            // Every value-holder element is filed by its attribute string. A second element with
            // the same attribute replaces the first.
            this.elementsByOidAttribute.put( element.getObjectIDAttribute(), element );
            if ( element instanceof LNOLAPReferencedValueHolderElement )
            {
                LNOLAPReferencedValueHolderElement referencedUnconfiguredElement =
                    (LNOLAPReferencedValueHolderElement) element;
                LNOLAPElement possibleParentElement = referencedUnconfiguredElement.propParent().get();
                // Only a referenced element whose parent is not itself referenced is filed by
                // position ID. Referenced children below it are reachable only through the
                // attribute map.
                if ( !( possibleParentElement instanceof LNOLAPReferencedValueHolderElement ) )
                {
                    final long referencePositionID = referencedUnconfiguredElement.getReferencePositionID();
                    this.referencedElementsByPositionId.put( referencePositionID, referencedUnconfiguredElement );
                }
            }
        }


        private void unregister( LNOLAPElement element )
        {
            // Removal uses the element key, whereas register used the object-ID attribute.
            this.elementsByOidAttribute.remove( element.getElementKey() );
            // Repeats the parent test from register, so the position map is only touched for
            // elements that would have been filed there.
            if ( ( element instanceof LNOLAPReferencedValueHolderElement )
                && ( ( (LNOLAPReferencedValueHolderElement) element ).propParent().get() instanceof
                    LNOLAPReferencedValueHolderElement ) == false )
            {
                this.referencedElementsByPositionId.remove( ( (LNOLAPReferencedValueHolderElement) element )
                    .getReferencePositionID() );
            }
        }


        /**
         * The position-ID map is checked first, then the decimal string form of the OID, for
         * example 42 becomes "42".
         */
        private boolean containsOid( final long oid )
        {
            if ( this.referencedElementsByPositionId.containsKey( oid ) )
            {
                return true;
            }
            final String oidAttribute = Long.toString( oid );
            return elementsByOidAttribute.containsKey( oidAttribute );
        }


        private boolean containsOidAttribute( final String oidAttribute )
        {
            return this.elementsByOidAttribute.containsKey( oidAttribute );
        }


        private LNOLAPValueHolderElement getByOidAttribute( final String oidAttribute )
        {
            return this.elementsByOidAttribute.get( oidAttribute );
        }


        /**
         * Uses the same precedence as containsOid and returns null when neither map holds the OID.
         */
        private LNOLAPValueHolderElement getByOid( final long oid )
        {
            if ( this.referencedElementsByPositionId.containsKey( oid ) )
            {
                return this.referencedElementsByPositionId.get( oid );
            }
            return getByOidAttribute( Long.toString( oid ) );
        }
    }

}
