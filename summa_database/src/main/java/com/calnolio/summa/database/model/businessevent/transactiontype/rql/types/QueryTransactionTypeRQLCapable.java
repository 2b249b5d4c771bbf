/*
 * Exposes a query transaction type as a REST resource through default methods. Domain IDs and the
 * parent resource come from the current SummaRoot's query transaction type manager. Read fills a
 * message from the AbstractTransactionTypeImpl returned by getCastedInstance. The parent may be a
 * category or a group, and level and group are chosen by that parent's kind. Update changes only
 * name, attributes and description. There is no delete handler.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.AbstractTransactionTypeImpl;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionStructureResource;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeCategoryOrGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types._message._QueryTransactionTypeRQLCapable;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public interface QueryTransactionTypeRQLCapable extends QueryTransactionType, Castable<AbstractTransactionTypeImpl>,
			DomainIdentifiable, DefaultIdentifableBasedResource, TransactionStructureResource {

	@Override
	public default int createDomainID() {
		return SummaRoot.current().getQueryTransactionTypeManager().createDomainID(this);
	}
	
	@Override
	public default void removeDomainID() {
		SummaRoot.current().getQueryTransactionTypeManager().removeDomainID(this);
	}

	@Override
	public default void registerDomainID() {
		SummaRoot.current().getQueryTransactionTypeManager().registerDomainID(this);
	}
	
	public default URIPathSegment getPathSegment() {
		// The domain ID from the query manager is encoded as the URI segment, the same way as for
		// posting types.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}
	
	public default Resource getParentResource() {
		return SummaRoot.current().getQueryTransactionTypeManager();
	}

	@Read
	public default void read(_QueryTransactionTypeRQLCapable.Read message) throws OperationException {
		AbstractTransactionTypeImpl transactionType = getCastedInstance();
		message.setName(SkinUtil.getUserDefinedName(transactionType));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(transactionType);
		message.setNameAndAttributes(nameAndAttributes);
		message.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		TransactionTypeModelElement parent = transactionType.getParent_2();
		// The parent is cast to the common category-or-group type, since query types can hang
		// directly below a category.
		message.setParent((RQLTransactionTypeCategoryOrGroup) parent);
		// below a group the type sits one level deeper than directly below a category
		message.setLevel(parent instanceof TransactionGroup ? 3 : 2);
		TransactionTypeTreeDataNode node = transactionType.createIdentifiableView();
		message.setIcon(node.getSymbol());
		message.setRowFormat(RQLUtil.getRowFormat(node.getRowFormatID()));
		message.setGroup(parent instanceof TransactionGroup ? (TransactionGroup) parent : null);
		// The REST type depends on this resource and on whether the parent category has two
		// groups.
		message.setType(RQLTransactionTypeUtil.getRestType(this,
				RQLTransactionTypeUtil.hasParentTransactionCategoryTwoGroups(transactionType)));
		message.setDescription(RQLUtil.getBinary(transactionType.getMediaDocument()));
	}

	@Update
	public default void update(_QueryTransactionTypeRQLCapable.Update message) throws ResourceException {
		AbstractTransactionTypeImpl transactionType = getCastedInstance();
		RQLUtil.updateNameAndAttributes(transactionType,
				message.getNameAndAttributes(SkinUtil.createNameAndAttributes(transactionType)));
		// With null as the default, the description is replaced only when the message supplies
		// one; colour and zero-value flag are not updatable here.
		Binary description = message.getDescription(null);
		if (description != null) {
			getCastedInstance().setDescriptionMediaDocument(RQLUtil.toMediaDocument(description));
		}
	}

}
