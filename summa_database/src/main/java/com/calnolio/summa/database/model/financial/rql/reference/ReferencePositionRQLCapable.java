/*
 * Exposes a reference position as an RQL resource through default methods that all act on the
 * casted ReferencePosition, with domain ID handling and the parent resource resolved from the
 * current SummaRoot on each call. Reading copies naming, hierarchy, display settings, the
 * referenced value holder, the individual transaction types and the children into the read message
 * and then fills its row data. Updating builds a container from the position's current state,
 * overrides only the fields the request carries, and applies the result in a single setContainer
 * call. Deleting kills the position.
 */
package com.calnolio.summa.database.model.financial.rql.reference;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.ValueAffectingTransactionTypesProvider;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLFinancialPositionModelElement;
import com.calnolio.summa.database.model.financial.rql.reference._message._ReferencePositionRQLCapable;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * RQL resource view of a {@link ReferencePosition}: a position that shows the values of another
 * value holder. Its domain IDs are kept by the reference position manager, which is also the
 * parent resource.
 */
public interface ReferencePositionRQLCapable extends RQLFinancialPositionModelElement, ValueAffectingTransactionTypesProvider,
		Castable<ReferencePosition>, DomainIdentifiable {

	/**
	 * The manager is looked up from SummaRoot.current() on every call rather than held, so these
	 * calls act on whichever root is current at the time.
	 */
	default int createDomainID() {
		return SummaRoot.current().getReferencePositionRestManager().createDomainID(getCastedInstance());
	}

	default void registerDomainID() {
		SummaRoot.current().getReferencePositionRestManager().registerDomainID(getCastedInstance());
	}

	default void removeDomainID() {
		SummaRoot.current().getReferencePositionRestManager().removeDomainID(getCastedInstance());
	}

	default URIPathSegment getPathSegment() {
		// The path segment is the domain ID passed through the dynamic resource manager's
		// encoding.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
	}

	default Resource getParentResource() {
		return SummaRoot.current().getReferencePositionRestManager();
	}

	@Read
	default void readReferencePosition(_ReferencePositionRQLCapable.Read read) throws ResourceException {
		ReferencePosition casted = getCastedInstance();
		read.setName(SkinUtil.getUserDefinedName(casted));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(casted);
		// The same NameAndAttributes object is sent twice: cast to NameData as the any-name, and
		// again as the name-and-attributes field.
		read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		read.setNameAndAttributes(nameAndAttributes);
		// The parent must be an RQLHierarchyElement, otherwise this cast throws
		// ClassCastException; the same holds for the value holder cast below.
		read.setParent((RQLHierarchyElement) casted.getParent());
		read.setLevel(ValueHolderRQLUtil.calculateLevelForPosition(casted));
		read.setIcon(casted.getSymbol());
		read.setRowFormat(RQLUtil.getRowFormat(casted.getRowFormatID()));
		read.setAccountHierarchy(casted.getPositionModel());
		read.setAccountReferenceSource((RQLFinancialPositionModelElement) casted.getValueHolder());
		read.setIsDirectReference(casted.isDirectReference());
		// The individual transaction types count only where the position uses them.
		List<PostingTransactionTypeRQLCapable> transactionTypes = casted.isIndividualTTs()
				? casted.getTransactionTypes().getIdentifiables().stream()
						.filter(type -> type instanceof PostingTransactionTypeRQLCapable)
						.map(type -> (PostingTransactionTypeRQLCapable) type)
						.collect(Collectors.toList())
				: Collections.emptyList();
		// If individual types are off, the iterator is empty even when the position still holds
		// types; types that are not PostingTransactionTypeRQLCapable are left out in either case.
		read.setIndividualTransactionTypesIterator(transactionTypes.iterator());
		read.setInvertSign(casted.isInvertSign());
		List<Position> children = casted.getChildren();
		// Children that are not RQLHierarchyElement are skipped; the stream is lazy, so the filter
		// runs only as the iterator is consumed.
		read.setChildrenIterator(children.stream()
				.filter(child -> child instanceof RQLHierarchyElement)
				.map(child -> (RQLHierarchyElement) child)
				.iterator());
		// Fills the rows of the relations set above, so it comes last.
		read.fillRowData();
	}

	/**
	 * Each field left out of the request keeps its value. A transaction type table in the request
	 * switches individual types on (a non-empty table) or off (an empty one).
	 */
	@Update
	default void updateReferencePosition(_ReferencePositionRQLCapable.Update update) throws ResourceException {
		ReferencePosition casted = getCastedInstance();
		// Each request getter takes the current value as its fallback, so an absent field writes
		// back what the position already has.
		RQLUtil.updateNameAndAttributes(casted, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(casted)));
		casted.setParent((Position) update.getParent((RQLHierarchyElement) casted.getParent()), true);

		// The container starts as a snapshot of the current settings; nothing set on it takes
		// effect until setContainer at the end.
		ReferencePositionContainer container = casted.createContainer();
		container.setDirectReference(update.isisDirectReference(casted.isDirectReference()));
		Iterator<PostingTransactionTypeRQLCapable> transactionTypes = update.getIndividualTransactionTypesIteratorOrNull();
		if (transactionTypes != null) {
			// For a request table with two types the OIDs become a two-element list and individual
			// types are switched on; for an empty table the list is empty and they are switched
			// off, replacing any stored OIDs.
			List<Long> transactionTypeOIDs = IteratorUtil.buildStream(transactionTypes)
					.map(TransactionType::getObjectID)
					.collect(Collectors.toList());
			container.setIndividualTTs(!transactionTypeOIDs.isEmpty());
			container.setTransActionTypeOIDs(transactionTypeOIDs);
		}
		container.setInvertSign(update.isinvertSign(casted.isInvertSign()));
		casted.setContainer(container);
	}

	@Delete
	default void deleteResource() {
		// Deleting goes through the position's own kill rather than through the resource manager.
		getCastedInstance().kill();
	}
}
