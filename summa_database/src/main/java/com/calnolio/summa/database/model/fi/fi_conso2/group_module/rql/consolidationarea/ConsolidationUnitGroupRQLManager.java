/*
 * Serves consolidation unit groups as a REST resource collection. create builds a new persistent
 * group under the parent given in the request. getChild resolves a path segment back to a group
 * through the inherited readResource. checkLicenseModule rejects use unless both license modules
 * are present. A created group first gets its names through the factory, and the full name and
 * attribute set is then written onto it through RQLUtil. The constructors that take a log or
 * instance construction element hand it straight to the superclass.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message._ConsolidationUnitGroupRQLManager;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class ConsolidationUnitGroupRQLManager
		extends AbstractDynamicRQLResourceManager<ConsolidationUnitGroup>
		implements LicenseModuleCheckerCapable, ConsolidationAreaStructurePermissionDependant, DefaultObjectGraphMember {


	/**
	 * Holds the simple class name, the same text that getIdentificationName returns as a literal;
	 * renaming the class changes this value but not that one.
	 */
	public static String ID = ConsolidationUnitGroupRQLManager.class.getSimpleName();



	public ConsolidationUnitGroupRQLManager() {
		// The no-argument constructor hands the key "HO" to the superclass, where
		// ConsolidationUnitRQLManager passes "ZP" instead.
		super("HO");
	}


	@Create
	public ConsolidationUnitGroup create(_ConsolidationUnitGroupRQLManager.Create context)
			throws ResourceException {

		// The parent from the request context is cast without a check, so a parent that is not a
		// ConsolidationAreaElement fails here with a ClassCastException before anything is
		// created.
		ConsolidationAreaElement parent = (ConsolidationAreaElement) context.getParent();
		NameAndAttributes nameAndAttributes = context.getNameAndAttributes();

		// A NIL name set means the request carried no Name, and this is reported through RQLUtil
		// as a missing Name element before the factory is reached.
		if (nameAndAttributes.isNIL()) {
			RQLUtil.throwMissingElementCreateException((NameData) UIName.DE("Name"));
		}

		// The factory receives the whole name and attribute set plus the flag true, and the same
		// set is applied again by updateNameAndAttributes so that the stored names follow the
		// request.
		PersistentConsolidationUnitGroup instance = GroupModuleFactory.createConsolidationUnitGroup(
				nameAndAttributes, parent, true);

		RQLUtil.updateNameAndAttributes(instance, nameAndAttributes);

		return instance;
	}

	@Child
	public ConsolidationUnitGroup getChild(URIPathSegment value) throws OperationException {
		return readResource(value, this);
	}


	/**
	 * Both LN_BASIS and FI_CONSOLIDATION_2 must match. When either is missing, for example with
	 * only LN_BASIS licensed, the user gets a German message that fills %1 and %2 with the
	 * technical names of both modules.
	 */
	@Override
	@SuppressWarnings("EnumSetMissingSecurityCheck")
	public void checkLicenseModule() {

		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {

			throw new IllegalUserActionException(
					UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Konsolidierungseinheitengruppen verwenden zu k\u00f6nnen!")
							.param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName())
							.param("%2", (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
							.build());
		}
	}

	@Override
	public String getIdentificationName() {
		return "ConsolidationUnitGroupRQLManager";
	}

	public ConsolidationUnitGroupRQLManager(LogConstructorElement logConstructorElement) {
		super(logConstructorElement);
	}

	public ConsolidationUnitGroupRQLManager(InstanceConstructorElement instanceConstructorElement) {
		super(instanceConstructorElement);
	}
}
