/*
 * Base for valuation level folders, where two hard-coded object IDs, 1126 and 1127, mark the root
 * folders. isRoot checks those IDs, roots report that attributes cannot be updated, and the
 * constructors taking an oid or XML map the IDs to domain IDs. All instances share one
 * notification key, taken from the ValuationLevel class name, and one immutable write permission
 * set. Navigation is checked against the show permission, children are never copyable, and child
 * XML elements get no extra content.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelFolderRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Folder of valuation levels. There are two root folders, object IDs 1127 and 1126. They can be
 * distinguished using the domain ID: 1127 gets domain ID 1, 1126 gets domain ID 2.
 */
public abstract class AbstractValuationLevelFolder extends AbstractFolder implements ValuationLevelTreeElement,
                                                                                     ValuationLevelFolderRQLCapable,
                                                                                     DefaultObjectGraphMember
{
   /**
    * Keyed on ValuationLevel's class name rather than the folder's, so folder notifications use
    * the same key as valuation levels.
    */
   private static ClassNotificationKey notificationKey                    = new ClassNotificationKey(
         ValuationLevel.class.getName() );
   /**
    * Returned directly by getWriteAccessPermissions; Set.of makes it immutable, so callers cannot
    * change the shared set.
    */
   private static Set< Permission >    modifyValuationLevelPermissions    =
         Set.of( SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS );
   private static int                  instanceCounter                    = 0;


   /**
    * Does not call assignRootDomainID, so a folder built this way with oid 1126 or 1127 keeps
    * whatever domain ID the superclass gives it.
    */
   AbstractValuationLevelFolder( long oid, int nodeId, @NotNull NameData childData )
   {
      super( oid, nodeId, childData );
   }

   /**
    * Constructs a new valuation level folder with {@code oid} and {@code data}.
    */
   AbstractValuationLevelFolder( final long oid, final NameData data )
   {
      super( oid, data );
      // Runs after the superclass constructor has received the oid, so the object ID check in
      // assignRootDomainID sees the value passed here.
      assignRootDomainID();
   }

   /**
    * Constructs the folder from its XML element.
    */
   AbstractValuationLevelFolder( LNElement source )
   {
      super( source );
      assignRootDomainID();
   }

   /**
    * Constructs a new valuation level group (non-root hierarchy elements) with just a name.
    */
   AbstractValuationLevelFolder( final NameData data )
   {
      // Has no oid, so no root domain ID is assigned.
      super( data );
   }

   /**
    * Copy constructor.
    */
   protected AbstractValuationLevelFolder( final AbstractValuationLevelFolder folder )
   {
      super( folder );
   }

   public boolean isAttributableUpdatable()
   {
      // Example: folder 1127 gives false; folder 5000 gives true.
      return !isRoot();
   }

   public boolean isRoot()
   {
      return getObjectID() == 1127L
             || getObjectID() == 1126L;
   }

   @Override
   public AttributableDimensionType getAttributableDimensionType()
   {
      return AttributableDimensionType.VALUATIONLEVEL;
   }

   @Override
   public NotificationKey getNotificationKey()
   {
      return notificationKey;
   }

   public final InternalNavigationPoint createNavigationPoint() throws NavigationException
   {
      // The point combines a fixed section prefix, the folder's name and its object ID, and is
      // returned only after the show permission check.
      return new ObjectIDNavigationPoint( "valuationLevelSection_", getNameData(), getObjectID() )
            .checkPermission( SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS );
   }

   protected void enrichChildXMLElement( LNElement childXMLElement, FolderElement child )
   {
      // Child elements get no additional content
   }

   @Override
   @NotNull
   public Set< Permission > getWriteAccessPermissions()
   {
      return modifyValuationLevelPermissions;
   }

   protected boolean isChildElementCopyable( final FolderElement element )
   {
      // Returns false for every element, whatever its type.
      return false;
   }

   /**
    * Trace: oid 1126 gets domain ID 2, oid 1127 gets 1, and any other oid leaves the domain ID
    * untouched, since setDomainID is not called.
    */
   private void assignRootDomainID()
   {
      if ( getObjectID() == 1126L )
      {
         setDomainID( 2 );
      }
      else if ( getObjectID() == 1127L )
      {
         setDomainID( 1 );
      }
   }


   /**
    * Neither persistence constructor calls assignRootDomainID.
    */
   public AbstractValuationLevelFolder( final LogConstructorElement constructorElement )
   {
      super( constructorElement );
   }

   @SuppressWarnings( { "java:S2094" } )
   public AbstractValuationLevelFolder( final InstanceConstructorElement ice )
   {
      super( ice );
   }

}
