/*
 * Acts as the REST collection for consolidation dimensions under the segment "S": create builds a
 * new persistent dimension below a parent, and getChild resolves a path segment back to a
 * dimension through the base class method readResource. The license check requires both the
 * LN_BASIS and FI_CONSOLIDATION_2 modules and reports a failed match as a user-facing error. The
 * log and instance constructors only hand their constructor element to the superclass.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message._ConsolidationDimensionRQLManager;

import java.util.EnumSet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * REST-resource manager.
 *
 * @see AbstractDynamicRQLResourceManager
 */
public class ConsolidationDimensionRQLManager
extends AbstractDynamicRQLResourceManager<ConsolidationDimension>
implements LicenseModuleCheckerCapable, ConsolidationAreaStructurePermissionDependant, DefaultObjectGraphMember {
	public static String ID = "ConsolidationDimensionRQLManager";
	private static int sequence = 0;

	public ConsolidationDimensionRQLManager() {
		super("S");
	}
	/**
	 * Creates a consolidation dimension below the given parent
	 * with the given name and attributes.
	 *
	 * @param request the create request carrying parent, name and attributes.
	 * @return the created consolidation dimension.
	 */
	@Create
	public ConsolidationDimension create(_ConsolidationDimensionRQLManager.Create request) throws ResourceException {
		// The request's parent is cast to ConsolidationAreaElement, so any other parent type fails
		// here with a ClassCastException before anything is created.
		ConsolidationAreaElement parent = ( ConsolidationAreaElement ) request.getParent();
		NameAndAttributes nameAndAttributes = request.getNameAndAttributes();
		PersistentConsolidationDimension consolidationDimension = GroupModuleFactory
				.createConsolidationDimension(nameAndAttributes, parent, true);
		// Name and attributes are applied once more after the factory call, through the same
		// RQLUtil method the update path in ConsolidationDimensionRQLCapable uses.
		RQLUtil.updateNameAndAttributes(consolidationDimension, nameAndAttributes);
		return consolidationDimension;
	}

	/**
	 * Resolves the consolidation dimension addressed by the given path segment.
	 *
	 * @return the consolidation dimension for the segment.
	 */
	@Child
	public ConsolidationDimension getChild(URIPathSegment segment) throws OperationException {
		// The cast assumes readResource returns a ConsolidationDimension for this manager; an
		// OperationException from the lookup goes to the caller.
		return (ConsolidationDimension) readResource(segment, this);
	}

	@Override
	public void checkLicenseModule() {
		try {
			// Both modules are in one set, so a failed match on either is enough to throw.
			if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
				// The message's %1 and %2 placeholders are filled with the technical names of the
				// two modules.
				throw new IllegalUserActionException(
						UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Konsolidierungsdimensionen verwenden zu können!")
						.param("%1", LicenseModule.LN_BASIS.getTechnicalName())
						.param("%2", LicenseModule.FI_CONSOLIDATION_2.getTechnicalName()).build());
			}
		} catch (IllegalUserActionException iuaex) {
			// Rethrowing through passThrough leaves the caught exception object unchanged.
			throw passThrough(iuaex);
		}
	}

	@Override
	public String getIdentificationName() {
		return "ConsolidationDimensionRQLManager";
	}

	/**
	 * Forwards the log constructor element to the superclass; unlike the no-argument constructor
	 * it passes no segment here.
	 */
	public ConsolidationDimensionRQLManager(LogConstructorElement logConstructor) {
		super(logConstructor);
	}
	public ConsolidationDimensionRQLManager(InstanceConstructorElement instanceConstructor) {
		super(instanceConstructor);
	}

	private static IllegalUserActionException passThrough(IllegalUserActionException exception) { return exception; }
}
