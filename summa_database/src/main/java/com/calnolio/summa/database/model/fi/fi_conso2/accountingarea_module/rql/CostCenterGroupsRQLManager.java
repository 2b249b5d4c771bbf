/*
 * Manages cost-center groups as REST resources by checking the FI_BASIS license, creating groups
 * beneath an accounting area or an existing group, and resolving child path segments back to group
 * resources. Creation first validates the message's name and parent, then chooses the factory call
 * by the parent's runtime type, so the new group's accounting area comes from the parent. Read and
 * write access to the structure depend on two separate permissions from the current
 * SecurityManager.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._CostCenterGroupsRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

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
import calnolio.api.rest.exceptions.CreateException;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class CostCenterGroupsRQLManager
		extends AbstractDynamicRQLResourceManager<BusinessUnitGroupRQLCapable>
		implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {
	
	public static String ID = "CostCenterGroupRQLManager";

	private static int counter = 0;

	public CostCenterGroupsRQLManager() {
		// Passes a fixed short key to the superclass, while the log-element and instance-element
		// constructors at the end delegate to the superclass instead.
		super("TP");
	}

	@Override
	public void checkLicenseModule() {
		LicenseModule requiredLicenseModule = LicenseModule.FI_BASIS;
		try {
			// The check goes through SarahServerUtil.allLicensesMatch with a one-element set, so
			// FI_BASIS is the only module required.
			if (!SarahServerUtil.allLicensesMatch(EnumSet.of(requiredLicenseModule))) {
				throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Kostenstellengruppen zu verwenden!")
						.param("%1", (Data) requiredLicenseModule.getTechnicalName())
						.build());
			}
		} catch (final IllegalUserActionException e) {
			throw e;
		}
	}

	@Create
	public BusinessUnitGroupRQLCapable create(final _CostCenterGroupsRQLManager.Create msg)
			throws ResourceException {
		final NameAndAttributes nameAndAttributes = msg.getNameAndAttributes();
		final RQLHierarchyElement parent = msg.getParent();

		// A null name and a NIL name both count as missing, and RQLUtil is asked to raise the
		// create error naming the missing element.
		if (nameAndAttributes == null || nameAndAttributes.isNIL()) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Name"));
		}

		// A null parent is reported the same way, naming the parent element.
		if (parent == null) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Elternelement"));
		}

		PersistentBusinessUnitGroup pbug = null;
		// An accounting area parent serves both as the area and as the parent handed to the
		// factory.
		if (parent instanceof AccountingArea) {
			AccountingArea aa = (AccountingArea) parent;
			pbug = AccountingAreaModuleFactory.createBusinessUnitGroup(
					(NameData) nameAndAttributes, true, aa, aa);
		} else if (parent instanceof PersistentBusinessUnitGroup) {
			// Under a group, the new group goes into that group's financial area, with the group
			// passed as the parent; name and attributes are then applied to the created
			// group.
			PersistentBusinessUnitGroup bg = (PersistentBusinessUnitGroup) parent;
			AccountingArea area = bg.getFinancialArea();
			pbug = AccountingAreaModuleFactory.createBusinessUnitGroup(
					(NameData) nameAndAttributes, true, area, bg);
			RQLUtil.updateNameAndAttributes(pbug, nameAndAttributes);
		} else {
			// Any other parent type is rejected with a CreateException whose message carries the
			// requested name, before any group is created.
			throw new CreateException(UIText.textDE(
					"Das Element '%1' kann nur in Kostenstellengruppen angelegt werden!")
					.param("%1", (Data) nameAndAttributes).build());
		}
		// The persistent group is returned directly as the resource, because its type is a subtype
		// of BusinessUnitGroupRQLCapable.
		return pbug;
	}

	@Child
	public BusinessUnitGroupRQLCapable getChild(final URIPathSegment id)
			throws OperationException {
		return readResource(id, this);
	}

	@Override
	public String getIdentificationName() {
		return "CostCenterGroupRQLManager";
	}

	@Override
	public boolean hasStructureReadAccess() {
		com.calnolio.permission.SecurityManager sec = com.calnolio.permission.SecurityManager.current();
		// Structure read access requires SHOW_CONSOLIDATION, the same permission the cost center
		// manager checks for reading.
		return sec.hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION);
	}

	public boolean hasStructureWriteAccess() {
		com.calnolio.permission.SecurityManager sec = com.calnolio.permission.SecurityManager.current();
		// Write access requires MODIFY_GROUPS_AND_BENS, a different permission from the read
		// check, so a user may see the group structure without being allowed to change it.
		return sec.hasPermission(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS);
	}

	public CostCenterGroupsRQLManager(final LogConstructorElement logElement) {
		super(logElement);
	}

	public CostCenterGroupsRQLManager(final InstanceConstructorElement instElement) {
		super(instElement);
	}
}
