/*
 * Exposes a journal folder as a REST resource in the RQL posting-directory tree. Domain IDs are
 * kept by the journal folder domain ID manager of the current SummaRoot, and the path segment is
 * the encoded domain ID, which PostingDirectoryFoldersRQLManager.getChild decodes to find the
 * folder again. Structure access needs the matching booking permission, and the folder's journal
 * must allow value access on both its financial area and its time level. read fills a
 * _JournalFolderRQLCapable.Read response with the folder's attributes and then writes the child
 * rows.
 */
package com.calnolio.summa.database.model.businessevent.report.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.rql._message._JournalFolderRQLCapable;
import com.calnolio.summa.database.model.businessevent.rql.JournalFolderProvider;
import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoryRQLWrapper;
import com.calnolio.summa.database.model.businessevent.rql.PostingRQLUtil;
import com.calnolio.summa.database.model.businessevent.rql.RQLPostingDirectoryNode;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.AnyName;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public interface JournalFolderRQLCapable extends Resource, DomainIdentifiable, JournalFolderProvider, RQLPostingDirectoryNode {

    @Override
    default int createDomainID() {
        // Each default treats getCastedInstance() as the folder and looks up the manager through
        // SummaRoot.current() on every call instead of keeping a reference.
        return SummaRoot.current().getJournalFolderDomainIDManager().createDomainID(getCastedInstance());
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getJournalFolderDomainIDManager().removeDomainID(getCastedInstance());
    }

    @Override
    default void registerDomainID() {
        // Registers the domain ID the folder already holds, while createDomainID has the manager
        // issue one.
        SummaRoot.current().getJournalFolderDomainIDManager().registerDomainID(getCastedInstance(), getDomainID());
    }

    @Override
    default Resource getParentResource() {
        // Every folder names the folders manager as its parent, so its URI sits directly under
        // that manager's segment whatever its depth in the folder hierarchy.
        return SummaRoot.current().getPostingDirectoryFoldersRestManager();
    }

    @Override
    default URIPathSegment getPathSegment() {
        // Encoding must stay the inverse of the decode in
        // PostingDirectoryFoldersRQLManager.getChild, or paths built here no longer resolve to the
        // folder.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(((JournalFolder) getCastedInstance()).getDomainID()));
    }

    /**
     * implement for read access on the hierarchy {@inheritDoc}
     */
    @Override
    default boolean hasStructureReadAccess() {
        // The permission is checked first, so the journal is not loaded for users who lack it.
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)) {
            return false;
        }
        Journal journal = ((JournalFolder) getCastedInstance()).getJournal();
        // if a journal does not have value read access for a (mandatory) portal dimension
        // we hide this journal and all it's subfolders
        if (!journal.getFinancialArea().hasValueReadAccess()) {
            return false;
        }
        // Financial area and time level must both grant value read access; either one failing
        // hides the folder.
        if (!journal.getTimeLevel().hasValueReadAccess()) {
            return false;
        }
        return true;
    }

    /**
     * implement for write access on the hierarchy {@inheritDoc}
     */
    @Override
    default boolean hasStructureWriteAccess() {
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES)) {
            return false;
        }
        // if a journal does not have value write access for a (mandatory) portal dimension
        // (i.e. time or financial area), we hide this journal and all it's subfolders
        Journal journal = ((JournalFolder) getCastedInstance()).getJournal();
        // Same order as the read check, using write permission and value write access on both
        // dimensions.
        if (!journal.getFinancialArea().hasValueWriteAccess()) {
            return false;
        }
        if (!journal.getTimeLevel().hasValueWriteAccess()) {
            return false;
        }
        return true;
    }

    /**
     * fills the read response with the data and the children of the folder
     *
     * @noinspection UnusedDeclaration
     */
    @Read
    default void read(_JournalFolderRQLCapable.Read res) throws ResourceException {
        final JournalFolder folder = getCastedInstance();
        // Name and AnyName are both derived from the same name data, so they always describe one
        // name.
        res.setName((Name) Name.TYPE.convert(folder.getNameData()));
        res.setAnyName(AnyName.valueOf(folder.getNameData()));
        res.setParent(folder.getParent());
        res.setLevel(RQLUtil.calculateLevel(folder, false));
        res.setIcon(folder.getSymbol());
        res.setDescription(RQLUtil.getBinary(folder.getMediaDocument()));
        // The posting directory is the journal root folder resolved from this folder, wrapped so
        // the response can write its URI path.
        res.setPostingDirectory(new PostingDirectoryRQLWrapper(PostingRQLUtil.resolveJournalRootFolder(folder)));
        res.setRowFormat(RQLUtil.getRowFormat(folder.getRowFormatID()));

        // Only children that are RQLPostingDirectoryNode instances are listed; any other child is
        // filtered out.
        res.setChildrenIterator(new IteratorUtil.ClassFilterIterator(folder.getChildren().iterator(),
                RQLPostingDirectoryNode.class));
        // Must come last: fillRowData throws ContractViolationException unless the children
        // iterator was set above, and it writes the child table rows.
        res.fillRowData();
    }
}
