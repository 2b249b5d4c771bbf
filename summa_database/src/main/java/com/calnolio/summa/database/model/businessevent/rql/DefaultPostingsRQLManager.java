package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.rql._message._DefaultPostingsRQLManager;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import com.calnolio.identifiable.database.model.util.ObjectUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * REST resource manager of the postings ({@link DefaultBusinessEvent}s) under the model root: it
 * addresses a posting by its domain ID and creates new postings in a journal folder.
 */
public class DefaultPostingsRQLManager extends AbstractDynamicRQLResourceManager<DefaultBusinessEvent>
        implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    /** Identifier. */
    public static final String ID = "DefaultPostingsRQLManager";

    /**
     * The postings by domain ID. The domain IDs are stored at the postings themselves, so the
     * registry is rebuilt from them when first needed after a restart.
     */
    private transient DomainIDManager<DefaultBusinessEvent> domainIDs;

    public DefaultPostingsRQLManager() {
        super("DQ");
    }

    public DefaultPostingsRQLManager(LogConstructorElement element) {
        super(element);
    }

    public DefaultPostingsRQLManager(InstanceConstructorElement element) {
        super(element);
    }

    private synchronized DomainIDManager<DefaultBusinessEvent> getDomainIDs() {
        if (domainIDs == null) {
            DomainIDManager<DefaultBusinessEvent> manager = new DomainIDManager<>();
            for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
                if (identifiable instanceof DefaultBusinessEvent && ((DefaultBusinessEvent) identifiable).getDomainID() > 0) {
                    manager.registerDomainID((DefaultBusinessEvent) identifiable);
                }
            }
            domainIDs = manager;
        }
        return domainIDs;
    }

    /** A new domain ID, higher than all in use, under which the posting is registered. */
    public int createDomainID(DefaultBusinessEvent posting) {
        return getDomainIDs().createDomainID(posting);
    }

    /** Registers the posting under its present domain ID. */
    public void registerDomainID(DefaultBusinessEvent posting) {
        getDomainIDs().registerDomainID(posting);
    }

    public void removeDomainID(DefaultBusinessEvent posting) {
        getDomainIDs().removeDomainID(posting);
    }

    @Child
    public DefaultPostingRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
        int domainID = decode(pathSegment, this);
        try {
            return getDomainIDs().getDomainIdentifiable(domainID);
        } catch (DomainIDManager.DomainIdentifiableNotFoundException e) {
            return readResource(pathSegment, this);
        }
    }

    /**
     * Creates a posting in the journal folder given as parent. Without an explicit transaction
     * currency the default currency of the financial area's default profit center is used.
     */
    @Create
    public DefaultPostingRQLCapable create(_DefaultPostingsRQLManager.Create request) throws ResourceException {
        Name name = request.getName();
        ValuationLevelDelta adjustmentLevel = (ValuationLevelDelta) request.getAdjustmentLevel().getCastedInstance();
        RQLMaster master = request.getMaster(null);
        RQLHierarchyElement parent = request.getParent();
        ObjectUtil.requireNonNull(parent, UIText.DE("Bitte geben Sie ein Elternelement an!"));
        JournalFolder parentJournalFolder = ((JournalFolderProvider) parent).getCastedInstance();
        Journal journal = parentJournalFolder.getJournal();
        TransactionCurrency transactionCurrency = (TransactionCurrency) request.getTransactionCurrency(journal.getFinancialArea()
                .getDefaultProfitCenter()
                .getCurrencySupport()
                .getDefaultTransactionCurrency())
                .getCastedInstance();
        return PostingRQLService.INSTANCE.createBusinessEvent(name, journal, parentJournalFolder, adjustmentLevel,
                transactionCurrency, new PostingRQLUtil.BlocksRequestContainerHelper(request.getBlocksOrNull()), master, null);
    }

    @Override
    public void checkLicenseModule() {
        PostingDirectoriesRQLManager.INSTANCE.checkLicenseModule();
    }

    @Override
    public String getIdentificationName() {
        return ID;
    }
}
