/*
 * Manages cost centers, modelled as business units, as REST resources. It checks the FI_BASIS
 * license, lists every unit of every accounting area, creates units beneath an accounting area or
 * a unit group, and resolves child path segments. Listing and creation both work with model
 * objects that are themselves BusinessUnitRQLCapable, so they are cast or returned without any
 * wrapper. Structure reading uses the same permission as the group manager, while writing needs
 * the permission for creating and modifying profit centers.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._CostCentersRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class CostCentersRQLManager extends AbstractDynamicRQLResourceManager<BusinessUnitRQLCapable> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    public static String ID = "CostCenterRQLManager";

    private static int counter = 0;

    public CostCentersRQLManager() {
        // Passes a fixed short key to the superclass, while the constructors at the end take a log
        // element or instance element instead.
        super("KP");
    }

    @Override
    public void checkLicenseModule() {
        LicenseModule requiredLicenseModule = LicenseModule.FI_BASIS;
        try {
            // Reads the module set straight from the LicenseController's license and throws a
            // German error naming FI_BASIS when that module is absent.
            if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(requiredLicenseModule)) {
                throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Kostenstellen zu verwenden!").param("%1", (Data) requiredLicenseModule.getTechnicalName()).build());
            }
        } catch (IllegalUserActionException e) {
            throw e;
        }
    }

    @Read
    public void read(final _CostCentersRQLManager.Read read) {
        SummaRoot root = SummaRoot.current();
        // Covers ordinary and consolidation accounting areas alike, and an area without units
        // contributes no rows.
        IteratorUtil.buildStream(root.getAccountingAreaFacade().getAccountingAreasAndConsolidationAccountingAreas()).forEach(aa -> {
            IteratorUtil.buildStream(aa.getBusinessUnitIterator()).forEach(bu -> {
                // Each unit is set on the same message and written at once, giving one row per
                // unit, so the message holds only the current unit between writes.
                read.setBusinessUnitRQLCapable((BusinessUnitRQLCapable)bu);
                read.write();
            });
        });
    }

    @Create
    public BusinessUnitRQLCapable create(final _CostCentersRQLManager.Create create) throws ResourceException {
        final NameAndAttributes nameAndAttributes = create.getNameAndAttributes();
        // The parent is cast to AccountingAreaElement before the type checks below, so both
        // accepted parent types have to implement that interface.
        final AccountingAreaElement parent = (AccountingAreaElement)create.getParent();

        PersistentBusinessUnit castInstance = null;
        if(parent instanceof AccountingArea) {
            AccountingArea accountingArea = (AccountingArea)parent;
            // An accounting area parent is both the owning area and the parent handed to the
            // factory.
            castInstance = AccountingAreaModuleFactory.createBusinessUnit((NameData) nameAndAttributes, true, accountingArea, parent);
        } else if (parent instanceof PersistentBusinessUnitGroup) {
            PersistentBusinessUnitGroup parentBGroup = (PersistentBusinessUnitGroup)parent;
            // Under a group, the unit joins the group's financial area while the group itself
            // becomes the parent; for example, a group in area A yields a new unit in A beneath
            // that group.
            AccountingArea accountingArea = parentBGroup.getFinancialArea();
            castInstance = AccountingAreaModuleFactory.createBusinessUnit((NameData) nameAndAttributes, true, accountingArea, parent);
        } else {
            // Any other parent type is rejected with its class name in the message, before
            // anything is created.
            throw new IllegalUserActionException(UIText.textDE("Der Typ '%1' ist f\u00fcr das Anlegen einer neuer Kostenstelle nicht zugelassen!").param("%1", (Data) Text.safeValueOf(parent.getClass().toString())).build());
        }
        // Applied after either branch, so the created unit carries the full name and attributes,
        // not only the NameData passed to the factory.
        RQLUtil.updateNameAndAttributes(castInstance, nameAndAttributes);
		return castInstance;
    }

	@Child
	public BusinessUnitRQLCapable getChild(final URIPathSegment id) throws OperationException {
		return readResource(id, this);
	}


    @Override
    public String getIdentificationName() {
        return "CostCenterRQLManager";
    }

	@Override
	public boolean hasStructureReadAccess() {
		com.calnolio.permission.SecurityManager sec = com.calnolio.permission.SecurityManager.current();
		return sec.hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION);
	}

	public boolean hasStructureWriteAccess() {
		com.calnolio.permission.SecurityManager sec = com.calnolio.permission.SecurityManager.current();
		// Write access uses CREATE_AND_MODIFY_PROFIT_CENTERS, a different permission from the
		// SHOW_CONSOLIDATION check used for reading.
		return sec.hasPermission(SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS);
	}

    public CostCentersRQLManager(final LogConstructorElement logElement) {
		super(logElement);
	}

	public CostCentersRQLManager(final InstanceConstructorElement instElement) {
        super(instElement);
	}
}
