/*
 * A singleton REST resource under the model root that lists journal root folders as posting
 * directories and resolves one of them from a path segment. `read` streams the root folders
 * supplied by `PostingRQLUtil` and keeps those that have children and whose journal's time level
 * and financial area are readable. It writes each kept folder, wrapped in a
 * `PostingDirectoryRQLWrapper`, through the read message. `getChild` decodes a segment into a
 * folder, rejects folders that are not roots and checks read access by throwing.
 * `checkLicenseModule` always requires `LN_BASIS`, and requires `FI_BUDGETING` as well when
 * planning time levels exist.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.rql.JournalFolderRQLCapable;
import com.calnolio.summa.database.model.businessevent.rql._message._PostingDirectoriesRQLManager;

import java.util.EnumSet;
import java.util.function.Consumer;

import ln.base_data.i18n.UIText;
import ln.base_data.text.TextBlock;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.exceptions.ResourceNotAccessibleException;
import calnolio.plaf.jre.service.res.operation.OperationArgumentException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public enum PostingDirectoriesRQLManager implements Resource, LicenseModuleCheckerCapable,
        PostingStructurePermissionDependant {
    INSTANCE;

    /**
     * Built once per instance. Being an enum singleton, the resource has exactly one segment, and
     * `getPathSegment` returns it unchanged.
     */
    private final URIPathSegment pathSegment = URIPathSegment.valueOf("QQ");

    @Override
    public final Resource getParentResource() {
        return ModelRoot.current();
    }

    @Override
    public final URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @calnolio.api.rest.annotations.Read
    public void read(_PostingDirectoriesRQLManager.Read read) {
        // only non-empty root folders whose time level and financial area are readable
        IteratorUtil.buildStream(PostingRQLUtil.createJouralRootFolderIterator())
                .filter(journalFolder -> {
                    // Skipping childless folders keeps empty root folders out of the listing.
                    // `getChild` has no such test, so an empty root folder can still be addressed
                    // directly by its segment.
                    if (journalFolder.getChildren().isEmpty()) {
                        return false;
                    }
                    if (!journalFolder.getJournal().getTimeLevel().hasValueReadAccess()) {
                        return false;
                    }
                    if (!journalFolder.getJournal().getFinancialArea().hasValueReadAccess()) {
                        return false;
                    }
                    return true;
                })
                .forEach(createFolderWriter(read));
    }

    @Child
    public PostingDirectoryRQLWrapper getChild(URIPathSegment segment)
            throws OperationArgumentException, OperationException, ResourceNotAccessibleException {
        // The segment is decoded relative to this manager. The resulting ID is then resolved
        // through the journal-folder domain-ID manager. A resolved object that is not a
        // `JournalFolderRQLCapable` fails the cast with `ClassCastException`.
        int representationID = AbstractDynamicRQLResourceManager.decode(segment, this);
        JournalFolder folder = (JournalFolder) ((JournalFolderRQLCapable)
                AbstractDynamicRQLResourceManager.getRessource(
                        segment,
                        getParentResource(),
                        SummaRoot.current().getJournalFolderDomainIDManager(),
                        representationID))
                .getCastedInstance();

        // Only folders with a null parent count as posting directories. A nested folder's ID is
        // rejected with an `OperationArgumentException` that quotes the segment.
        if (folder.getParent() != null) {
            throw new OperationArgumentException(
                    TextBlock.safeValueOf("The identified journal-folder is not a root " +
                                              "(parent is not 'null'): " + segment.stringValue()));
        }

        Journal journal = folder.getJournal();
        // Unlike the filter in `read`, these calls throw instead of returning false. The financial
        // area is checked before the time level.
        journal.getFinancialArea().checkAccess(AccessType.VALUE_READ);
        journal.getTimeLevel().checkAccess(AccessType.VALUE_READ);

        return new PostingDirectoryRQLWrapper(folder);
    }

    @Override
    public void checkLicenseModule() {
        LicenseModule lnBasis = LicenseModule.LN_BASIS;
        // The base license is checked first and unconditionally, so its error is reported even
        // when planning time levels would also need `FI_BUDGETING`.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(lnBasis))) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Journale verwenden zu können!")
                            .param("%1", lnBasis.getTechnicalName())
                            .build());
        }

        // Without planning time levels the base license is enough, and the budgeting license is
        // never consulted.
        if(!hasPlanningTimeLevels()) {
            return;
        }

        LicenseModule fiBasis = LicenseModule.FI_BUDGETING;
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(fiBasis))) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Journale für Plan-Datenebenen verwenden zu können!")
                            .param("%1", fiBasis.getTechnicalName())
                            .build());
        }
    }

    /**
     * One read message serves every folder. Each call replaces the wrapper on it and then writes
     * one row, so the set must precede the write for every folder.
     */
    private Consumer<? super JournalFolder> createFolderWriter(_PostingDirectoriesRQLManager.Read read) {
        return journalFolder -> {
            read.setPostingDirectoryRQLWrapper(new PostingDirectoryRQLWrapper(journalFolder));
            read.write();
        };
    }

    private boolean hasPlanningTimeLevels() {
        return SummaRoot.current().getTimeLevelModel().arePlanningTimeLevelsPresent();
    }
}
