package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionStructureResource;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types._message._QueryTransactionTypeRQLManager;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * REST manager for query transaction types, which has no create handler. Read collects each
 * category's additional types together with the types from its iterator. It keeps only query types
 * it has not written yet and writes one row for each. getChild resolves a segment through the base
 * class, and checkLicenseModule requires FI_BASIS.
 */
public final class QueryTransactionTypeRQLManager
			extends AbstractDynamicRQLResourceManager<QueryTransactionTypeRQLCapable>
			implements LicenseModuleCheckerCapable, TransactionStructureResource, DefaultObjectGraphMember {
	
	
	public static String ID = "QueryTransactionTypeRQLManager";

	public QueryTransactionTypeRQLManager() {
		// The "XO" string is handed to the base manager constructor.
		super("XO");
	}
	
	@Read
	public void read(_QueryTransactionTypeRQLManager.Read message) {
		Set<Long> transactionTypesToReturn = new HashSet<>();
		// The stream is sequential, so each element passes the filter and is written before the
		// next one is tested. An ID added in forEach therefore filters a later duplicate, for
		// example a type found both among a category's additional types and its iterated types.
		SummaRoot.current().getTransactionTypeModel().getTransactionCategories().stream()
				.flatMap(cat -> Stream.concat(cat.getAdditionalTransactionTypes().stream(), IteratorUtil.buildStream(cat.getTransactionTypesAsIterator())))
				.filter(t -> { if (!t.isQueryTransactionType() || transactionTypesToReturn.contains(t.getObjectID())) return false; else return true; }).forEach(t -> {
					 // Every query type found must implement QueryTransactionTypeRQLCapable,
					 // otherwise this cast fails.
					 message.setQueryTransactionTypeRQLCapable((QueryTransactionTypeRQLCapable)t);
					 message.write();
					 transactionTypesToReturn.add(t.getObjectID());
				});
	}
	
	@Child
	public QueryTransactionTypeRQLCapable getChild(URIPathSegment path) throws OperationException {
		return readResource(path, this); 
	}

	@Override
	public void checkLicenseModule() {
		// Without the FI_BASIS license an IllegalUserActionException is thrown, with a German
		// message about query-type transaction types.
		if(!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS))) {
			throw new IllegalUserActionException(UIText
					.textDE("Ihnen fehlt die Lizenz '%1', um Bewegungsarten vom Typ 'Wertabfrage' verwenden zu können!")
					.param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName()).build());
		}
		
	}
	

	
	public String getIdentificationName() {
		return ID;
	}
	
	/**
	 * This constructor and the next pass the element unchanged to the base class.
	 */
	public QueryTransactionTypeRQLManager(final LogConstructorElement logConstructor_element_) {
		super(logConstructor_element_);
	}
	
	public QueryTransactionTypeRQLManager(final InstanceConstructorElement instanceConstructor_element_) {
		super(instanceConstructor_element_);
	}

}
