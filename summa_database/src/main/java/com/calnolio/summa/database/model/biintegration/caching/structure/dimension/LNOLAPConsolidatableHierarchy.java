/*
 * Keeps a hierarchy of organisation elements in step with model events. Consolidatable elements
 * are indexed by numeric object ID, and the addElement and removeElement overrides keep that index
 * next to the base hierarchy. doUpdate forwards edit and attribute-change events to the indexed
 * element and kills the element on removal. On insertion it builds a new element, either under its
 * parent's element or at a root position derived from the element configuration, and then adds the
 * element's children through the subset's hierarchy creator. Notification keys come from a fixed
 * set in OLAPCacheController.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeValueChangeEvent;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPConsolidatableElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPElement;
import com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableHierarchyCreator;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public class LNOLAPConsolidatableHierarchy extends LNOLAPHierarchy
{

    /**
     * Only LNOLAPConsolidatableElement instances are put here. Other element kinds are in the base
     * hierarchy but are not looked up by doUpdate.
     */
    private final Map<Long, LNOLAPConsolidatableElement> elementsByOid = new HashMap<Long, LNOLAPConsolidatableElement>();


    public LNOLAPConsolidatableHierarchy( final LNOLAPDimension dimension )
    {
        super( dimension );
    }


    @Override
    public void addElement( LNOLAPElement element ) throws LNOLAPException
    {
        // The base add runs first, so a rejected element never enters the index.
        super.addElement( element );
        if ( element instanceof LNOLAPConsolidatableElement )
        {
            this.elementsByOid.put( element.getObjectID(), (LNOLAPConsolidatableElement) element );
        }
    }


    @Override
    public void removeElement( LNOLAPElement element )
    {
        super.removeElement( element );
        // Removal is by object ID for any element kind and does nothing when the ID is absent.
        this.elementsByOid.remove( element.getObjectID() );
    }


    @Override
    protected Set<NotificationKey> getNotificationKeysForDimension()
    {
        // The set is wrapped as a read-only view, so callers cannot change the shared controller
        // set through this return value.
        return Collections.unmodifiableSet( OLAPCacheController.CONSOLIDATABLE_NOTIFICATION_KEYS );
    }


    @Override
    protected boolean doUpdate( final ModelEvent event )
    {
        boolean wasChanged = false;

        if ( event instanceof IdentifiableEditEvent )
        {
            final Identifiable identifiable = ( (IdentifiableEditEvent) event ).getIdentifiable();
            // Events for objects not in the index are ignored and return false.
            if ( this.elementsByOid.containsKey( identifiable.getObjectID() ) )
            {
                wasChanged = this.elementsByOid.get( identifiable.getObjectID() ).modelChanged( event );
            }
        }
        else if ( (Object) event instanceof AttributeValueChangeEvent )
        {
            final Attributable attributable = ( (AttributeValueChangeEvent) (Object) event ).getAttributable();
            if ( this.elementsByOid.containsKey( attributable.getObjectID() ) )
            {
                wasChanged = this.elementsByOid.get( attributable.getObjectID() ).modelChanged( event );
            }
        }
        else if ( event instanceof IdentifiableRemoveEvent )
        {
            final IdentifiableRemoveEvent identifiableRemoveEvent = (IdentifiableRemoveEvent) event;
            final LNOLAPConsolidatableElement element = this.elementsByOid.get( identifiableRemoveEvent
                .getRemovedChildOID() );
            if ( element != null )
            {
                // A removed child that is not indexed leaves the hierarchy untouched.
                element.kill();
                wasChanged = true;
                fillIfEmpty();
            }
        }
        else if ( event instanceof IdentifiableInsertEvent )
        {
            final IdentifiableInsertEvent identifiableInsertEvent = (IdentifiableInsertEvent) event;
            // Insert events flagged as having a newly created parent are skipped, and the method
            // returns false for them.
            if ( !identifiableInsertEvent.isParentNewCreated() )
            {
                // The inserted child and the event parent are both cast to OrganisationElement, so
                // any other type fails with ClassCastException.
                final OrganisationElement insertedElement = (OrganisationElement) identifiableInsertEvent
                    .getInsertedChild();
                final ConsolidatableDimensionSubset dimensionSubset = (ConsolidatableDimensionSubset) IdentifiableManager
                    .current().getIdentifiableThrowRuntimeException( getObjectID() );
                final ConsolidatableHierarchyCreator hierarchyCreator = dimensionSubset.getHierarchyCreator();
                // A null insertion type means the creator does not place this element. Insertion
                // also requires access permission on the inserted element's object ID.
                final ElementHierarchyType insertionType = hierarchyCreator.getInsertionType( insertedElement,
                    (OrganisationElement) identifiableInsertEvent.getParent() );
                if ( insertionType != null
                    && com.calnolio.permission.SecurityManager
                        .current()
                        .hasPermission(
                            SummaPermissions.createOrganizationElementAccessPermission( insertedElement
                                .getObjectID(), false ) ) )
                {
                    try
                    {
                        // Any IllegalArgumentException raised from here to the end of the try
                        // block makes the method return false at once.
                        hierarchyCreator.revalidateElementConfiguration();
                        removeEmptyElementIfPresent();

                        // The parent is read from the inserted element's own child-parent support,
                        // not from the event.
                        final OrganisationElement parent = insertedElement
                            .getChildParentSupport().getParent();
                        // When the parent is already in the hierarchy, the new element is attached
                        // under it at the child index carried by the event.
                        if ( this.elementsByOid.containsKey( parent.getObjectID() ) )
                        {
                            final LNOLAPConsolidatableElement parentEle = this.elementsByOid.get( parent
                                .getObjectID() );
                            try
                            {
                                addElementWithChildren(
                                    insertedElement,
                                    hierarchyCreator,
                                    insertionType,
                                    new LNOLAPConsolidatableElement( this, insertedElement, dimensionSubset
                                        .getElementName( insertedElement ), parentEle,
                                        identifiableInsertEvent.getInsertedChildIndex() ) );
                                wasChanged = true;
                            }
                            catch ( final LNOLAPException e )
                            {
                                Logger.fatal( (Data) Text.valueOf( "snh: element added twice!" ), e );
                                fillIfEmpty();
                            }
                        }

                        // Fallback when the parent is not indexed or attaching under it threw. The
                        // element is added as a root at the configuration index plus the child
                        // index; for example, configuration index 3 and child index 2 give
                        // position 5.
                        if ( !wasChanged )
                        {
                            final int configurationIndex = hierarchyCreator.getInsertionIndex( insertedElement );
                            try
                            {
                                addElementWithChildren(
                                    insertedElement,
                                    hierarchyCreator,
                                    insertionType,
                                    new LNOLAPConsolidatableElement( this, insertedElement, dimensionSubset
                                        .getElementName( insertedElement ), null, configurationIndex
                                        + identifiableInsertEvent.getInsertedChildIndex() ) );
                                wasChanged = true;
                            }
                            catch ( final LNOLAPException e )
                            {
                                Logger.fatal( (Data) Text.valueOf( "snh: element added twice!" ), e );
                                fillIfEmpty();
                            }
                        }

                    }
                    catch ( final IllegalArgumentException ex )
                    {
                        return false;
                    }
                }
            }
        }

        return wasChanged;
    }


    /**
     * Adds the element, then hands its sortable children to the creator. The flag passed is true
     * for THIS_AND_ALL_NEXT and ALL_NEXT, and false for NEXT and THIS_AND_NEXT. With any other
     * type, or with no children, only the element itself is added.
     */
    private void addElementWithChildren( final OrganisationElement organisationElement,
        final ConsolidatableHierarchyCreator hierarchyCreator, final ElementHierarchyType insertionType,
        final LNOLAPConsolidatableElement consolidatableElement ) throws LNOLAPException
    {
        addElement( consolidatableElement );
        final List children = organisationElement.getChildParentSupport().getSortableChildren();
        if ( !children.isEmpty() )
        {
            if ( insertionType == ElementHierarchyType.THIS_AND_ALL_NEXT )
            {
                hierarchyCreator.handleChildren( organisationElement, consolidatableElement, this, true );
            }
            else if ( insertionType == ElementHierarchyType.ALL_NEXT )
            {
                hierarchyCreator.handleChildren( organisationElement, consolidatableElement, this, true );
            }
            else if ( insertionType == ElementHierarchyType.NEXT || insertionType == ElementHierarchyType.THIS_AND_NEXT )
            {
                hierarchyCreator.handleChildren( organisationElement, consolidatableElement, this, false );
            }
        }
    }

}
