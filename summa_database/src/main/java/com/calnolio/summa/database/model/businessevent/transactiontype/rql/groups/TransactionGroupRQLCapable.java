/*
 * Exposes a transaction group as a REST resource and maps it to and from its read and update
 * messages. Domain-ID handling and the parent resource are both handed to the transaction group
 * manager of the current SummaRoot, and the path segment is built from the encoded domain ID, so a
 * group's address depends on that ID. read fills a _TransactionGroupRQLCapable.Read field by field
 * and must end with fillRowData, which needs both table iterators set first. update reads an
 * Update request and writes each value back, falling back to the group's current value where the
 * request supplies none.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionStructureResource;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeCategoryOrGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups._message._TransactionGroupRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface TransactionGroupRQLCapable extends RQLTransactionTypeCategoryOrGroup, Castable<TransactionGroup>,
    DomainIdentifiable, DefaultIdentifableBasedResource, TransactionStructureResource {
    
    @Override
    default int createDomainID() {
        // getCastedInstance yields a TransactionGroup, but the manager takes the RQL-capable type,
        // so the concrete group must also implement this interface or the cast fails;
        // removeDomainID and registerDomainID rely on the same cast.
        return SummaRoot.current().getTransactionGroupRestManager().createDomainID((TransactionGroupRQLCapable) getCastedInstance());
    }
    
    @Override
    default void removeDomainID() {
        SummaRoot.current().getTransactionGroupRestManager().removeDomainID((TransactionGroupRQLCapable) getCastedInstance());
    }
    
    @Override
    default void registerDomainID() {
        SummaRoot.current().getTransactionGroupRestManager().registerDomainID((TransactionGroupRQLCapable) getCastedInstance());        
    }

    @Override
    default URIPathSegment getPathSegment() {
        // The encoded domain ID is the group's single segment below the manager, which is the same
        // segment the manager's getChild resolves.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        // Groups hang directly under the manager, so the manager is the parent for every group.
        return SummaRoot.current().getTransactionGroupRestManager();
    }

    @Read
    public default void read(_TransactionGroupRQLCapable.Read data) throws ResourceException {
        TransactionGroup instance = getCastedInstance();
        // The name goes out in three forms: the user-defined name, an AnyName and the
        // NameAndAttributes it is built from; the NameAndAttributes is created once and reused for
        // both.
        data.setName(SkinUtil.getUserDefinedName(instance));
        final NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(instance);
        data.setAnyName(AnyName.valueOf(nameAndAttributes));
        data.setNameAndAttributes(nameAndAttributes);
        // The group's parent is cast to a category; a null parent passes the cast and is written
        // as URIPath.NIL by the container.
        data.setParent((TransactionCategoryRQLCapable) instance.getParent_2());
        // The level is the constant 2 for every group, whatever the instance.
        data.setLevel(2);
        IdentifiableView view = instance.createIdentifiableView();
        data.setIcon(view.getSymbol());
        data.setRowFormat(RQLUtil.getRowFormat(view.getRowFormatID()));
        data.setTransactionTypeCategory(instance.getTransactionCategory());
        // Only posting transaction types among the sortable children are kept; other children are
        // dropped. The stream is lazy, so nothing is read until fillRowData walks the iterator.
        data.setPostingTransactionTypesIterator(instance.getSortableChildren().stream()
            .filter(type -> type instanceof PostingTransactionTypeRQLCapable)
            .map(type -> (PostingTransactionTypeRQLCapable)type).iterator());
        // Each default type is cast to the posting type; null passes the cast and becomes
        // URIPath.NIL in the response.
        data.setDefaultConsolidationAddition((PostingTransactionTypeRQLCapable) instance.getInitialConsolidationTransactionType());
        data.setDefaultConsolidationDevestment((PostingTransactionTypeRQLCapable) instance.getEndConsolidationTransactionType());
        data.setDefaultImportStartValueDifference((PostingTransactionTypeRQLCapable) instance.getDifferingStartValuesTransactionType());
        data.setChildrenIterator(instance.getTransactionTypes().iterator());
        // Must come after both iterator setters, since fillRowData throws if either iterator is
        // still null; it writes the table rows of the response.
        data.fillRowData();
    }
    
    @Update
    public default void update(_TransactionGroupRQLCapable.Update data) throws ResourceException {
        TransactionGroup transactionGroup = getCastedInstance();
        // The current name and attributes are passed as the fallback, so a request without that
        // field leaves the name as it is.
        final NameAndAttributes nameAndAttributes = data
            .getNameAndAttributes(SkinUtil.createNameAndAttributes(transactionGroup));
        RQLUtil.updateNameAndAttributes(transactionGroup, nameAndAttributes);
        
        // Each default type gets its current value as the fallback, so a request that names only
        // one of the three leaves the other two unchanged; the three updates do not depend on one
        // another.
        transactionGroup.setInitialConsolidationTransactionType(
            data.getDefaultConsolidationAddition((PostingTransactionTypeRQLCapable) transactionGroup.getInitialConsolidationTransactionType()));
        transactionGroup.setEndConsolidationTransactionType(
            data.getDefaultConsolidationDevestment((PostingTransactionTypeRQLCapable) transactionGroup.getEndConsolidationTransactionType()));
        transactionGroup.setDifferingStartValuesTransactionType(
            data.getDefaultImportStartValueDifference((PostingTransactionTypeRQLCapable) transactionGroup.getDifferingStartValuesTransactionType()));
    }

}
