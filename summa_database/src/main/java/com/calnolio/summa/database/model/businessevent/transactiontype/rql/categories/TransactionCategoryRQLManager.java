/*
 * Exposes the transaction categories of the current SummaRoot model as a REST resource. read
 * streams each category into the response. create builds a new category from the submitted name
 * and attributes. getChild resolves a path segment to one category through the inherited
 * readResource. checkLicenseModule makes the resource depend on the FI_BASIS license module.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionStructureResource;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories._message._TransactionCategoryRQLManager;

import java.util.EnumSet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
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
 * Resource listing and creating the transaction categories. Children are addressed by the encoded
 * domain ID that TransactionCategoryRQLCapable returns as its path segment.
 */
public final class TransactionCategoryRQLManager extends AbstractDynamicRQLResourceManager<TransactionCategoryRQLCapable>
		implements LicenseModuleCheckerCapable, TransactionStructureResource, DefaultObjectGraphMember {

	public TransactionCategoryRQLManager() {
		super("M");
	}

	/**
	 * Both element constructors only hand the element to the superclass; no state of this class is
	 * set up here.
	 */
	public TransactionCategoryRQLManager(LogConstructorElement element) {
		super(element);
	}

	public TransactionCategoryRQLManager(InstanceConstructorElement element) {
		super(element);
	}

	/** One row per category, in the order of the model. */
	@Read
	public void read(_TransactionCategoryRQLManager.Read data) {
		// The list comes from the SummaRoot of the current context; with no categories, no row is
		// written at all.
		for (TransactionCategory category : SummaRoot.current().getTransactionTypeModel().getTransactionCategories()) {
			// The same data object is filled and written once per category, so the set must come
			// before write, or the previous category's row would be sent again.
			data.setTransactionCategoryRQLCapable(category);
			data.write();
		}
	}

	/**
	 * A new category behind the present ones; it gets one transaction group, or two when asked
	 * for.
	 */
	@Create
	public TransactionCategory create(_TransactionCategoryRQLManager.Create create) throws ResourceException {
		NameAndAttributes name = create.getNameAndAttributes();
		// Every new category gets the flag true and the same fixed symbol; only the name and
		// attributes come from the request.
		TransactionCategory category = new TransactionCategory(name, true, Symbol.ACCOUNT_ACCRUAL_YELLOW_16);
		// Only when the request sets this flag is a group created here; the group is tied to the
		// category through its constructor argument, so the returned object is not kept.
		if (create.iscreateTwoTransactionTypeGroups()) {
			// The fixed UI name is translated to a name and cast to NameData, which the group
			// constructor takes.
			new TransactionGroup(category, (NameData) NameAndAttributes.valueOf(UIName.DE("Bewegungsartengruppe").translateToName()),
					false);
		}
		return category;
	}

	@Child
	public TransactionCategoryRQLCapable getChild(URIPathSegment domainID) throws OperationException {
		// readResource resolves the segment in the context of this manager; the cast throws
		// ClassCastException if the result is not a TransactionCategoryRQLCapable.
		return (TransactionCategoryRQLCapable) readResource(domainID, this);
	}

	public void checkLicenseModule() {
		// The check passes only when all modules in the set are licensed, and here the set holds
		// FI_BASIS alone.
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS))) {
			// A missing license rejects the user action, with the module's technical name put in
			// place of %1.
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Bewegungsartenkategorien verwenden zu k\u00f6nnen!")
					.param("%1", LicenseModule.FI_BASIS.getTechnicalName()).build());
		}
	}
}
