/*
 * Answers permission questions for the REST layer by building Permission objects from the model
 * and checking them against the current thread's SecurityManager. An account or position check
 * loads the resource by its path and finds its workspace. It then picks tree permissions or
 * section permissions, depending on whether that workspace is a Tree. A master-data check derives
 * time-level and consolidation-area permissions from the owner node of the current database's
 * module. Both builds run through executeParallelRead and are cached per path or per database ID,
 * so later calls only check. The singleton must be created by initialize before getInstance
 * returns a usable object.
 */
package com.calnolio.summa.database.model;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.num.Int32;
import ln.base_data.permission.Permission;
import ln.base_data.uri.URIPath;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.permission.FOSPermissionManager;
import calnolio.plaf.jre.service.res.ResourceUtil;

/**
 * Package-private singleton whose private constructor leaves initialize as the only way to obtain
 * an instance.
 */
class ModelPermissionManager implements FOSPermissionManager {

    /**
     * Null until the first initialize call; each later call replaces it, and the old instance's
     * caches go with it.
     */
    private static ModelPermissionManager instance;

    /**
     * Cache of the access permission per account or position path.
     */
    private Map<URIPath, Permission> permissionCache = new ConcurrentHashMap<>();

    /**
     * Time-level and consolidation permissions keyed by the ID of the database of the current
     * transaction, so each database resolves its owner node only once.
     */
    private Map<Int32, TimeAndGroupPermissions> basicPermissionCache = new ConcurrentHashMap<>();

    private ModelPermissionManager() {}



    /**
     * Synchronized on the class, so concurrent calls assign one at a time; each call starts a
     * manager with empty caches.
     */
    synchronized static void initialize() {
        instance = new ModelPermissionManager();
    }



    /**
     * Returns null if initialize has not run yet.
     */
    static FOSPermissionManager getInstance() {
        return instance;
    }



    /**
     * The cache stores the permission object, not the yes or no answer, so users with different
     * rights share one entry and the check below always runs against the caller's own
     * SecurityManager.
     */
    @Override
    public boolean hasAccountOrPositionAccessPermission( final URIPath accountOrPositionURIPath )
            throws IllegalArgumentException {
        if ( accountOrPositionURIPath == null ) {
            throw new IllegalArgumentException( "accountOrPositionURIPath must not be null!" );
        }
        // If the lambda throws, computeIfAbsent records no mapping, so the next call for the same
        // path tries the lookup again.
        final Permission permission = permissionCache.computeIfAbsent( accountOrPositionURIPath, uriPath -> executeParallelRead( () -> {
            try {
                // A missing resource and a ResourceException both surface as
                // IllegalStateException, so callers only see unchecked failures.
                final RQLAccountOrPosition accountOrPosition = ResourceUtil.loadResource( RQLAccountOrPosition.class, uriPath );
                if ( accountOrPosition == null ) {
                    throw new IllegalStateException( "could not resolve uri '" + accountOrPositionURIPath.stringValue() + "'" );
                }
                final long workspaceOID = accountOrPosition.getWorkspaceOID();
                final Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException( workspaceOID );
                // A workspace that is a Tree gets tree permissions; any other result takes the
                // section access branch.
                if ( identifiable instanceof Tree ) {
                    return SarahPermissions.TreePermissions.create( workspaceOID, false );
                } else {
                    return SummaPermissions.HierarchyPermissions.createSectionAccessPermission( workspaceOID );
                }
            } catch ( final ResourceException exception ) {
                throw new IllegalStateException( exception );
            }
        } ) );
        return SecurityManager.current().hasPermission( permission );
    }



    /**
     * True only if the caller holds both the time-level and the consolidation-area permission of
     * the current database's owner node.
     */
    @Override
    public boolean hasBasicMasterDataPermissions() {

        // Read on the caller's thread, from its current transaction, before any work moves into
        // the parallel read.
        Int32 id = Transaction.current().getIMDB().getID();
        TimeAndGroupPermissions permissions = basicPermissionCache.computeIfAbsent( id, databaseId -> executeParallelRead( () -> {
            // The owner object ID comes from this database's module information; the node must sit
            // in an InnerMultidimensionalTree, or the casts throw ClassCastException.
            final long ownerId = ModelRoot.current().getModuleInformation( id ).getOwnerInformation().getObjectID();
            final Node ownerNode = ( (Node) IdentifiableManager.current().getIdentifiableThrowRuntimeException( ownerId ) );
            final InnerMultidimensionalTree tree = (InnerMultidimensionalTree) ownerNode.getTree();
            // A node without a tree fails here, and nothing is cached for this database.
            if ( tree == null ) {
                throw new IllegalStateException( "node with oid=" + ownerId + " does not have an inner dimensional tree" );
            }
            // The TIME_LEVEL and GROUP elements of that tree supply the object IDs for the two
            // permissions.
            Identifiable timeLevel = tree.getDimensionElement( TreeDimension.TIME_LEVEL );
            Identifiable group = tree.getDimensionElement( TreeDimension.GROUP );
            return new TimeAndGroupPermissions(
                    SummaPermissions.createTimeLevelAccessPermission( timeLevel.getObjectID(), false ),
                    SummaPermissions.createConsolidationAreaAccessPermission( group.getObjectID(), false, false )
            );
        } ) );
        return permissions.hasBothPermissions();
    }



    /**
     * Wraps the callable in a read access labelled "System", blocks until the base database has
     * run it, and returns its result cast to T. The three checked database failures become
     * IllegalStateException, which lets the method be used inside lambdas such as computeIfAbsent.
     */
    private static <T> T executeParallelRead( Callable<T> callable ) {
        try {
            return (T) Transaction.current().getIMDB().getDatabase().getBaseIMDB().executeParallelAndWait( SarahReadAccess.createSarahReadAccess( "System", "query consilidatable permission", callable ) );
        } catch ( final DatabaseException | TimeoutException | DatabaseAccessException exception ) {
            throw new IllegalStateException( "could not access model root for permissions ", exception );
        }
    }

    /**
     * Only the permissions are cached per database; the actual check runs again on every call.
     */
    private class TimeAndGroupPermissions {

        private final Permission timeLevelPermission;
        private final Permission consolidationPermission;

        private TimeAndGroupPermissions( final Permission timeLevelPermission, final Permission consolidationPermission ) {
            this.timeLevelPermission = timeLevelPermission;
            this.consolidationPermission = consolidationPermission;
        }

        /**
         * The consolidation permission is consulted only after the time-level permission passes.
         */
        private boolean hasBothPermissions() {
            SecurityManager mainThreadSecurity = SecurityManager.current();

            // the check runs on another thread, so the caller's security manager is carried over
            return executeParallelRead( () -> {

                // The worker thread's own manager, possibly none, is saved and restored in
                // finally, so the worker does not keep the caller's identity after the read.
                SecurityManager previousSecurityManager = SecurityManager.getIfPresent();
                try {
                    SecurityManager.restoreToThread( mainThreadSecurity );

                    if ( SecurityManager.current().hasPermission( timeLevelPermission ) ) {

                        if ( SecurityManager.current().hasPermission( consolidationPermission ) ) {

                            return true;

                        }

                    }

                    return false;

                } finally {
                    SecurityManager.restoreToThread( previousSecurityManager );
                }
            } );
        }
    }
}
