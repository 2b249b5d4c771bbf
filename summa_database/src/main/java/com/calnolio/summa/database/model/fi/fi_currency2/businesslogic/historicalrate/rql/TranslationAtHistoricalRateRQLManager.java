/*
 * Serves historical-rate translation handlers as a REST collection. A read walks time levels,
 * their journals and each journal's historical-rate handlers, and writes every handler the user
 * may read. A create resolves the parent journal folder, checks write access on it, builds a
 * handler through Currency2Model and names it. Child lookup, license checking and permission-based
 * access checks complete the resource contract.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql;

import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.rql.JournalFolderProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql._message._TranslationAtHistoricalRateRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Dynamic RQL resource managing all Currency2ModelRoot children.
 */
public final class TranslationAtHistoricalRateRQLManager
        extends AbstractDynamicRQLResourceManager<TranslationAtHistoricalRateRQLCapable>
        implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {
    /**
     * Identification name of this manager.
     */
    public static String ID = "TranslationAtHistoricalRateRQLManager";

    private static int counter = 0;

    public TranslationAtHistoricalRateRQLManager() {
        super("FF");
    }

    /**
     * Reads all Booking Events
     */
    @Read
    public void read(final _TranslationAtHistoricalRateRQLManager.Read data) {
        // The iterator's time levels are nested over journals and then over handlers, and one data
        // message is reused, filled and written once per visible handler.
        SummaRoot.current().getTimeLevelModel()
                .getTimeLevelIterator(false)
                .forEachRemaining(timeLevel -> {
                    // Go through all journals
                    timeLevel.getJournalList().forEach(journal -> {
                        // Go through all historical rate journal handlers
                        journal.getJournalFolderHandler().getAllHistoricalRateJournalHandlers()
                                // check read access for each BE
                                .forEach(handler -> {
                                    // Returning from the lambda skips only this handler; the walk
                                    // goes on with the next one.
                                    if (!handler.hasStructureReadAccess()) {
                                        return;
                                    }
                                    // A handler needs both structure and value read access to be
                                    // listed; lacking either hides it entirely.
                                    if (!handler.hasValueReadAccess()) {
                                        return;
                                    }
                                    // Setting comes before writing so that each written row
                                    // carries the handler just checked.
                                    data.setTranslationAtHistoricalRateRQLCapable(handler);
                                    data.write();
                                });
                    });
                });
    }

    /**
     * CREATE method.
     *
     * @param data of new object
     * @throws ResourceException is thrown on all errors
     */
    @Create
    @SuppressWarnings({ "checkstyle:RedundantModifier" }) // for parameter 'final'
    public TranslationAtHistoricalRateRQLCapable create(final _TranslationAtHistoricalRateRQLManager.Create data)
            throws ResourceException {

        final RQLHierarchyElement parent = data.getParent();
        // A missing parent stops creation here with a user-facing message, before any cast or
        // lookup.
        ObjectUtil.requireNonNull(parent, (Data) UIText.DE("Bitte geben Sie ein Elternelement an!"));
        // The parent must be a JournalFolderProvider whose instance is a JournalFolder; any other
        // kind fails with a ClassCastException.
        final JournalFolder parentFolder = (JournalFolder) ((JournalFolderProvider) parent).getCastedInstance();
        final Journal journal = parentFolder.getJournal();

        // Both structure and value write access on the target folder are checked before the
        // handler is created.
        parentFolder.checkAccess(Resource.AccessType.STRUCTURE_WRITE);
        parentFolder.checkAccess(Resource.AccessType.VALUE_WRITE);

        // The master is optional; when the request gives none, null is passed on and the handler
        // has no master.
        final MasterCapable master = (MasterCapable) data.getMaster(null);

        // The handler is created first and then named, so the name from the request replaces
        // whatever name the factory gave it.
        final PersistentHistoricalRateJournalHandler be = createHistoricalRateHandler(journal, parentFolder, master);
        be.setName((NameData) data.getName());

        return be;
    }

    @Override
    public void checkLicenseModule() {
        final LicenseModule licenseModule = LicenseModule.FI_BASIS;
        // The check passes only if the FI_BASIS module is licensed; otherwise the thrown message
        // names that module by its technical name.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(licenseModule))) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', "
                    + "um mit historischen Kursen umzurechnen!").param("%1", (Data) licenseModule.getTechnicalName()).build());
        }
    }

    @Child
    @Override
    public TranslationAtHistoricalRateRQLCapable getChild(final URIPathSegment uriPathSegment)
            throws OperationException {
        // The segment is the encoded domain ID that
        // TranslationAtHistoricalRateRQLCapable.getPathSegment produces; the base class turns it
        // back into the matching handler.
        return super.readResource(uriPathSegment, this);
    }

    @Override
    public boolean hasStructureReadAccess() {
        // Listing the collection's structure requires the SHOW_JOURNAL booking permission.
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL);
    }

    @Override
    public boolean hasStructureWriteAccess() {
        // Changing the structure, as create does, requires the CREATE_MODIFY_DELETE_B_ES booking
        // permission.
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES);
    }

    /**
     * @return a historical rate handler
     */
    private PersistentHistoricalRateJournalHandler createHistoricalRateHandler(final Journal journal,
                                                                               final JournalFolder parentFolder,
                                                                               final MasterCapable master) {
        // The last argument is passed as null; the result is typed by the interface only.
        final HistoricalRateJournalHandler be =
                Currency2Model.getCurrent().createHistoricalRateBEHandler(journal, parentFolder, master, null);
        // Create and the RQL types work with the persistent class, so the factory's result must be
        // a PersistentHistoricalRateJournalHandler or this cast fails.
        return (PersistentHistoricalRateJournalHandler) be;
    }

    @Override
    public String getIdentificationName() {
        // Returns the same text as the ID field.
        return "TranslationAtHistoricalRateRQLManager";
    }

    /**
     * Constructs a TranslationAtHistoricalRateRQLManager that is constructed with the given attributes.
     */
    public TranslationAtHistoricalRateRQLManager(final LogConstructorElement logConstructorElement) {
        // Hands the log element straight to the base class; this class sets no state of its own.
        super(logConstructorElement);
    }

    /**
     * Constructs a TranslationAtHistoricalRateRQLManager that is constructed with the given attributes.
     */
    public TranslationAtHistoricalRateRQLManager(final InstanceConstructorElement instanceConstructorElement) {
        // Hands the instance element straight to the base class, as the log-based constructor
        // does.
        super(instanceConstructorElement);
    }
}
