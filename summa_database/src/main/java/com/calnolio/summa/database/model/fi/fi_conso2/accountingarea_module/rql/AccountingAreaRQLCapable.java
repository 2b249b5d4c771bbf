/*
 * Gives an accounting area its REST resource behaviour as default methods. Path, parent and domain
 * ID handling all go through the accounting area REST manager of the current SummaRoot. read
 * copies the area's name, place in the tree, settings, partners, children and exchange rate tables
 * into the read message. update applies parent, name, icon, default currency and exchange rates in
 * that order. The access checks ask the current SecurityManager for the area's access permissions
 * built from its object ID.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

/**
 * RQL representation of an {@link AccountingArea}: its name, place, fiscal year start, default
 * currency, general ledger, partners, children and exchange rate tables.
 */
public interface AccountingAreaRQLCapable extends DefaultIdentifableBasedResource, Castable<AccountingArea>, DomainIdentifiable {

	@Override
	default URIPathSegment getPathSegment() {
		// The path segment is the area's domain ID, encoded by the dynamic resource manager.
		// Resource paths therefore follow the domain ID, not the name.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
	}

	@Override
	default Resource getParentResource() {
		// All domain ID operations below also use this manager, so they need a current SummaRoot.
		return SummaRoot.current().getAccountingAreaRestManager();
	}

	@Override
	default int createDomainID() {
		return SummaRoot.current().getAccountingAreaRestManager().createDomainID(this);
	}

	@Override
	default void registerDomainID() {
		SummaRoot.current().getAccountingAreaRestManager().registerDomainID(this);
	}

	@Override
	default void removeDomainID() {
		SummaRoot.current().getAccountingAreaRestManager().removeDomainID(this);
	}

	@Read
	default void read(_AccountingAreaRQLCapable.Read read) throws ResourceException {
		AccountingArea area = getCastedInstance();
		read.setName(SkinUtil.getUserDefinedName(area));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(area);
		read.setAnyName(AnyName.valueOf(nameAndAttributes));
		read.setNameAndAttributes(nameAndAttributes);
		// The parent must be an RQLHierarchyElement, or this cast fails.
		read.setParent((RQLHierarchyElement) area.getChildParentSupport().getParent());
		read.setLevel(RQLUtil.calculateLevel(area, false));
		read.setIcon(area.getSymbol());
		read.setRowFormat(RQLUtil.getRowFormat(area.getRowFormatID()));
		read.setStartOfFiscalYear(area.getFirstMonthOfFinancialYear());
		read.setDefaultTransactionCurrency(area.getCurrencySupport().getDefaultTransactionCurrency());
		read.setGeneralLedger((FinancialPositionModelRQLCapable) area.getGeneralLedger());
		read.setPartnersIterator(area.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet().iterator());
		read.setChildrenIterator(area.getChildParentSupport().getChildIterator());
		// The tables the read asks for are passed in, so the iterator covers only those tables.
		read.setExchangeRateTablesIterator(AccountingAreaRQLUtil.getExchangeTablesIteratorForRead(area, read.getExchangeRateTables()));
		// Row data is filled last, after every value has been set.
		read.fillRowData();
	}

	@Update
	default void update(_AccountingAreaRQLCapable.Update update) throws ResourceException {
		AccountingArea area = getCastedInstance();
		// The current parent is the default, so an update without a parent leaves it unchanged.
		RQLHierarchyElement parent = update.getParent((RQLHierarchyElement) area.getChildParentSupport().getParent());
		RQLParameterUpdateHelper.updateParent(parent,
				() -> area.getChildParentSupport().setParent((AccountingAreaElement) parent), area.getNameAsString());

		// Defaults to the area's current name and attributes, so omitted values keep their present
		// state.
		RQLUtil.updateNameAndAttributes(area, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(area)));

		Symbol icon = update.getIcon(null);
		RQLParameterUpdateHelper.updateSymbol(icon, () -> area.setSymbol(icon));

		// The current default currency is the fallback when the update gives none. A null result
		// aborts the update, and by then parent, name and icon have already been applied.
		TransactionCurrency currency = (TransactionCurrency) update.getDefaultTransactionCurrency(
				area.getCurrencySupport().getDefaultTransactionCurrency());
		if (currency == null) {
			throw new UpdateException((Data) UIText.DE("Buchungskreise ohne Standardwährung sind nicht zulässig!"));
		}
		area.getCurrencySupport().setDefaultTransactionCurrency(currency);

		// Exchange rate tables change only when the update carries them; otherwise they stay as
		// they are.
		_AccountingAreaRQLCapable.Update.ExchangeRateTables exchangeRateTables = update.getExchangeRateTablesOrNull();
		if (exchangeRateTables != null) {
			AccountingAreaRQLUtil.updateAccountingAreaExchangeRates(area, exchangeRateTables);
		}
	}

	@Delete
	default void deleteResource() {
		delete();
	}

	@Override
	default boolean hasStructureReadAccess() {
		// Structure read access is granted by the general consolidation view permission or by read
		// access to this area.
		return SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION) ||
				SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), false));
	}

	@Override
	default boolean hasStructureWriteAccess() {
		// Structure write access requires write access to this very area; no general permission is
		// checked.
		return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), true));
	}

	@Override
	default boolean hasValueReadAccess() {
		// Value read access needs this area's read permission alone; the consolidation view
		// permission is not enough, unlike structure read access.
		return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), false));
	}

	@Override
	default boolean hasValueWriteAccess() {
		return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), true));
	}
}
