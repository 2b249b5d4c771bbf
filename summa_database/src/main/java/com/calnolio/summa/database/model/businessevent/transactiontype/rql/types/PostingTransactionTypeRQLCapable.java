/*
 * Exposes a posting transaction type as a REST resource entirely through default methods. Domain
 * IDs are created, removed and registered by the posting transaction type manager of the current
 * SummaRoot. That manager is also the parent resource. Read, update and delete all act on the
 * AbstractTransactionTypeImpl returned by getCastedInstance. Read copies its name, display data,
 * colour, description, type, zero-value flag and parent group into a message. Update writes the
 * name, colour, description and zero-value flag back. Delete kills the instance.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.AbstractTransactionTypeImpl;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionStructureResource;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups.TransactionGroupRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types._message._PostingTransactionTypeRQLCapable;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public interface PostingTransactionTypeRQLCapable extends TransactionType, Castable<AbstractTransactionTypeImpl>,
			DomainIdentifiable, DefaultIdentifableBasedResource, TransactionStructureResource {
	
	
	@Override
	public default int createDomainID() {
		return SummaRoot.current().getPostingTransactionTypeRestManager().createDomainID(this);
	}

	@Override
	public default void removeDomainID() {
		SummaRoot.current().getPostingTransactionTypeRestManager().removeDomainID(this);
	}

	@Override
	public default void registerDomainID() {
		SummaRoot.current().getPostingTransactionTypeRestManager().registerDomainID(this);
	}

	public default Resource getParentResource() {
		return SummaRoot.current().getPostingTransactionTypeRestManager();
	}

	public default URIPathSegment getPathSegment() {
		// The URI segment is the encoded domain ID that the posting manager hands out through
		// createDomainID.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}

	@Read
	public default void read(_PostingTransactionTypeRQLCapable.Read message) throws OperationException {
		AbstractTransactionTypeImpl transactionType = getCastedInstance();
		message.setName(SkinUtil.getUserDefinedName(transactionType));
		// One NameAndAttributes is built and used for both the nameAndAttributes and anyName
		// fields, so the two stay consistent.
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(transactionType);
		message.setNameAndAttributes(nameAndAttributes);
		message.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		// The level is fixed at 3 because a posting type is read with a group as its parent; a
		// query type directly below a category gets 2.
		message.setLevel(3);
		TransactionTypeTreeDataNode node = transactionType.createIdentifiableView();
		message.setIcon(node.getSymbol());
		message.setRowFormat(RQLUtil.getRowFormat(node.getRowFormatID()));
		message.setColour(RQLTransactionTypeUtil.getRestColour(transactionType.getColor()));
		message.setDescription(RQLUtil.getBinary(transactionType.getMediaDocument()));
		message.setType(RQLTransactionTypeUtil.getRestType(transactionType));
		// The message's hideZeroValues is filled with isShowAlways as is, and update stores it
		// back with setShowAlways, so the same boolean round-trips.
		message.setHideZeroValues(transactionType.isShowAlways());
		// The parent is cast to TransactionGroupRQLCapable, so a parent of any other kind fails
		// here with a ClassCastException.
		message.setParent((TransactionGroupRQLCapable) transactionType.getParent_2());
	}

	@Update
	public default void update(_PostingTransactionTypeRQLCapable.Update message) throws ResourceException {
		AbstractTransactionTypeImpl transactionType = getCastedInstance();
		// The current name and attributes are passed as the default, so they are the fallback
		// value for this field.
		RQLUtil.updateNameAndAttributes(transactionType,
				message.getNameAndAttributes(SkinUtil.createNameAndAttributes(transactionType)));
		// The colour goes through two conversions: the current colour is turned into REST form as
		// the default, then whatever comes back is converted to the model colour.
		transactionType.setColor(RQLTransactionTypeUtil.getColour(message.getColour(RQLTransactionTypeUtil.getRestColour(transactionType.getColor()))));
		// With null as the default, the description is replaced only when the message supplies
		// one.
		Binary description = message.getDescription(null);
		if (description != null) {
			transactionType.setDescriptionMediaDocument(RQLUtil.toMediaDocument(description));
		}
		// The current flag is the default; a null result ends the update without touching it.
		Bool hideZeroValues = message.getHideZeroValues(Bool.valueOf(transactionType.isShowAlways()));
		if (hideZeroValues == null) {
			return;
		}
		// an explicitly empty value is not allowed
		if (hideZeroValues.isNIL()) {
			throw new IllegalUserActionException(UIText
					.textDE("F\u00fcr die Bewegungsart '%1' muss angegeben sein, ob das Ausblenden von Zeilen und Spalten mit Nullwerten automatisch unterdr\u00fcckt werden soll!")
					.param("%1", (Data) transactionType.getName_2()).build());
		}
		transactionType.setShowAlways(hideZeroValues.booleanValue());
	}

	@Delete
	public default void deleteResource() {
		getCastedInstance().kill();
	}

}
