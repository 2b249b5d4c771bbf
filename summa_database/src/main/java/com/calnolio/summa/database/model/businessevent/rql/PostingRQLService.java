/*
 * A singleton REST service that creates posting business events in journal folders. `execute`
 * walks the request rows and, for each row, resolves the name, adjustment level, blocks, optional
 * master and description, parent folder and transaction currency. It then calls
 * `createBusinessEvent`, collects the results and finally hands them to the response.
 * `createBusinessEvent` checks write access and builds a `DefaultBusinessEvent` together with its
 * generator. It applies the master, description and blocks, adds the event to the folder and
 * stores it. `checkLicenseModule` requires `FI_BASIS`.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.rql._message._PostingRQLService;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PostingRQLService implements
        Resource,
        LicenseModuleCheckerCapable {
    INSTANCE;

    private final URIPathSegment pathSegment = URIPathSegment.valueOf("HUP");

    @Override
    public void checkLicenseModule() {
        LicenseModule lnBasis = LicenseModule.FI_BASIS;
        // The license modules are read directly from `LicenseController` rather than through
        // `SarahServerUtil`.
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(lnBasis)) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Buchungen zu bearbeiten!")
                            .param("%1", lnBasis.getTechnicalName())
                            .build());
        }
    }

    @Override
    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override
    public Resource getParentResource() {
        return ModelRoot.current();
    }

    @Execute
    public void execute(
            _PostingRQLService.ExecuteRequest request,
            _PostingRQLService.ExecuteResponse response
    ) throws ResourceException {
        // Events are collected across all rows, and the response is filled only after the loop. If
        // a later row throws, nothing is written to the response, although events from earlier
        // rows were already stored.
        List<DefaultBusinessEvent> businessEvents = new ArrayList<>();

        // `next()` advances to the following row; the getters below read the current row.
        while (request.next()) {
            Name name = request.getName();
            ValuationLevelDelta adjustmentLevel = (ValuationLevelDelta) request.getAdjustmentLevel().getCastedInstance();
            _PostingRQLService.ExecuteRequest.Blocks blocksOrNull = request.getBlocksOrNull();

            // Passing null as the default makes an absent master or description arrive as null,
            // and `createBusinessEvent` skips it.
            RQLMaster master = request.getMaster(null);
            Binary description = request.getDescription(null);

            RQLHierarchyElement parent = request.getParent();
            // A missing parent fails with a user-facing message. The parent must also be a
            // `JournalFolderProvider`: a `PostingDirectoryRQLWrapper` qualifies, while other types
            // throw `ClassCastException`.
            ObjectUtil.requireNonNull(parent, UIText.DE("Bitte geben Sie ein Elternelement an!"));
            JournalFolder parentJournalFolder = ((JournalFolderProvider) parent).getCastedInstance();
            Journal journal = parentJournalFolder.getJournal();
            // The fallback currency is an argument, so Java evaluates the profit-center chain even
            // when the request names its own currency.
            TransactionCurrency defaultTransactionCurrency = (TransactionCurrency) request.getTransactionCurrency(journal.getFinancialArea()
                    .getDefaultProfitCenter()
                    .getCurrencySupport()
                    .getDefaultTransactionCurrency())
                    .getCastedInstance();
            // A new blocks helper is built for each row from that row's blocks.
            businessEvents.add(createBusinessEvent(name, journal, parentJournalFolder, adjustmentLevel, defaultTransactionCurrency,
                    new PostingRQLUtil.BlocksRequestContainerHelper(blocksOrNull), master, description));
        }

        response.setPostingsIterator(businessEvents.iterator());
        response.fillRowData();
    }

    DefaultBusinessEvent createBusinessEvent(@NotNull Name name,
                                             @NotNull Journal journal,
                                             @NotNull JournalFolder journalFolder,
                                             @NotNull ValuationLevelDelta adjustmentLevel,
                                             @NotNull TransactionCurrency defaultTransactionCurrency,
                                             @NotNull PostingRQLUtil.BlocksRequestContainerHelper blocksContainerHelper,
                                             @Nullable RQLMaster master,
                                             @Nullable Binary description) throws ResourceException {
        // All three checks throw before anything is created. The order is adjustment level, then
        // financial area, then time level.
        adjustmentLevel.checkAccess(AccessType.VALUE_WRITE);

        FinancialArea financialArea = journal.getFinancialArea();
        financialArea.checkAccess(AccessType.VALUE_WRITE);

        TimeLevel timeLevel = journal.getTimeLevel();
        timeLevel.checkAccess(AccessType.VALUE_WRITE);


        // The event returned to the caller; the generator built next holds it and fills it.
        DefaultBusinessEvent postingBuilder = new DefaultBusinessEvent(
                timeLevel,
                financialArea
        );

        DefaultBusinessEventGenerator postingGenerator = new DefaultBusinessEventGenerator(adjustmentLevel, name, financialArea,
                timeLevel, DefaultBEType.SLAVE, defaultTransactionCurrency, postingBuilder);

        // The master is applied before the description and the blocks are added.
        applyMaster(postingGenerator, master);

        if (description != null) {
            postingBuilder.setDescriptionMediaDocument(RQLUtil.toMediaDocument(description));
        }

        // Each block is created with the name from the helper's current entry, or null if none is
        // given.
        while (blocksContainerHelper.next()) {
            PostingRQLUtil.createNewPostingBlock(blocksContainerHelper.getName(null), blocksContainerHelper, financialArea, postingGenerator);
        }

        // The event is added to the folder first and then stored through its generator.
        journalFolder.addChild(postingBuilder);
        postingBuilder.store(postingGenerator);

        return postingBuilder;
    }

    private void applyMaster(DefaultBusinessEventGenerator postingGenerator, RQLMaster master) {
        if (master != null) {
            // The master is looked up by its object ID through the current `IdentifiableManager`.
            long objectID = master.getObjectID();
            Identifiable potentialMaster = IdentifiableManager
                    .current()
                    .getIdentifiableThrowRuntimeException(objectID);
            // A null master never gets here. A resolved element that is not `MasterCapable` is
            // rejected with its name, its class's simple name and the expected type.
            if (!(potentialMaster instanceof MasterCapable)) {
                throw new IllegalUserActionException(
                        UIText.textDE("Das Element '%1' ist vom Typ '%2', erwarteter Typ ist jedoch '%3'!")
                                .param("%1", potentialMaster.getName_2())
                                .param("%2", Text.safeValueOf(potentialMaster.getClass().getSimpleName()))
                                .param("%3", Text.safeValueOf(MasterCapable.class.getSimpleName()))
                                .build());
            }

            postingGenerator.setMasterCapable((MasterCapable) potentialMaster);
        }
    }
}
