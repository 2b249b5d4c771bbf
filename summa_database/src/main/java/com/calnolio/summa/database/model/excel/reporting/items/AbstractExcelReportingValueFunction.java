/*
 * Base for spreadsheet report functions that read financial values. The formula's tokens become
 * typed parameters, and a missing time level, valuation level, organisation element or period
 * range gets a default placeholder. The resolved parameters then drive one value lookup per value
 * holder container. Subclasses supply getSingleValue for one container, calculateResultValue to
 * merge two results and getFormulaToken for messages. The parameter map is the shared state: the
 * constructor fills it, doFillPlaceholderMap adds defaults, and doValidate and doGetValue read it.
 * Parameter type 40 makes the placeholder and validation passes drop errors and makes early lookup
 * errors in doGetValue yield zero.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.Token;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingParser;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

import org.jetbrains.annotations.NotNull;

/**
 * T is the type of each per-container result and of the merged result, which doGetValue returns as
 * Object after enhanceResultValue.
 */
abstract class AbstractExcelReportingValueFunction<T> extends ExcelReportingFunction {
	/**
	 * Holds the parameters by type; add is called from the constructor and again from
	 * doFillPlaceholderMap, so the map keeps growing after construction.
	 */
	private ExcelReportingParameter.Map parameters = new ExcelReportingParameter.Map();

	protected AbstractExcelReportingValueFunction(ExcelCell formulaCell, StringTokenizer st,
			String formulaDisplayString) throws ExcelException{
		super(formulaCell, formulaDisplayString);
		// Consumes every remaining token of st, so the caller's tokenizer is exhausted afterwards;
		// a parse or check error aborts construction.
		while (st.hasMoreTokens()) {
			ExcelReportingParameter exRP = ExcelReportingParser.createReportingParameter(formulaCell, st.nextToken());
			// checkParameter runs before add so the duplicate test does not see the parameter
			// itself; in the reverse order every typed parameter would be rejected as given twice.
			checkParameter(exRP);
			parameters.add(exRP);
		}
	}

	/**
	 * Computes the value for one container; doGetValue passes the container's transaction types as
	 * timeTypeIDs and the possibly year-to-date widened period. localBase, timeLevel and
	 * valuationLevel can be null only when getParameterValue met the fill-command validation
	 * marker.
	 */
	protected abstract T getSingleValue(ExcelReportingValueContext c,
		ExcelReportingValueHolderContainer vhc, FinancialValueHolder localBase, TimeLevel timeLevel, 
		ValuationLevel valuationLevel, long[] timeTypeIDs, DisplayCurrency dc,
		TransactionCurrency tc, YearToDateValue ytdValue, LegalEntityPartner p, 
		Period period, TransactionType tt) throws ExcelException;
	
	/**
	 * Merges results left to right: for containers with results a, b and c, the result is
	 * calculateResultValue(calculateResultValue(a, b), c). It is never called for the first
	 * container.
	 */
	protected abstract T calculateResultValue(T currentValue, T newValue) throws ExcelException;

	@Override
	protected final void doFillPlaceholderMap(ExcelReportingValueContext context, 
		ExcelReportingPlaceholderMap placeholderMap) throws ExcelException {
		try {
			// Runs before the presence checks below so that they see the prepared parameters.
			parameters.prepare(context, ManagedNameIdentifiable.class);
			// time level
			if (!parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL)) {
				// Defaults are added only when absent, so a repeated call adds no duplicates;
				// doGetValue needs these entries because it reads time level, valuation level and
				// organisation element unconditionally.
				parameters.add(new ExcelReportingPlaceholder(getCell(), ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL));
			}
			// valuation level
			if (!parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL)) {
				parameters.add(new ExcelReportingPlaceholder(getCell(), ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL));
			}
			// base value holder
			if (!parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT)) {
				parameters.add(new ExcelReportingPlaceholder(getCell(), ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT));
			}
			// period, only needed when parameter 8 does not supply one
			if (!parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_PERIOD)) {
				// A period range placeholder is added only when neither a period nor a period
				// range was given, so an explicit period wins.
				if (!parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE)) {
					parameters.add(new ExcelReportingPlaceholder(getCell(), ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE));
				}
			}
			
			// When type 21 is present and the type 10 parameter is a variable, type 21 becomes the
			// parameter that variable refers to; any other kind of type 10 parameter leaves type
			// 21 unused here.
			if (containsParameter((byte) 21)) {
				ExcelReportingParameter fillCommandParam = getParameter((byte) 10);
				if (fillCommandParam instanceof ExcelReportingVariable) {
					ExcelReportingVariable fillCommand = (ExcelReportingVariable) fillCommandParam;
					fillCommand.setReferencedParameter(getParameter((byte) 21));
				}
			}
			
			// Runs after all defaults are added, so the map also receives their placeholders.
			parameters.fillMap(context, placeholderMap);
			
		} catch (ExcelException e) {
			// errors are ignored when parameter 40 is given
			if (!parameters.hasParameter((byte) 40)) {
				// Without type 40 the error propagates; with it, placeholders added before the
				// failure stay in the parameter map.
				throw e;
			}
		}
	}

	protected final ExcelReportingParameter getParameter(byte parameterType) {
		return parameters.get(parameterType);
	}

	protected final boolean containsParameter(byte type) {
		return parameters.hasParameter(type);
	}

	@Override
	protected final Object doGetValue(ExcelReportingValueContext context) throws ExcelException {
		// Declared outside the try so the values resolved inside it remain usable after it.
		List<ExcelReportingValueHolderContainer> valueHolderContainers = null;
		TimeLevel timeLevel = null;
		ValuationLevel valuationLevel = null;
		FinancialValueHolder localBase = null;
		DisplayCurrency dc = null;
		TransactionCurrency tc = null;
		try {
			// Only this block is covered by the type 40 fallback; lookups after it throw normally.
			valueHolderContainers = getValueHolderContainers(context);
			timeLevel = getParameterValue(context, ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL, TimeLevel.class);
			valuationLevel = getParameterValue(context, ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL, ValuationLevel.class);
			localBase = getParameterValue(context, ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT, FinancialValueHolder.class);
		
			// Resolved after localBase because, without a display currency parameter, the currency
			// comes from the base's default transaction currency.
			dc = getDisplayCurrency(context, localBase);
			tc = getTransactionCurrency(context);
			// Access is checked before any period or partner lookup and before any value is
			// computed, so one denied container fails the whole cell.
			checkAccess(valueHolderContainers, timeLevel, valuationLevel, localBase);			
		} catch (ExcelException e) {
			// with parameter 40 the result is shown as 0 instead of an error
			if (parameters.hasParameter((byte) 40)) {
					// Returned directly, so enhanceResultValue is not applied to this zero.
					return new FormattedNumber(0L, 0, true);
			}
			throw e;
		}
		Period p;
		// An explicit period is preferred; otherwise the range given in the formula or added by
		// doFillPlaceholderMap is read, and it must resolve to a Period.
		if (parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_PERIOD)) {
			p = getParameterValue(context, ExcelReportingPlaceholderKey.TYPE_PERIOD, Period.class);
		}
		else {
			p = getParameterValue(context, ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE, Period.class);
		}
		TransactionType tt = null;
		// Type 11 is optional; when absent, tt stays null and is passed as null to both
		// getTransactionTypes and getSingleValue.
		if (parameters.hasParameter((byte) 11)) {
			tt = getParameterValue(context, (byte) 11, TransactionType.class);
		}

		LegalEntityPartner p5;
		if (parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER)) {
			p5 = getParameterValue(context, ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER, LegalEntityPartner.class);
		} else {
			// Without an explicit partner, the identifiable with the fixed ID 4203 is loaded and
			// cast to LegalEntityPartner.
			p5 = (LegalEntityPartner)IdentifiableManager.current().getIdentifiableThrowRuntimeException(4203L);
		}
		
		YearToDateValue ytdValue;
		// With type 15 the period is widened via LisaTimeUtil.getYTDPeriod only when the value is
		// non-null and marks year-to-date; without type 15 the model's actual value is passed on
		// and p is kept as it is.
		if (containsParameter((byte) 15)) {
			ytdValue = getParameterValue(context, (byte) 15, YearToDateValue.class);
			if (ytdValue != null && ytdValue.isYearToDate()) {
				p = LisaTimeUtil.getYTDPeriod(ytdValue.getMonth(), p); 
			}
		}
		else {
			ytdValue = SummaRoot.current().getYearToDateModel().getActualValue();
		}
		
		// value stays null when the container list is empty, and enhanceResultValue then receives
		// null.
		T value = null;
		T singleValue;
		for (ExcelReportingValueHolderContainer vhc : valueHolderContainers) {
			try {
				singleValue = getSingleValue(context, vhc, localBase, timeLevel, valuationLevel,
					vhc.getTransactionTypes(tt), dc, tc, ytdValue, p5, p, tt);
				if (value == null) {
					value = singleValue;
				}
				else {
					value = calculateResultValue(value, singleValue);
				}
			} catch (ExcelException e) {
				// Wraps the subclass error with this cell; type 40 has no effect in this loop.
				throw ExcelUtil.buildException(getCell(), e);
			}
		}
		return enhanceResultValue(value);
	}

	/**
	 * default implementation simply returns result value. Needs to be overwritten in subclasses if manipulating
	 * the result value is needed
	 * @param value original result value
	 * @return value, which should be displayed
	 */
	protected T enhanceResultValue(T value) {
		return value;
	}

	/**
	 * Needs a non-null base when no display currency parameter exists.
	 */
	protected final DisplayCurrency getDisplayCurrency(ExcelReportingValueContext context, FinancialValueHolder base) throws ExcelException {
		if (parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY)) {
			return getParameterValue(context, ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY, DisplayCurrency.class);
		}
		return base.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
	}
	
	protected final TransactionCurrency getTransactionCurrency(ExcelReportingValueContext context) throws ExcelException {
		if (parameters.hasParameter(ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY)) {
			return getParameterValue(context, ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY, TransactionCurrency.class);
		}
		// Without a transaction currency parameter, the placeholder for all transaction currencies
		// is used.
		return SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder();
	}

	/**
	 * The method's own T shadows the class's T; the final cast is unchecked, so for targets such
	 * as List only the raw type is verified.
	 */
	protected final <T> T getParameterValue(ExcelReportingValueContext context, byte parameterType, Class<T> expectedType) 
		throws ExcelException {
		ExcelReportingParameter parameter = parameters.get(parameterType);
		// In both error messages, type 10 is named as account/position and other types use the
		// key's type name.
		if (parameter == null) {
			throw ExcelUtil.buildException(getCell(), 
				UIText.textDE("Der Pflichtparameter mit dem Typ '%1' wurde nicht angegeben!")
					.param("%1", parameterType == 10 ? 
						UIText.DE("Konto/Position") : ExcelReportingPlaceholderKey.getTypeName(parameterType))
					.build()
			);
		}
		Object value = parameter.getValue(context);
		if (value == null) {
			throw ExcelUtil.buildException(getCell(), 
				UIText.textDE("Dem Pflichtparameter mit dem Typ '%1' wurde kein Wert zugewiesen!")
					.param("%1", parameterType == 10 ? 
						UIText.DE("Konto/Position") : ExcelReportingPlaceholderKey.getTypeName(parameterType))
					.build()
			);
		}
		// When the parameter yields the fill-command validation marker, null is returned and the
		// type check is skipped, so callers may receive null.
		if (value == "FillCommandValidationValue") {
			return null;
		}
		// The message names the expected and the received type through getTypeDisplayName.
		if (!expectedType.isInstance(value)) {
			throw ExcelUtil.buildException(getCell(),
				buildTypeMismatchMessage(expectedType, value));
		}
		return (T) value;
	}

	@Override
	protected final void doValidate(ExcelReportingValueContext context, ExcelReportingValidationContext v) throws ExcelException {
		try {
			// Type 10 must be given explicitly; unlike time level or period, no placeholder is
			// ever added for it.
			if (!parameters.hasParameter((byte) 10)) {
				throw ExcelUtil.buildException(getCell(), 
					UITextBlock.textDE("Der Pflichtparameter '%1' wurde nicht angegeben!")
					.param("%1", TextBlock.safeValueOf(SummaTokens.Dimensions.VALUEHOLDER.toString()))
					.build());
			}
			parameters.validate(context, v);
			// Called only to check that type 10 resolves to a List; the result is discarded.
			getValueHolderContainers(context);
		}
		catch (ExcelException e) {
			// With type 40 the validation error is dropped at this point.
			if (!containsParameter((byte) 40)) {
				throw e;
			}
		}
	}

	/**
	 * Rejects parameter types not listed here and any type given twice, apart from untyped
	 * references, which prepare types later; both errors are reported against this cell.
	 */
	protected void checkParameter(ExcelReportingParameter exRP) throws ExcelException {
		switch (exRP.getParameterType()) {
		case -1:
		case ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL:
		case ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL:
		case ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT:
		case ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE:
		case ExcelReportingPlaceholderKey.TYPE_PERIOD:
		case 10:
		case 11:
		case ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY:
		case 15:
		case ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER:
		case ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY:
		case 21:
		case 40:
			break;
		default:
			throw ExcelUtil.buildException(getCell(),
				UIText.textDE("Der Parameter '%1' ist kein gültiger Parameter für die Funktion '%2'!")
					.param("%1", Text.safeValueOf(exRP.toString()))
					.param("%2", Text.safeValueOf(getFormulaToken().toString()))
					.build());
		}
		// Because the constructor adds each parameter after this check, the map holds only earlier
		// ones: for tokens of types 10, 11 and 10, the third fails here.
		if (exRP.getParameterType() != -1 && parameters.hasParameter(exRP.getParameterType())) {
			throw ExcelUtil.buildException(getCell(),
				UIText.textDE("Der Parameter '%1' wurde mehr als einmal angegeben!")
					.param("%1", Text.safeValueOf(exRP.toString()))
					.build());
		}
	}
	
	/**
	 * Gets the specific Token of the function.
	 * @return Token token
	 */
	protected abstract Token getFormulaToken();
	
	/**
	 * Checks, in order, section access for each container, then time level, valuation level and
	 * each kind the base object belongs to; the first missing permission throws and skips the
	 * rest.
	 */
	private void checkAccess(List<ExcelReportingValueHolderContainer> vhcList,
		TimeLevel timeLevel, ValuationLevel valuationLevel,
		FinancialValueHolder baseObject) throws ExcelException {
		long hierarchyObjectID;
		for (ExcelReportingValueHolderContainer valueHolderContainer : vhcList) {
			// The container's parent reference position takes precedence over its own value
			// holder.
			ValueHolder bestValueHolder = valueHolderContainer.getParentReferencePosition();
			if (bestValueHolder == null) {
				bestValueHolder = valueHolderContainer.getValueHolder();
			}
			// An account is checked against its parent position's model, so an account not placed
			// under a position fails before any permission test.
			if (bestValueHolder instanceof Account) {
				FinancialPosition parentPosition = bestValueHolder.getParentPosition();
				if (parentPosition == null) {
					throw ExcelUtil.buildException(getCell(), UIText.textDE(
						"Das Konto '%1' wurde nicht in der Hierarchie gefunden.")
					.param("%1", bestValueHolder.getNameData())
					.build());
				}
				hierarchyObjectID = parentPosition.getPositionModel().getObjectID();
			}
			else if (bestValueHolder instanceof Position) {
				hierarchyObjectID = bestValueHolder.getPositionModel().getObjectID();
			}
			else {			
				// Any other value holder kind raises a ClassCastException, which is not an
				// ExcelException and so is not turned into zero by type 40 in doGetValue.
				throw new ClassCastException(bestValueHolder.getClass().getName());
			}
			if (!SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(hierarchyObjectID))) {
				throw ExcelUtil.buildException(getCell(), UIText.textDE(
					"Der Zugriff auf das Konto/die Position '%1' ist nicht gestattet!")
				.param("%1", bestValueHolder.getNameData())
				.build());
			}
		}
		// timeLevel and valuationLevel are dereferenced here, so both must be non-null at this
		// point.
		if (!SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), false))) {
			throw ExcelUtil.buildException(getCell(), UIText.textDE(
				"Der Zugriff auf die Datenebene '%1' ist nicht gestattet!")
			.param("%1",timeLevel.getNameData())
			.build());
		}
		if (!SecurityManager.current().hasPermission(valuationLevel.createPermission(false))) {
			throw ExcelUtil.buildException(getCell(), UIText.textDE(
				"Der Zugriff auf die Bewertungsebene '%1' ist nicht gestattet!")
			.param("%1", valuationLevel.getNameData())
			.build());
		}
		// The three kind tests are separate ifs, so a base object of several kinds must hold each
		// matching permission.
		if (baseObject instanceof AccountingAreaElement) {
			if (!SecurityManager.current().hasPermission(
				SummaPermissions.createAccountingAreaAccessPermission(baseObject.getObjectID(), false))
			) {
				throw ExcelUtil.buildException(getCell(), UIText.textDE(
					"Der Zugriff auf den Buchungskreis/die Kostenstelle '%1' ist nicht gestattet!")
					.param("%1", baseObject.getNameData())
					.build()
				);
			}
		}
		if (baseObject instanceof ConsolidationAreaElement) {
			if (!SecurityManager.current().hasPermission(
				SummaPermissions.createConsolidationAreaAccessPermission(baseObject.getObjectID(), false))
			) {
				// Unlike the other checks, this one throws IllegalUserActionException without the
				// cell and without the object's name.
				throw new IllegalUserActionException(
					UIText.DE("Der Zugriff auf Elemente aus dem Arbeitsbereich 'Konzerne' ist nicht erlaubt!"));
			}
		}
		if (baseObject instanceof OrganisationElement) {
			if (!SecurityManager.current().hasPermission(
				SummaPermissions.createOrganizationElementAccessPermission(baseObject.getObjectID(), false))
			) {
				throw ExcelUtil.buildException(getCell(), UIText.textDE(
					"Der Zugriff auf den Buchungskreis/die Kostenstelle '%1' ist nicht gestattet!")
					.param("%1", baseObject.getNameData())
					.build()
				);
			}
		}
	}

	private List<ExcelReportingValueHolderContainer> getValueHolderContainers(ExcelReportingValueContext context)
		throws ExcelException {
		// The raw List.class check does not look at the elements; a wrong element type shows up
		// only when the list is iterated.
		List<ExcelReportingValueHolderContainer> result = getParameterValue(context,
			(byte) 10, List.class);
		// null arises only from the fill-command validation marker, because getParameterValue
		// throws on a missing or null value; the empty list makes callers loop zero times.
		if (result == null) {
			result = Collections.emptyList();
		}
		return result;
	}

	@NotNull
	private UIText buildTypeMismatchMessage(Class<?> expectedType, Object value) {
		return (UIText) UIText.textDE(
			"Es wurde ein Objekt von Typ '%1' erwartet. Das erhaltene Objekt ist vom Typ '%2'")
			.param("%1", getTypeDisplayName(expectedType))
			.param("%2", getTypeDisplayName(value))
			.build();	}

	@NotNull
	private Data getTypeDisplayName(Object value) {
		if (value == null) {
			return Text.NIL;
		}
		if (value instanceof Class) { // In cases we have the type only, we return the type but not an instance
			// Class checks use equals, so a subclass of Period passed as a Class falls through to
			// its class name, while an instance of that subclass gets the friendly name below.
			if (((Class) value).equals(Period.class)) {
				return UIText.DE("Periode");
			}
			if (((Class) value).equals(TimeLevel.class)) {
				return UIText.DE("Datenebene");
			}
			if (((Class) value).equals(ValuationLevel.class)) {
				return UIText.DE("Bewertungsebene");
			}
			if (((Class) value).equals(ValueHolder.class)) {
				return UIText.DE("Konto/Position");
			}
			if (((Class) value).equals(OrganisationElement.class)) {
				return UIText.DE("Organisationselement");
			}
			return Text.safeValueOf(((Class) value).getName());
		}
		// Instance checks run in this order, so an object that is both a ValueHolder and an
		// OrganisationElement is named as account/position.
		if (value instanceof Period) {
			return UIText.DE("Periode");
		}
		if (value instanceof TimeLevel) {
			return UIText.DE("Datenebene");
		}
		if (value instanceof ValuationLevel) {
			return UIText.DE("Bewertungsebene");
		}
		if (value instanceof ValueHolder) {
			return UIText.DE("Konto/Position");
		}
		if (value instanceof OrganisationElement) {
			return UIText.DE("Organisationselement");
		}
		// Any other type is shown by its fully qualified class name.
		return Text.safeValueOf(value.getClass().getName());
	}
}
