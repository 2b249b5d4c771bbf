/*
 * Translates between REST resource paths, persisted identifiables and fi_api reference objects,
 * and answers MasterDataConverter's structural lookups over consolidation areas, units, dimension
 * elements and financial positions. The class holds no state: each method resolves its input
 * through the manager returned by IdentifiableManager.current() at call time, casts it to the
 * expected model type, and builds the result from object IDs. A ref whose oid points at an object
 * of another type surfaces as a ClassCastException from that cast.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.group.ConsolidationDimensionElementRef;
import com.calnolio.fi_api.group.ConsolidationDimensionRef;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.position.Position;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import calnolio.api.rest.Resource;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotFoundException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * A {@link MasterDataConverter.DataModelAdapter} that uses {@link IdentifiableManager} as the underlying persistence model.
 */
final class IdentifiableDataModelAdapter implements MasterDataConverter.DataModelAdapter {

    @Override
    public <R extends Ref> R convertUriPath(URIPath resourcePath, Function<Long, R> refConstructor) throws ResourceNotFoundException {
        // Declared outside the try so the null check and the ref construction below can see it;
        // the cast throws ClassCastException if the loaded resource is not an Identifiable.
        Identifiable resourceObject;
        try {
            resourceObject = (Identifiable) ResourceUtil.tryLoadResource(Resource.class, resourcePath);
        } catch (ResourceException e) {
            // A plain not-found is passed through unchanged, keeping its own message.
            if (e instanceof ResourceNotFoundException) {
                throw (ResourceNotFoundException) e;
            }
            // A missing child segment is reported as not-found for the whole requested path rather
            // than for the child alone.
            if (e instanceof OperationException.ChildResourceNotFoundException) {
                throw ResourceNotFoundException.notFoundURIPath(resourcePath);
            }
            // Any other resource failure is treated as a bad path argument, not as absence.
            throw new IllegalArgumentException(e);
        }
        // tryLoadResource may yield null instead of throwing, so absence is checked here as well.
        if (resourceObject == null) {
            throw ResourceNotFoundException.notFoundURIPath(resourcePath);
        }
        // The caller chooses the ref type; for example, passing AccountRef::of with an object ID
        // of 42 returns AccountRef.of(42).
        return refConstructor.apply(resourceObject.getObjectID());
    }

    @Override
    public <R extends Ref> URIPath convertRef(R accountRef) {
        // Works for any Ref type despite the parameter name; both failure cases become an
        // ActorRuntimeException carrying a not-found Failure whose text includes the ref's
        // toString.
        Identifiable object;
        try {
            object = IdentifiableManager.current().getIdentifiable(accountRef.oid);
        } catch (IdentifiableNotFoundException e) {
            throw new ActorRuntimeException(Failure.notFound(accountRef + " was not a valid reference!"));
        }
        // An identifiable that exists but is not a Resource has no path, so it is rejected like an
        // unknown oid.
        if (!(object instanceof Resource)) {
            throw new ActorRuntimeException(Failure.notFound(accountRef + " did not reference a valid resource!"));
        }
        return ((Resource) object).getPath();
    }

    @Override
    public ConsolidationDimensionRef getConsolidationDimension(ConsolidationDimensionElementRef element) {
        ConsolidationDimensionElement cde = (ConsolidationDimensionElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(element.oid);
        // The dimension is located from the element, and only its object ID is kept.
        return ConsolidationDimensionRef.of(cde.findConsolidationDimension().getObjectID());
    }

    @Override
    public ConsolidationScopeRef getConsolidationScope(ConsolidationUnitRef unit) {
        ConsolidationUnit cu = (ConsolidationUnit) IdentifiableManager.current().getIdentifiableThrowRuntimeException(unit.oid);
        // The scope ref reuses the consolidation area's object ID, so a scope and its area share
        // one oid.
        return ConsolidationScopeRef.of(cu.getConsolidationArea().getObjectID());
    }

    @Override
    public ConsolidationDimensionElementRef getDefaultConsolidationDimensionElementRef(ConsolidationScopeRef group) {
        ConsolidationArea elem = (ConsolidationArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(group.oid);
        // Takes the dimension element attached to the area's default profit center, not the profit
        // center itself.
        ConsolidationDimensionElement defaultProfitCenter = elem.getDefaultProfitCenter().getConsolidationDimensionElement();
        return ConsolidationDimensionElementRef.of(defaultProfitCenter.getObjectID());
    }

    @Override
    public ConsolidationUnitRef getDefaultConsolidationUnitRef(ConsolidationScopeRef group) {
        ConsolidationArea elem = (ConsolidationArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(group.oid);
        // Unlike the method above, the default profit center's own object ID becomes the unit ref.
        return ConsolidationUnitRef.of(elem.getDefaultProfitCenter().getObjectID());
    }

    @Override
    public ConsolidationDimensionElementRef getConsolidationDimensionElementRef(ConsolidationUnitRef consolidationUnit) {
        ConsolidationUnit cu = (ConsolidationUnit) IdentifiableManager.current().getIdentifiableThrowRuntimeException(consolidationUnit.oid);
        return ConsolidationDimensionElementRef.of(cu.getConsolidationDimensionElement().getObjectID());
    }

    @Override
    public ObjectIterable<ConsolidationUnitRef> getConsolidationUnitRefs(ConsolidationDimensionElementRef element) {
        // The units are those the element reports through getReferences.
        List<? extends ConsolidationUnit> units = ((ConsolidationDimensionElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(element.oid)).getReferences();
        ObjectIterable<? extends ConsolidationUnit> unitIterable = JdkCollectionBridge.asYdkObjectIterable(units);
        // Each unit is reduced to a ConsolidationUnitRef built from its object ID.
        return unitIterable.map(u -> ConsolidationUnitRef.of(u.getObjectID()));
    }

    @Override
    public ObjectIterable<AccountRef> getAccounts(ItemRef item) {
        FinancialPosition financialPosition = (FinancialPosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(item.oid);
        // An anonymous tree rooted at the requested item lets IteratorUtil walk the nested
        // position hierarchy below it.
        Tree<Position> tree = new Tree<Position>() {
            @Override
            public Position getRoot() {
                return financialPosition;
            }

            @Override
            public Iterator<? extends Position> getChildren(Position value) {
                // Children are read from every Position, not just financial ones.
                return value.getChildren().iterator();
            }
        };

        IListBuilder<AccountRef> accounts = IListBuilder.of();
        IteratorUtil.getTreeIterator(tree).forEachRemaining(pos -> {
            // Positions that are not FinancialPosition contribute no accounts of their own.
            if (pos instanceof FinancialPosition) {
                FinancialPosition financialPosition1 = (FinancialPosition) pos;
                // Accounts are appended in traversal order; no deduplication is done here, so an
                // account listed under two positions appears twice.
                accounts.injectAll(financialPosition1.getAccounts().stream()
                        .map(acc -> AccountRef.of(acc.getObjectID()))
                        .collect(IList.collector()));
            }
        });
        return accounts.build();
    }

    @Override
    public boolean isAccount(long oid) {
        // An unknown oid throws rather than returning false.
        return IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid) instanceof Account;
    }

    @Override
    public Data<?> getName(long oid) {
        return IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid).getNameData();
    }

}
