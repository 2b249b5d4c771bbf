/*
 * Exposes consolidation unit subtotals as a REST resource. create checks that the request has a
 * name and builds a persistent subtotal under the request's parent through GroupModuleFactory.
 * getChild resolves a path segment through the base class. checkLicenseModule rejects use unless
 * both the LN_BASIS and FI_CONSOLIDATION_2 licenses match.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message._ConsolidationUnitSubTotalRQLManager;

import java.util.EnumSet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class ConsolidationUnitSubTotalRQLManager extends AbstractDynamicRQLResourceManager<ConsolidationUnitSubTotalRQLCapable> implements LicenseModuleCheckerCapable, ConsolidationAreaStructurePermissionDependant, DefaultObjectGraphMember {
	
	/**
	 * Holds the same text that getIdentificationName returns.
	 */
	public static String ID = "ConsolidationUnitSubTotalRQLManager";
	
	/**
	 * The persistent subtotal itself is returned as the created ConsolidationUnitSubTotal.
	 */
	@Create
	public ConsolidationUnitSubTotal create(_ConsolidationUnitSubTotalRQLManager.Create request) throws ResourceException {
		NameAndAttributes nameAndAttributes = request.getNameAndAttributes();
		
		// A NIL name goes to RQLUtil's missing-element handling, labelled "Name", before the
		// factory is reached.
		if(nameAndAttributes.isNIL()) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Name"));
		}
		
		// The request parent is cast to ConsolidationAreaElement, so a parent of another type
		// fails with a ClassCastException before anything is created.
		PersistentConsolidationUnitSubTotal persistentConsolidationUnitSubTotal = GroupModuleFactory.createConsolidationUnitSubTotal(nameAndAttributes, (ConsolidationAreaElement) request.getParent(), true);
		// The name and attributes are applied through RQLUtil after creation as well as being
		// passed to the factory.
		RQLUtil.updateNameAndAttributes(persistentConsolidationUnitSubTotal, nameAndAttributes);
		
		return persistentConsolidationUnitSubTotal;
	}
	
	@Child
	public ConsolidationUnitSubTotalRQLCapable getChild (URIPathSegment name)throws OperationException{
		// Looks the segment up through the base class's readResource, passing this manager.
		return readResource(name, this);
	}
	
	@Override
	public void checkLicenseModule() {
		// Both modules must match. If either one is missing, an IllegalUserActionException is
		// thrown, and its German text gets the two modules' technical names in place of %1 and %2.
		if(!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS, LicenseModule.FI_CONSOLIDATION_2))){
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Summenzeilen im Arbeitsbereich 'Konzerne' verwenden zu können!").param("%1", LicenseModule.LN_BASIS.getTechnicalName()).param("%2", LicenseModule.FI_CONSOLIDATION_2.getTechnicalName()).build());
	    }
	}
	
	@Override
	public String getIdentificationName() {
		// Matches the ID constant.
		return "ConsolidationUnitSubTotalRQLManager";
	}
	
	private static int counter = 0;
	
	/**
	 * Hands the fixed string "ZX" to the base class.
	 */
	public ConsolidationUnitSubTotalRQLManager() {
		super("ZX");
	}
	
	/**
	 * Forwards to the matching base-class constructor, as does the next constructor.
	 */
	public ConsolidationUnitSubTotalRQLManager(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }
	public ConsolidationUnitSubTotalRQLManager(InstanceConstructorElement instanceConstructorelement) {
		super(instanceConstructorelement);
	}
	

}
