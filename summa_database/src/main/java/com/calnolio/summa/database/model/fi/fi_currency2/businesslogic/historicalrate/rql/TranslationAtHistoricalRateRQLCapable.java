package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql;

import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoryRQLWrapper;
import com.calnolio.summa.database.model.businessevent.rql.PostingRQLUtil;
import com.calnolio.summa.database.model.businessevent.rql.RQLPostingDirectoryNode;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql._message._TranslationAtHistoricalRateRQLCapable;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.Util;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Public capabilities of a bookable object for historical rate.
 */
public interface TranslationAtHistoricalRateRQLCapable
        extends Castable<PersistentHistoricalRateJournalHandler>, DomainIdentifiable, SlaveCapable, Resource,
        RQLPostingDirectoryNode, PanelDataCapable, PanelDataProvider {

    /** The model name; both the identifiable and the directory element side give one. */
    @Override
    default Name getName() {
        return SlaveCapable.super.getName();
    }

    // ::::  DomainIdentifiable implementation ::::

    @Override
    default int createDomainID() {
        // Domain IDs are kept by the manager, keyed on the casted persistent handler.
        return SummaRoot.current().getTranslationAtHistoricalRateManager()
                .createDomainID(getCastedInstance());
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getTranslationAtHistoricalRateManager()
                .removeDomainID(getCastedInstance());
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getTranslationAtHistoricalRateManager()
                .registerDomainID(getCastedInstance());
    }

    // ::::  Resource implementation ::::

    @Override
    default Resource getParentResource() {
        // The manager is the parent resource, so a child is addressed below it by the segment from
        // getPathSegment.
        return SummaRoot.current().getTranslationAtHistoricalRateManager();
    }

    @Override
    default URIPathSegment getPathSegment() {
        // The path segment is the encoded domain ID. The manager's getChild resolves it back
        // through readResource.
        final String idString = AbstractDynamicRQLResourceManager.encode(getDomainID());
        return URIPathSegment.valueOf(idString);
    }

    /**
     * GET method.
     *
     * @param data template to fill with the object's data
     * @throws ResourceException is thrown on all errors
     */
    @Read
    @SuppressWarnings({ "checkstyle:RedundantModifier" }) // for parameter 'final'
    default void read(final _TranslationAtHistoricalRateRQLCapable.Read data) throws ResourceException {
        // All fields are read from the casted handler. The instance must be a
        // PersistentHistoricalRateJournalHandler.
        final PersistentHistoricalRateJournalHandler castedSelf = getCastedInstance();

        data.setName(castedSelf.getNameData().getGlobalName());
        data.setAnyName(AnyName.valueOf((NameData) RQLUtil.getName(castedSelf)));
        data.setParent(castedSelf.getParent());
        data.setLevel(RQLUtil.calculateLevel(castedSelf, false));
        data.setIcon(castedSelf.getSymbol());
        data.setRowFormat(RQLUtil.getRowFormat(castedSelf.createIdentifiableView().getRowFormatID()));
        data.setDescription(RQLUtil.getBinary(castedSelf.getMediaDocument()));
        data.setPostingDirectory(new PostingDirectoryRQLWrapper(PostingRQLUtil.resolveJournalRootFolder(castedSelf)));
        data.setMaster(castedSelf.getMaster());

        // The issues iterator
        data.setIssuesIterator(IssuesIteratorBuilder.createIssuesIterator(castedSelf, data.getIssues()));
        // This runs last, after every field and the lazy issues iterator are set on the template.
        data.fillRowData();
    }

    /**
     * PUT method.
     *
     * @param data of changed object
     * @throws ResourceException is thrown on all errors
     */
    @Update
    @SuppressWarnings({ "checkstyle:RedundantModifier" }) // for parameter 'final'
    default void update(final _TranslationAtHistoricalRateRQLCapable.Update data) throws ResourceException {
        // Cast our current instance
        final PersistentHistoricalRateJournalHandler castedSelf = getCastedInstance();
        // Get self's parent folder
        final JournalFolder oldParent = castedSelf.getParent();
        // Get the parent folder
        final JournalFolder newParent = (JournalFolder) data.getParent(oldParent);
        // A null parent is rejected before anything moves. The handler is removed from the old
        // folder before it is added to the new one, and only when the folders differ.
        try {
            // Throw if no parent folder has been set
            ObjectUtil.requireNonNull(newParent, (Data) UIText.DE("Bitte geben Sie ein Elternelement an!"));
            // If parent folders are not equal, ...
            if (!Util.equals(oldParent, newParent)) {
                // remove self => it will be removed from old parent
                oldParent.removeChild(castedSelf);
                // and add self to new parent
                newParent.addChild(castedSelf);
            }
        } catch (ResourceException e) {
            throw e;
        }

        // Get the new name, defaulting to the current one
        final Name nameCurName =
                data.getName(Name.valueOf(castedSelf.getNameAsString()));
        // Update name
        RQLParameterUpdateHelper.updateName(nameCurName, () -> castedSelf.forceName((NameData) nameCurName));
        // Get the new description, if any
        final Binary newDescr = data.getDescription(null);
        // An absent description is read as null and leaves the existing media document untouched.
        try {
            // If a description has been set, ...
            if (newDescr != null) {
                // ... store it as a media document
                castedSelf.setDescriptionMediaDocument(RQLUtil.toMediaDocument(newDescr));
            }
        } catch (ResourceException e) {
            throw e;
        }

        // Issues are updated only when the request carries them. Otherwise the existing BEs are
        // kept as they are.
        final _TranslationAtHistoricalRateRQLCapable.Update.Issues issues = data.getIssuesOrNull();
        if (issues != null) {
            new IssuesUpdateHelper(castedSelf, issues).update();
        }
    }

    /**
     * DELETE method.
     */
    @Delete
    default void deleteResource() {
        // we also need to de-register from the master object
        final MasterCapable master = getCastedInstance().getMaster();
        // A handler without a master was never registered, so there is nothing to deregister.
        // Deregistration happens before delete so the master no longer points at a removed slave.
        if (master != null) {
            SummaRoot.current().getMasterSlaveFacade().deregister(master, this);
        }

        // delete self
        delete();
    }
}
