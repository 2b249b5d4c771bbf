/*
 * Serves accounting areas as a dynamic RQL resource collection. Reading lists every accounting
 * area that is not a consolidation area. Child lookup resolves one area from a path segment.
 * Create validates the request fields before building a persistent area through the module
 * factory. Access rests on a license check for the FI_BASIS module and on global structure
 * permissions read from the current security manager.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._AccountingAreaRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class AccountingAreaRQLManager
		extends AbstractDynamicRQLResourceManager<AccountingAreaRQLCapable>
		implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

	/**
	 * Identification name.
	 */
	public static String ID = "AccountingAreaRQLManager";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIdentificationName() {
		return "AccountingAreaRQLManager";
	}
	
	/**
	 * Constructor.
	 */
	public AccountingAreaRQLManager() {
		super("T");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkLicenseModule() {
		// Only FI_BASIS is required, passed to allLicensesMatch as a one-element set; without it
		// the user gets an IllegalUserActionException whose %1 placeholder is filled with the
		// module's technical name.
		final LicenseModule module = LicenseModule.FI_BASIS;
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(module))) {
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Buchungskreise zu verwenden!")
					.param("%1", module.getTechnicalName()).build());
		}
	}

    @Child
    public AccountingAreaRQLCapable getChild(URIPathSegment p_object_id) throws OperationException {
        // Resolving the segment to one area is left entirely to the inherited readResource, which
        // also receives this manager.
        return readResource(p_object_id, this);
    }

    @Read
    public void read(_AccountingAreaRQLManager.Read p_rqlInformation) {
        // Consolidation areas are filtered out by the facade. The same Read object is refilled and
        // written once per area, so each write emits one row before the next iteration overwrites
        // it; every area returned must implement AccountingAreaRQLCapable or the cast fails.
        SummaRoot.current().getAccountingAreaFacade().getAccountingAreasWithoutConsolidationAreas()
                .forEachRemaining(accountingArea -> {
            p_rqlInformation.setAccountingAreaRQLCapable((AccountingAreaRQLCapable) accountingArea);
            p_rqlInformation.write();
        });
    }

    @Create
    public AccountingArea create(_AccountingAreaRQLManager.Create p_rqlInformation) throws ResourceException {
		final NameAndAttributes nameAndAttributes = p_rqlInformation.getNameAndAttributes();
		final RQLHierarchyElement parent = p_rqlInformation.getParent();
		final Int32 startOfFiscalYear = p_rqlInformation.getStartOfFiscalYear();
		final TransactionCurrencyRQLCapable transactionCurrency = p_rqlInformation.getDefaultTransactionCurrency();
		final FinancialPositionModelRQLCapable generalLedger = p_rqlInformation.getGeneralLedger();
		
		// The else-if chain fires at most one check per request, in the order parent, ledger
		// present, ledger type, name, fiscal-year start, currency. For example, a request missing
		// both parent and name reports only the parent. The ledger arrives typed as a
		// financial-position model and must be a GeneralLedger specifically.
		if(parent == null) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Elternelement"));
		} else if(generalLedger == null) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Hauptbuch"));
		} else if(!(generalLedger instanceof GeneralLedger)) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Hauptbuch"), generalLedger.getClass(), GeneralLedger.class);
		} else if(nameAndAttributes.isNIL()) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Name"));
		} else if (startOfFiscalYear.isNIL()) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Beginn des Wirtschaftsjahrs"));
		} else if (transactionCurrency == null) {
			RQLUtil.throwMissingElementCreateException(UIName.DE("Standardwährung"));
		}
		
		assert transactionCurrency != null;
		
    	// The parent must be an AccountingAreaFolder and the currency a TransactionCurrency, since
    	// both are cast without an instanceof check; the fiscal-year start is read from the
    	// request again and converted with intValue.
    	PersistentAccountingArea accountingArea = AccountingAreaModuleFactory.createAccountingArea(
							nameAndAttributes,
    						true, 
    						(AccountingAreaFolder) parent,
    						(TransactionCurrency) transactionCurrency,
    						(GeneralLedger) generalLedger,
    						p_rqlInformation.getStartOfFiscalYear().intValue());

    	RQLUtil.updateNameAndAttributes(accountingArea, nameAndAttributes);
    	
    	return accountingArea;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean hasStructureReadAccess() {
        // Manager-level structure access depends only on global permissions; unlike the
        // business-unit resources in this package, no per-area permission is consulted.
        return SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION);
	}

	@Override
	public boolean hasStructureWriteAccess() {
		return SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS);
	}

	/**
	 * These two constructors forward the log or instance element to the superclass, where the
	 * no-argument constructor passes a fixed string instead.
	 */
	public AccountingAreaRQLManager(LogConstructorElement element) {
		super(element);
	}

	public AccountingAreaRQLManager(InstanceConstructorElement element) {
		super(element);
	}
}
