/*
 * Serves reference positions as RQL resources. Child lookups resolve a path segment to a stored
 * ReferencePosition. Create validates the request's parent and reference source, then builds a new
 * ReferencePosition under the parent. It fills a ReferencePositionContainer with the source's
 * object ID, the direct-reference flag, the optional transaction type IDs and the sign inversion.
 * Before the manager is used, checkLicenseModule rejects callers whose license lacks LN_BASIS.
 */
package com.calnolio.summa.database.model.financial.rql.reference;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLFinancialPositionModelElement;
import com.calnolio.summa.database.model.financial.rql.reference._message._ReferencePositionRQLManager;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;

import java.util.Iterator;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * <code>ReferencePositionRQLManager</code> is the <i>RQL-Manager</i> for 
 * <code>ReferencePosition</code>.
 */
public class ReferencePositionRQLManager 
extends AbstractDynamicRQLResourceManager<ReferencePosition> 
implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {
	
	/** Identifier. */
	public static String ID = "ReferencePositionRQLManager";

	
	/**
	 * Construct a new <code>ReferencePositionRQLManager</code>
	 */
	public ReferencePositionRQLManager() {
		super("ZO");
	}

	/**
	 * Construct a <code>ReferencePositionRQLManager</code> from a log element
	 */
	public ReferencePositionRQLManager(LogConstructorElement element) {
		super(element);
	}

	/**
	 * Construct a <code>ReferencePositionRQLManager</code> from an instance element
	 */
	public ReferencePositionRQLManager(InstanceConstructorElement element) {
		super(element);
	}

	
	//==============================================================================
	// RQL resource implementation
	//==============================================================================
	
	@Child
	public ReferencePosition getChild(URIPathSegment pathSegment) 
	throws OperationException  {
		// The cast is unchecked at compile time, so anything else that readResource returns fails
		// here with a ClassCastException.
		return (ReferencePosition)readResource(pathSegment, this); 
	}
	
	
	@Create
	public ReferencePositionRQLCapable create(
			_ReferencePositionRQLManager.Create requestData)
	throws ResourceException {
		RQLHierarchyElement parent                      = requestData.getParent();
		RQLFinancialPositionModelElement accountRefSourceRaw = requestData.getAccountReferenceSource();
		// When the request omits isDirectReference, the reference counts as direct.
		boolean directRef                               	= 
				requestData.isisDirectReference(true);
		Iterator<PostingTransactionTypeRQLCapable> billingTypesIter 		= 
				requestData.getIndividualTransactionTypesIteratorOrNull(); 
		// A missing iterator and an empty one both give false, so an empty list in the request
		// means no individual types. hasNext only checks the remaining paths and loads no
		// resource.
		boolean useIndividualTypes = billingTypesIter != null ? 
				billingTypesIter.hasNext() : 
					false;
		// When the request omits invertSign, the sign is kept as is (false).
		Bool invertSign = requestData.getInvertSign(Bool.valueOf(false));
				
		// parent is mandatory
		if (parent == null) {
			// Parent must be checked here, because checkAccess and the Position cast below
			// dereference it.
			RQLUtil.throwMissingElementCreateException(
					(NameData) Name.valueOf("parent"));
		}
		
		// parent must be writable in order to create a resource beneath it
		parent.checkAccess(
				Resource.AccessType.STRUCTURE_WRITE);
		
		
		ReferencePosition result = new ReferencePosition(); 
		
		//set parent
		result.setParent(
				(Position)parent, 
				true);
		
		
		// fill container
		
		ReferencePositionContainer container = new ReferencePositionContainer();
		
		// The reference source is mandatory, like parent.
		if (accountRefSourceRaw == null) {
			// This check runs after the parent has been assigned to the new result, so a request
			// that is missing the source still gets this far.
			RQLUtil.throwMissingElementCreateException(
					(NameData) Name.valueOf("accountReferenceSource"));
		}
		// The container keeps only the source's object ID, not its path or the resource object.
		container.setReferenceValueHolderOID(
				accountRefSourceRaw.getObjectID());
		
		container.setDirectReference(
				directRef);
		container.setIndividualTTs(
				useIndividualTypes);
		
		// set the transaction type ids only if individual types are used
		if(useIndividualTypes) {
			// Each next() loads one transaction type resource from its URI path; a load failure
			// surfaces as an IllegalStateException, not a ResourceException. For example, two
			// paths in the request give a list of two object IDs in request order.
			container.setTransActionTypeOIDs(
					IteratorUtil.buildStream(billingTypesIter)
						.map(ChangeEventOwner::getObjectID)
						.collect(Collectors.toList()));
		}
		
		
		// Bool is unwrapped here; getInvertSign never returns null, because a default was
		// supplied.
		container.setInvertSign(
				invertSign.booleanValue());
		
		result.setContainer(
				container);
		
		return result;
	}
	
	
	@Override
	public void checkLicenseModule()  {
		//check license module
		LicenseController controller = LicenseController.getInstance();
		// The check passes only when the license's module set contains LN_BASIS; any other modules
		// are ignored.
		if (!controller.getLicense().getLicenseModules().contains(LicenseModule.LN_BASIS)) {
			throw new IllegalUserActionException(
					UIText.textDE("Ihnen fehlt die Lizenz '%1', um Referenzen auf Positionen "
							+ "oder Konten verwenden zu können!")
						.param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName())
						.build()
					);
		}
	}
	

	@Override
	public String getIdentificationName() {
		// Returns the same value as the ID field, but as a literal, so a change to ID does not
		// reach this method.
		return "ReferencePositionRQLManager";
	}
	
	
}
