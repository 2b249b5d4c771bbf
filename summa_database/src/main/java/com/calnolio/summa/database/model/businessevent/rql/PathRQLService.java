/*
 * Batch form of folder resolution: the request is iterated, and each entry's area, time level and
 * path yield one journal folder, found or created by JournalFolderCreationFacade. Folders are
 * collected in request order and returned as a single iterator. Access on the area and time level
 * is checked for each entry, and an entry without a path contributes nothing.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.JournalFolderCreationFacade;
import com.calnolio.summa.database.model.businessevent.rql._message._PathRQLService;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.rql.RQLFinancialArea;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.base_util.StringUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotAccessibleException;

public enum PathRQLService implements Resource, LicenseModuleCheckerCapable {

    INSTANCE;

    private final URIPathSegment pathSegment = URIPathSegment.valueOf("TUP");

    public void checkLicenseModule() {
        LicenseModule fiBasis = LicenseModule.FI_BASIS;
        // Reads the module set straight from the LicenseController's current license; a missing
        // FI_BASIS gives the same message as the other path service.
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(fiBasis)) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Ordner im Arbeitsbereich 'Belege' verwenden" + " zu können!").param("%1", (Data) fiBasis.getTechnicalName())
                            .build());
        }
    }

    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    public Resource getParentResource() {
        return ModelRoot.current();
    }

    @Execute
    public void execute(_PathRQLService.ExecuteRequest executeRequest, _PathRQLService.ExecuteResponse response)
            throws ResourceException {
        List<JournalFolder> journalFolders = new ArrayList<>();
        // Each successful next() moves to the following entry, whose fields the getters below then
        // read.
        while (executeRequest.getPathServiceRequest().next()) {

            _PathRQLService.ExecuteRequest.PathServiceRequest iterator = executeRequest.getPathServiceRequest();
            RQLFinancialArea rqlFinancialArea = iterator.getAccountingOrConsolidationArea();
            TimeLevel timeLevel = (TimeLevel) iterator.getDataLevel();

            // A failure on a later entry throws, so nothing is returned, even though folders for
            // earlier entries may already have been created.
            checkAreaAndLevelAccess(rqlFinancialArea, timeLevel);

            String path = iterator.getPath().stringValue();
            // Skipped entries add nothing, so the response can be shorter than the request and its
            // positions need not match the request's.
            if (StringUtil.isEmpty(path)) {
                continue;
            }
            Journal journal = timeLevel.getJournal((FinancialArea) rqlFinancialArea);

            // String.split drops only trailing empty strings: "a/b/" gives [a, b], but "/a" gives
            // ["", a] and "a//b" gives [a, "", b], and these reach the facade unfiltered.
            String[] splittedPath = path.split("/");
            JournalFolder journalFolder = JournalFolderCreationFacade.getOrCreateFolder(List.of(splittedPath), journal);
            journalFolders.add(journalFolder);
        }

        // fillRowData runs once, after the iterator over all collected folders has been set.
        response.setPostingDirectoryFolderPathIterator(journalFolders.iterator());
        response.fillRowData();
    }

    private void checkAreaAndLevelAccess(RQLFinancialArea financialArea, TimeLevel timeLevel) throws ResourceNotAccessibleException {
        financialArea.checkAccess(Resource.AccessType.VALUE_READ);
        timeLevel.checkAccess(Resource.AccessType.VALUE_READ);
    }
}
