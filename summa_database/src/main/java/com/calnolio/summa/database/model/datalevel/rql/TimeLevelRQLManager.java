/*
 * A single-constant enum serves the read-only REST resource that lists time levels. It hangs under
 * the current root model as its parent, and its path segment is fixed. A read fills rows from the
 * time-level model's iterator. The license check always needs LN_BASIS and needs FI_BUDGETING only
 * while planning time levels exist.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.rql._message._TimeLevelRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public enum TimeLevelRQLManager implements Resource, LicenseModuleCheckerCapable {

    /**
     * The single constant makes this a singleton, so pathSegment is built once and shared by every
     * request.
     */
    INSTANCE;

    private final URIPathSegment pathSegment = URIPathSegment.valueOf("EH");

    @Override
    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override
    public Resource getParentResource() {
        // The parent is looked up on each call, so it follows whichever root is current.
        return SummaRoot.current();
    }

    @Read
    public void read(_TimeLevelRQLManager.Read read) throws ResourceException {
        // The iterator is set on the read message before fillRowData runs, and the rows are filled
        // from the model as it is at that moment.
        read.setDataLevelIterator(SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false));
        read.fillRowData();
    }

    @Override
    public void checkLicenseModule() {
        // The base license is checked first, so a missing LN_BASIS is reported even when planning
        // levels exist.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
            throw new IllegalUserActionException(UIText.textDE(
                            "Ihnen fehlt die Lizenz '%1', um " + "Datenebenen verwenden zu können!")
                    .param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName()).build());
        }
        // hasPlanningTimeLevels is evaluated first, so FI_BUDGETING is looked up only when the
        // model has planning time levels; without them, LN_BASIS alone is enough.
        if (hasPlanningTimeLevels() && !SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BUDGETING))) {
            throw new IllegalUserActionException(UIText.textDE(
                            "Ihnen fehlt die Lizenz '%1', um " + "Plan-Datenebenen verwenden zu können!")
                    .param("%1", (Data) LicenseModule.FI_BUDGETING.getTechnicalName()).build());
        }
    }

    @Override
    public boolean hasStructureReadAccess() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS);
    }

    public boolean hasStructureWriteAccess() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
    }

    private boolean hasPlanningTimeLevels() {
        // Asks the current model each time, so the license demand changes as soon as planning
        // levels are added or removed.
        return SummaRoot.current().getTimeLevelModel().arePlanningTimeLevelsPresent();
    }
}
