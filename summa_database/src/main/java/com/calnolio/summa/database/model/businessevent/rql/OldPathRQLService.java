/*
 * Singleton REST service that turns one slash-separated folder path into a journal folder and
 * creates any folders that do not exist yet. The request names a financial area and a data level,
 * and the data level is cast to TimeLevel. Both must grant value read access before anything else
 * happens. Together they select the journal whose root folder the walk starts from, and the last
 * folder reached is returned in the response.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.rql._message._OldPathRQLService;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.rql.RQLFinancialArea;

import java.util.EnumSet;
import java.util.StringTokenizer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotAccessibleException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum OldPathRQLService implements Resource, LicenseModuleCheckerCapable {

    INSTANCE;

    /**
     * Segment under the model root at which this service is addressed.
     */
    private final URIPathSegment pathSegment = URIPathSegment.valueOf("ME");

    public void checkLicenseModule() {
        LicenseModule fiBasis = LicenseModule.FI_BASIS;
        // Fails with an IllegalUserActionException whose %1 parameter is the module's technical
        // name.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(fiBasis))) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Ordner im Arbeitsbereich 'Belege' "
                    + "verwenden zu können!").param("%1", (Data) fiBasis.getTechnicalName()).build());
        }
    }

    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    public Resource getParentResource() {
        return ModelRoot.current();
    }

    @Execute
    public void execute(_OldPathRQLService.ExecuteRequest executeRequest, _OldPathRQLService.ExecuteResponse response)
            throws ResourceException {
        RQLFinancialArea rqlFinancialArea = executeRequest.getPathServiceRequest().getAccountingOrConsolidationArea();

        // Throws ClassCastException if the request's data level is not a TimeLevel.
        TimeLevel timeLevel = (TimeLevel) executeRequest.getPathServiceRequest().getDataLevel();
        // Access is checked before the empty-path return, so a caller without access fails even
        // when the path is empty.
        checkAreaAndLevelAccess(rqlFinancialArea, timeLevel);

        String path = executeRequest.getPathServiceRequest().getPath().stringValue();
        // With an empty path the method returns without setting a folder or calling fillRowData.
        if (StringUtil.isEmpty(path)) {
            return;
        }

        Journal journal = timeLevel.getJournal((FinancialArea) rqlFinancialArea);

        response.setPostingDirectoryFolderPath(resolveFolder(path, journal));
        response.fillRowData();

    }

    private void checkAreaAndLevelAccess(RQLFinancialArea financialArea, TimeLevel timeLevel) throws ResourceNotAccessibleException {
        financialArea.checkAccess(Resource.AccessType.VALUE_READ);
        timeLevel.checkAccess(Resource.AccessType.VALUE_READ);
    }

    // Walks the slash-separated path from the journal's root folder, creating missing folders on the way
    private JournalFolder resolveFolder(String path, Journal journal) {
        // StringTokenizer skips empty tokens, so "/a//b/" yields only "a" and "b". Leading,
        // trailing or doubled slashes never create unnamed folders, and a path made only of
        // slashes resolves to the root folder.
        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        JournalFolder parentFolder = journal.getJournalFolderHandler().getRootFolder();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            final JournalFolder folder = findChildFolder(parentFolder, token);
            if (folder != null) {
                parentFolder = folder;
            }
            else {
                // The new folder becomes the parent for the next token, so the rest of the path is
                // created beneath it.
                parentFolder = createFolder(Name.safeValueOf(token), parentFolder);
            }
        }

        return parentFolder;
    }

    @NotNull
    private JournalFolder createFolder(Name childName, JournalFolder parentFolder) {
        // The folder is named before it is attached to its parent.
        JournalFolder childFolder = new JournalFolder();
        childFolder.setName((NameData) childName);
        parentFolder.addChild(childFolder);
        return childFolder;
    }

    @Nullable
    private JournalFolder findChildFolder(JournalFolder parentFolder, String childName) {
        // The first matching folder wins. Children that are not JournalFolders are ignored even
        // when their name matches, and names are compared with Util.equals against the raw token.
        for (JournalElement childElement : parentFolder.getChildren()) {
            if (!(childElement instanceof JournalFolder)) {
                continue;
            }

            if (!Util.equals(childElement.getNameAsString(), childName)) {
                continue;
            }

            return (JournalFolder) childElement;
        }
        // Null tells resolveFolder to create the folder.
        return null;
    }
}
