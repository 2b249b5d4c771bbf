package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionStructureResource;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types._message._PostingTransactionTypeRQLManager;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * REST manager for posting transaction types, meaning every type that is not a query type. Create
 * builds a UserDefinedTransactionType below a parent group. Read walks categories, then groups,
 * then types, and writes one row per posting type. getChild resolves a path segment through the
 * base class. checkLicenseModule blocks use without the FI_BASIS license.
 */
public final class PostingTransactionTypeRQLManager
			extends AbstractDynamicRQLResourceManager<PostingTransactionTypeRQLCapable>
			implements LicenseModuleCheckerCapable, TransactionStructureResource, DefaultObjectGraphMember {
	
	
	public static String ID = "PostingTransactionTypeRQLManager";

	public PostingTransactionTypeRQLManager() {
		// The "OP" string is handed to the base manager constructor; the element constructors
		// below pass no such string.
		super("OP");
	}
	
	
	@Create
	public PostingTransactionTypeRQLCapable create(_PostingTransactionTypeRQLManager.Create message) throws ResourceException {
		RQLHierarchyElement parent = message.getParent();
		// A missing parent is reported through RQLUtil before anything is created.
		if (parent == null) RQLUtil.throwMissingElementCreateException((NameData) Name.valueOf("parent"));
		
		NameAndAttributes nameAndAttributes = message.getNameAndAttributes();
		
		// The parent is cast to TransactionGroup, so a category or other hierarchy element as
		// parent fails with a ClassCastException.
		UserDefinedTransactionType postingTransactionType = UserDefinedTransactionType.create(nameAndAttributes, true, (TransactionGroup) parent);
		// The new type's own isShowAlways value is the fallback for an absent hideZeroValues.
		// Unlike update, there is no NIL check here.
		postingTransactionType.setShowAlways(message.ishideZeroValues(postingTransactionType.isShowAlways()));
		
		// Name and attributes also go through the same RQLUtil update path that the resource's
		// update uses.
		RQLUtil.updateNameAndAttributes(postingTransactionType, nameAndAttributes);
		
		return postingTransactionType;
	}

	@Read
	public void read(_PostingTransactionTypeRQLManager.Read messageRead) {
		// Object IDs already written, so that a type reachable from several groups is returned
		// only once.
		Set<Long> transactionTypesToReturn = new HashSet<>();
		for (TransactionCategory group: SummaRoot.current().getTransactionTypeModel().getTransactionCategories()) {
			for (TransactionGroup g: group.getTransactionGroups()) {
				for (TransactionType t: g.getTransactionTypes()) {
					// Query types are left to QueryTransactionTypeRQLManager. Example: a posting
					// type listed in two groups is written for the first group only, because its
					// ID is already in the set when the second group is reached.
					if (t.isQueryTransactionType() || transactionTypesToReturn.contains(t.getObjectID())) continue;
					// Each non-query type must implement PostingTransactionTypeRQLCapable,
					// otherwise this cast fails.
					messageRead.setPostingTransactionTypeRQLCapable((PostingTransactionTypeRQLCapable)t);
					messageRead.write();
					transactionTypesToReturn.add(t.getObjectID());
				}
			}
		}
	}
	
	@Child
	public PostingTransactionTypeRQLCapable getChild(URIPathSegment path) throws OperationException {
		return readResource(path, this); 
	}
	

	@Override
	public void checkLicenseModule() {
		// Without the FI_BASIS license an IllegalUserActionException with a German message is
		// thrown.
		if(!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS))) {
			throw new IllegalUserActionException(UIText
					.textDE("Ihnen fehlt die Lizenz '%1', um Bewegungsarten verwenden zu können!")
					.param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName()).build());
		}
		
	}
	

	
	/**
	 * Returns the same text as ID.
	 */
	public String getIdentificationName() {
		return "PostingTransactionTypeRQLManager";
	}
	
	/**
	 * This constructor and the next pass the log or snapshot element unchanged to the base class.
	 */
	public PostingTransactionTypeRQLManager(final LogConstructorElement logConstructor_element_) {
		super(logConstructor_element_);
	}
	
	public PostingTransactionTypeRQLManager(final InstanceConstructorElement instanceConstructor_element_) {
		super(instanceConstructor_element_);
	}

}
