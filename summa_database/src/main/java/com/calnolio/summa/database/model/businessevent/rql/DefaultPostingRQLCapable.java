/*
 * Exposes a default business event as an RQL resource; every default method works on the event
 * returned by getCastedInstance rather than on this wrapper. The default postings manager of the
 * current SummaRoot creates, registers and removes the event's domain IDs and is also its parent
 * resource, so the resource's URI is the manager's plus the encoded domain ID. Read and write
 * access each need a global booking permission plus value access on the journal's financial area,
 * the journal's time level and the event's valuation level delta. Read copies the event into the
 * request, update applies request values through a fresh generator, and delete detaches the event
 * from its master before cancelling it.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.rql._message._DefaultPostingRQLCapable;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_util.Castable;
import ln.base_util.Util;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.DeleteException;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

import org.jetbrains.annotations.NotNull;

public interface DefaultPostingRQLCapable extends RQLPostingDirectoryNode, Castable<DefaultBusinessEvent>,
        SlaveCapable, DomainIdentifiable {

    /** The model name; both the identifiable and the directory element side give one. */
    @Override
    default Name getName() {
        // Java requires an explicit override here because two super-interfaces each supply a
        // default getName; the SlaveCapable one is chosen.
        return SlaveCapable.super.getName();
    }

    default int createDomainID() {
        // This method and the next two pass the event itself, not this wrapper, to the postings
        // manager.
        return SummaRoot.current().getDefaultPostingsManager().createDomainID(getCastedInstance());
    }

    default void removeDomainID() {
        SummaRoot.current().getDefaultPostingsManager().removeDomainID(getCastedInstance());
    }

    default void registerDomainID() {
        SummaRoot.current().getDefaultPostingsManager().registerDomainID(getCastedInstance());
    }

    @NotNull
    default Symbol getSymbol() {
        return getCastedInstance().getSymbol();
    }

    default void setMaster(MasterCapable master) {
        getCastedInstance().setMaster(master);
    }

    default URIPathSegment getPathSegment() {
        // The segment is the event's domain ID run through
        // AbstractDynamicRQLResourceManager.encode, so addressing this resource depends on the ID
        // handed out by the manager.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    default Resource getParentResource() {
        return SummaRoot.current().getDefaultPostingsManager();
    }

    @Override
    default boolean hasStructureReadAccess() {
        // Checks stop at the first failure: the SHOW_JOURNAL permission first, then value read
        // access on the area, the time level and the valuation level delta. Journal, area, time
        // level and delta are dereferenced without null checks, so each must be present.
        if (!com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)) {
            return false;
        }
        DefaultBusinessEvent defaultBusinessEvent = getCastedInstance();
        Journal journal = defaultBusinessEvent.getJournal();
        FinancialArea financialArea = journal.getFinancialArea();
        if (!financialArea.hasValueReadAccess()) {
            return false;
        }
        TimeLevel timeLevel = journal.getTimeLevel();
        if (!timeLevel.hasValueReadAccess()) {
            return false;
        }
        ValuationLevelDelta valuationLevelDelta = defaultBusinessEvent.getValuationLevelDelta();
        return valuationLevelDelta.hasValueReadAccess();
    }

    @Override
    default boolean hasStructureWriteAccess() {
        // Same chain as the read check, but with the create/modify/delete permission and value
        // write access; read access is not checked here.
        if (!com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES)) {
            return false;
        }
        DefaultBusinessEvent defaultBusinessEvent = getCastedInstance();
        Journal journal = defaultBusinessEvent.getJournal();
        FinancialArea financialArea = journal.getFinancialArea();
        if (!financialArea.hasValueWriteAccess()) {
            return false;
        }
        TimeLevel timeLevel = journal.getTimeLevel();
        if (!timeLevel.hasValueWriteAccess()) {
            return false;
        }

        ValuationLevelDelta valuationLevelDelta = defaultBusinessEvent.getValuationLevelDelta();
        return valuationLevelDelta.hasValueWriteAccess();
    }

    @Read
    default void read(_DefaultPostingRQLCapable.Read request) throws ResourceException {
        DefaultBusinessEvent defaultBusinessEvent = getCastedInstance();
        request.setName(RQLUtil.getName(defaultBusinessEvent));
        request.setParent(defaultBusinessEvent.getParent());
        request.setLevel(RQLUtil.calculateLevel(defaultBusinessEvent, false));
        request.setIcon(defaultBusinessEvent.getSymbol());

        request.setRowFormat(RQLUtil.getRowFormat(defaultBusinessEvent.createIdentifiableView().getRowFormatID()));
        request.setDescription(Binary.valueOf(defaultBusinessEvent.getDescription().getBytes()));
        request.setPostingDirectory(new PostingDirectoryRQLWrapper(
                PostingRQLUtil.resolveJournalRootFolder(defaultBusinessEvent)));

        request.setMaster(defaultBusinessEvent.getMaster());
        // The joined month range is split into two posting periods. For example, a range from
        // month 2 to month 5 of one year gives periodFrom (year, 2) and periodTo (year, 5).
        MonthRange monthRange = defaultBusinessEvent.calculateCompleteJoinedMonthRange();
        request.setPeriodFrom(PostingPeriod.valueOf(monthRange.getFirstMonth().getYear(),
                monthRange.getFirstMonth().getMonthOfYear()));
        request.setPeriodTo(PostingPeriod.valueOf(monthRange.getLastMonth().getYear(),
                monthRange.getLastMonth().getMonthOfYear()));
        request.setTransactionCurrency(defaultBusinessEvent.getTransactionCurrency());
        request.setAdjustmentLevel(defaultBusinessEvent.getValuationLevelDelta());

        // Blocks come from a newly created generator, and the request itself is also handed to the
        // helper along with their iterator.
        request.setBlocksIterator(PostingRQLUtil.getPostingBlocksIteratorForRead(
                defaultBusinessEvent.createDefaultBEGenerator().getBlocks().iterator(), request));
        // Runs after every field, including the blocks iterator, has been set on the request.
        request.fillRowData();
    }

    @Update
    default void update(_DefaultPostingRQLCapable.Update request) throws ResourceException {
        DefaultBusinessEvent defaultBusinessEvent = getCastedInstance();

        // The event's current parent is the default, so a request without a parent keeps it. A
        // null result is rejected with a UIText message.
        RQLHierarchyElement parent = request.getParent(defaultBusinessEvent.getParent());
        ObjectUtil.requireNonNull(parent, (Data) UIText.DE("Bitte geben Sie ein Elternelement an!"));
        // Identity comparison: only a different parent moves the event. The cast throws
        // ClassCastException if the new parent is not a JournalFolder.
        if (defaultBusinessEvent.getParent() != parent) {
            JournalFolder journalFolder = (JournalFolder) parent;
            journalFolder.addChild(defaultBusinessEvent);
        }
        // The name, currency and valuation level delta changes below are set on this generator,
        // which is then handed to PostingRQLUtil.updateBusinessEvent together with the blocks.
        DefaultBusinessEventGenerator defaultBusinessEventGenerator = defaultBusinessEvent.createDefaultBEGenerator();
        Name masterName = defaultBusinessEvent.getNameData().getGlobalName();

        // An omitted name falls back to the event's current global name before it goes to
        // updateName.
        Name name = request.getName(masterName);
        RQLParameterUpdateHelper.updateName(name, () -> defaultBusinessEventGenerator.setName(name));

        // A null default means an absent description leaves the existing one untouched; unlike the
        // other fields, the description is set on the event directly, not on the generator.
        Binary description = request.getDescription(null);
        if (description != null) {
            defaultBusinessEvent.setDescriptionMediaDocument(RQLUtil.toMediaDocument(description));
        }
        
        TransactionCurrencyRQLCapable oldTransactionCurrency = defaultBusinessEventGenerator.getTransactionCurrency();

        // The generator's currency is the default, and an explicit null also falls back to it.
        TransactionCurrencyRQLCapable newTransactionCurrency = request.getTransactionCurrency(oldTransactionCurrency);
        if (newTransactionCurrency == null) {
            newTransactionCurrency = oldTransactionCurrency;
        }

        // This fails only when neither the request nor the generator supplies a currency.
        // Otherwise the setter is called only when Util.equals reports a difference.
        ObjectUtil.requireNonNull(newTransactionCurrency,
                (Data) UIText.DE("Bitte geben Sie eine Transaktionswährung an!"));
        if (!Util.equals(newTransactionCurrency.getCastedInstance(), oldTransactionCurrency)) {
            defaultBusinessEventGenerator.setTransactionCurrency(
                    (TransactionCurrency) newTransactionCurrency.getCastedInstance());
        }

        RQLValuationLevelDelta oldAdjustmentLevel = defaultBusinessEventGenerator.getValuationLevelDelta();
        // The valuation level delta uses the same fallback and the same rejection as the currency
        // above.
        RQLValuationLevelDelta newAdjustmentLevel = request.getAdjustmentLevel(oldAdjustmentLevel);

        if (newAdjustmentLevel == null) {
            newAdjustmentLevel = oldAdjustmentLevel;
        }

        ObjectUtil.requireNonNull(newAdjustmentLevel, (Data) UIText.DE("Bitte geben Sie eine Bewertungsebene an!"));
        if (!Util.equals(newAdjustmentLevel.getCastedInstance(), oldAdjustmentLevel)) {
            defaultBusinessEventGenerator.setValuationLevelDelta(
                    (ValuationLevelDelta) newAdjustmentLevel.getCastedInstance());
        }

        // getBlocksOrNull gives null when the request carries no blocks; the helper wrapper is
        // created either way.
        PostingRQLUtil.updateBusinessEvent(defaultBusinessEvent, defaultBusinessEventGenerator,
                new PostingRQLUtil.BlocksRequestContainerHelper(request.getBlocksOrNull()));
    }

    @Delete
    default void deleteResource() throws OperationException {
        DefaultBusinessEvent defaultBusinessEvent = getCastedInstance();
        // An event without a master skips deregistration; otherwise the master-slave link is
        // dropped before cancelling.
        MasterCapable master = defaultBusinessEvent.getMaster();
        if (master != null) {
            SummaRoot.current().getMasterSlaveFacade().deregister(master, this);
        }
        // Only IllegalArgumentException is turned into a DeleteException; other runtime exceptions
        // pass through. The deregistration above is not undone if cancelling fails.
        try {
            defaultBusinessEvent.cancelOrThrowRuntimeException();
        } catch (IllegalArgumentException exception) {
            throw new DeleteException(exception);
        }
    }
}
