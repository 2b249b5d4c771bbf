/*
 * Serves a REST resource under the model root, path segment "WP", that reads account values for a
 * batch of value requests. execute walks the request rows with one TransactionCache shared by all
 * rows. For each row it builds a request cache and validates it, wraps it in a handler, and checks
 * VALUE_READ access on the value holder, time level, valuation level and financial value holder.
 * It then fills a MutableValueKey from the row, passes the key through SplitUp.handleSplitUps, and
 * gives the result to the handler's processKeys. checkLicenseModule requires the FI_BASIS license
 * module.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValuationLevelValueAccess;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql._message._ReadValueRQLService.ExecuteRequest;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql._message._ReadValueRQLService.ExecuteRequest.ValuesRequest;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql._message._ReadValueRQLService.ExecuteResponse;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager.SplitUp;
import com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.EnumSet;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Util;

import lombok.SneakyThrows;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * A single-constant enum, so the resource exists once and its state is limited to the fixed path
 * segment.
 */
public enum ReadValueRQLService implements Resource, LicenseModuleCheckerCapable {
	INSTANCE;

	/**
	 * Joined to the parent resource's path, this segment places the service directly below the
	 * model root.
	 */
	private final URIPathSegment pathSegment = URIPathSegment.valueOf("WP");

	@Override
	@SneakyThrows
	public void checkLicenseModule() {
		LicenseModule module = LicenseModule.FI_BASIS;
		// The set holds only FI_BASIS, so this passes exactly when that one module is licensed;
		// otherwise the user gets an error naming the module's technical name.
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(module)))
			throw new IllegalUserActionException(
					UIText.textDE("Ihnen fehlt die Lizenz '%1', um Belege anzuzeigen!").param("%1", module.getTechnicalName()).build());
	}

	@Override
	public URIPathSegment getPathSegment() {
		return pathSegment;
	}

	@Override
	public Resource getParentResource() {
		// The root is looked up on every call rather than stored, so the parent always follows the
		// current model root.
		return ModelRoot.current();
	}

	@Execute
	public void execute(ExecuteRequest request, ExecuteResponse response) throws ResourceException {
		try {
			// Created once per execute call, so a transaction type or currency repeated across
			// rows is loaded once and never shared between calls.
			TransactionCache transactionCache = new TransactionCache();
			while (request.next()) {
				ValuesRequest valuesRequest = request.getValuesRequest();
				RQLReadValueRequestHandler processor = createRequestHandler(response, transactionCache, valuesRequest);
				// Access is checked before the key is built or processed, so a denied row writes
				// nothing through the handler.
				checkReadAccess(processor.getRequestFacade());
				processor.processKeys(SplitUp.handleSplitUps(createValueKey(valuesRequest, processor), processor));
			}
		} catch (ResourceException e) {
			// Every ResourceException from validation, access checks or processing leaves this
			// method as an IllegalArgumentException that keeps the original as its cause.
			throw new IllegalArgumentException("snh: error executing ReadValueService: " + e.getMessage(), e);
		}
	}

	private MutableValueKey createValueKey(ValuesRequest valuesRequest, RQLReadValueRequestHandler processor) throws ResourceException {
		// Both flags default to false when the row leaves them empty, which gives a key with the
		// default valuation level access.
		MutableValueKey key = createConsolidationValueKey(
				valuesRequest.isExcludeConsolidationValues(false),
				valuesRequest.isOnlyConsolidationValues(false));
		key.setFinancialValueHolder(processor.getRequestFacade().getFinancialValueHolder());
		key.setTimeLevel(processor.getRequestFacade().getTimeLevel());
		key.setValuationLevel(processor.getRequestFacade().getValuationLevel());
		fillValueKey(key, processor);
		return key;
	}

	private RQLReadValueRequestHandler createRequestHandler(ExecuteResponse response, TransactionCache transactionCache, ValuesRequest valuesRequest)
			throws ResourceException {
		// Validation runs on the request cache before the handler is built, so a row with
		// conflicting flags or a mismatched category fails before any values are read.
		RQLReadValueRequestCache requestCache = new RQLReadValueRequestCache(valuesRequest);
		validateValuesRequest(valuesRequest, requestCache);
		return new RQLReadValueRequestHandler(response, transactionCache, requestCache);
	}

	@SneakyThrows
	private MutableValueKey createConsolidationValueKey(boolean withoutConsolidationValues, boolean onlyConsolidationValues) {
		// Both flags set to true is rejected, because only one valuation level access can go on
		// the key.
		if (withoutConsolidationValues && onlyConsolidationValues)
			throw new IllegalArgumentException(DisplayDataFormatContextManager.toDisplayString(UIText.DE(
					"Die Spalten 'ExcludeConsolidationValues' und 'OnlyConsolidationValues' dürfen nicht beide den Wert 'true' enthalten.")));
		MutableValueKey key = new MutableValueKey();
		// The two branches exclude each other after the guard above; with neither flag set, the
		// key keeps whatever valuation level access MutableValueKey starts with.
		if (withoutConsolidationValues)
			key.setValuationLevelValueAccess(ValuationLevelValueAccess.EXCLUDE_CONSOLIDATION_DELTAS);
		if (onlyConsolidationValues)
			key.setValuationLevelValueAccess(ValuationLevelValueAccess.CONSOLIDATION_DELTAS_ONLY);
		return key;
	}

	@SneakyThrows
	private void fillValueKey(MutableValueKey key, RQLReadValueRequestHandler processor) throws ResourceException {
		LegalEntityPartner partner = processor.getRequestFacade().getLegalEntityPartner();
		ValueHolder valueHolder = processor.getRequestFacade().getValueHolder();
		TransactionType transactionType = processor.getRequestFacade().getTransactionType();
		TransactionCurrencyRQLCapable transactionCurrencyCapable = processor.getRequestFacade().getTransactionCurrency();
		FinancialValueHolder financialValueHolder = processor.getRequestFacade().getFinancialValueHolder();
		DisplayCurrency displayCurrency = processor.getRequestFacade().getDisplayCurrency();

		key.setLegalEntityPartner(partner);
		// Partner and value holder are copied as given. For the transaction type below, a
		// NonCategorizedQueryTransactionType with split-up off becomes the single element -9999,
		// while the same type with split-up on, or any other type, uses its own object ID.
		key.setValueHolder(valueHolder);
		// -9999 is used as transaction type ID when the query is not split up by transaction type
		key.setTransactionType(new long[] {
				(transactionType instanceof NonCategorizedQueryTransactionType && !processor.getRequestFacade().isSplitUpByTransactionType(false))
						? -9999L
						: transactionType.getObjectID()
		});

		// No transaction currency in the request means the all-currencies placeholder. A currency
		// flagged as the default is replaced by the financial value holder's default transaction
		// currency. Any other currency is used as given.
		TransactionCurrency transactionCurrency =
				(transactionCurrencyCapable == null)
				? SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder() :
				(((TransactionCurrency) transactionCurrencyCapable.getCastedInstance()).isDefaultTransactionCurrency()
						? financialValueHolder.getCurrencySupport().getDefaultTransactionCurrency()
						: (TransactionCurrency) transactionCurrencyCapable);

		key.setTransactionCurrency(transactionCurrency);

		// A missing or default display currency falls back to the display currency of the
		// financial value holder's default transaction currency.
		if (displayCurrency == null || displayCurrency.isDefaultDisplayCurrency()) {
			key.setDisplayCurrency(financialValueHolder.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency());
		} else
			key.setDisplayCurrency(displayCurrency);
	}

	@SneakyThrows
	private void validateValuesRequest(ValuesRequest valuesRequest, RQLReadValueRequestFacade requestFacade) throws ResourceException {
		// Only rows that set both flags are rejected here; one flag or neither passes.
		if (valuesRequest.isOnlyConsolidationValues(false) &&
				valuesRequest.isExcludeConsolidationValues(false)) {
			throw new IllegalUserActionException(
					UIText.DE("Pro Datensatz kann nur der Parameter 'OnlyConsolidationValues' oder " +
							"der Parameter 'WithoutConsolidationValues' 'true' sein!"));
		}
		// The type-to-category check applies only when the row splits by transaction type and
		// names a category; otherwise validation ends here.
		if (!requestFacade.isSplitUpByTransactionType(false) || requestFacade.getTransactionTypeCategory() == null)
			return;

		TransactionType txType = requestFacade.getTransactionType();
		TransactionCategoryRQLCapable txCategoryCapable = requestFacade.getTransactionTypeCategory();
		// Non-categorized and default transaction types carry no category, so they are never
		// reported as a mismatch.
		TransactionCategory txCategory = (txType instanceof NonCategorizedQueryTransactionType) || txType.isDefaultTransactionType()
				? null
				: txType.getTransactionGroup().getTransactionCategory();

		// A mismatch is raised only when the type has a category, the row names one, and the two
		// differ.
		if (txCategory != null && txCategoryCapable != null && !Util.equals(txCategoryCapable, txCategory))
			throw new IllegalUserActionException(
					UIText.DE("Die Bewegungsart in 'TransactionType' " +
							"gehört nicht zur Bewegungsartenkategorie in 'TransactionTypeCategory'!"));
	}

	/**
	 * The four checks run in order, and the first one refused throws a ResourceException, which
	 * execute wraps.
	 */
	private static void checkReadAccess(RQLReadValueRequestFacade requestFacade) throws ResourceException {
		((Resource) requestFacade.getValueHolder()).checkAccess(Resource.AccessType.VALUE_READ);
		requestFacade.getTimeLevel().checkAccess(Resource.AccessType.VALUE_READ);
		requestFacade.getValuationLevel().checkAccess(Resource.AccessType.VALUE_READ);
		((Resource) requestFacade.getFinancialValueHolder()).checkAccess(Resource.AccessType.VALUE_READ);
	}
}
