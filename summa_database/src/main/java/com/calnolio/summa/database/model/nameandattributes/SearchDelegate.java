/*
 * Runs a name-and-attribute search over the model and turns each readable hit into its resource
 * path plus its name and attribute values. The constructor stores the optional type and the
 * criteria and calls search() at once, so getResults() is filled as soon as the object exists.
 * search() builds a NameAndAttributesSearchRequest and, when a type is given, narrows it to one
 * model class through attributableTypeClassMap. It then walks the hits from RQLAttributeSearch and
 * skips those the caller may not read. Each remaining hit is turned into a NameAndAttributes by
 * buildNameAndAttributes, which uses convertMapToDataMap to change raw attribute values into Data.
 */
package com.calnolio.summa.database.model.nameandattributes;

import com.calnolio.base.collection.map.ILinkedMapBuilder;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableUtil;
import com.calnolio.sarah.database.model.attribute.rqlsearch.AttributesSearchMode;
import com.calnolio.sarah.database.model.attribute.rqlsearch.NameAndAttributesSearchRequest;
import com.calnolio.sarah.database.model.attribute.rqlsearch.search.RQLAttributeSearch;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups.TransactionGroupRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.QueryTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.ActualTimeLevelRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.ConsolidationValuationLevelRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.DefaultValuationLevelRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.PlanningTimeLevelRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.TimeLevelFolderRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelFolderRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder.AccountingAreaFolderRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitSubTotalRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionElementRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.GroupFolderRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group.GroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationFolderRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationReferenceRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationSubTotalRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.ResidualValueRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.CurrencyConversionRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder.CurrencyFolderRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position.AccountHierarchyFolderRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position.AccountHierarchyTotalLineRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position.FormulaRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position.PositionRQLCapable;
import com.calnolio.summa.database.model.financial.rql.reference.ReferencePositionRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerFolderRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.InvalidDataException;
import ln.base_data.collection.ReadableDataMap;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_encode.DecodingException;

import lombok.SneakyThrows;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance holds the results of exactly one search, run in the constructor; searching again
 * needs a new instance, because search() is private and called only from there.
 */
public class SearchDelegate {

	/**
	 * Maps each requested type to the model class the search is limited to. search() reads it with
	 * get, so a type with no entry yields null, and that null is passed to setClazz as it is. The
	 * map is public, static and mutable, so a change made anywhere affects every later search.
	 */
	public static Map<RequestedAttributableType, Class> attributableTypeClassMap = new HashMap<>();
	static {
		attributableTypeClassMap.put(RequestedAttributableType.TRANSACTION_CATEGORY, TransactionCategoryRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.TRANSACTION_GROUP, TransactionGroupRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.TRANSACTION_TYPE, PostingTransactionTypeRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.QUERY_TRANSACTION_TYPE, QueryTransactionTypeRQLCapable.class);

		attributableTypeClassMap.put(RequestedAttributableType.DATA_LEVEL_FOLDER, TimeLevelFolderRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ACTUAL_DATA_LEVEL, ActualTimeLevelRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.PLANNING_DATA_LEVEL, PlanningTimeLevelRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ADJUSTMENT_LEVEL, DefaultValuationLevelRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.CONSOLIDATION_ADJUSTMENT_LEVEL, ConsolidationValuationLevelRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ADJUSTMENT_LEVEL_GROUP, ValuationLevelGroupRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ADJUSTMENT_LEVEL_FOLDER, ValuationLevelFolderRQLCapable.class);

		attributableTypeClassMap.put(RequestedAttributableType.TRANSACTON_CURRENCY, TransactionCurrencyRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.DISPLAY_CURRENCY, DisplayCurrencyRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.CURRENCY_CONVERSION, CurrencyConversionRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.CURRENCY_FOLDER, CurrencyFolderRQLCapable.class);

		attributableTypeClassMap.put(RequestedAttributableType.ORGANISATION_GROUP, OrganisationGroupRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ORGANISATION_REFERENCE, OrganisationReferenceRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ORGANISATION_TOTAL_LINES, OrganisationSubTotalRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ORGANISATION_FOLDER, OrganisationFolderRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.RESIDUAL_VALUE, ResidualValueRQLCapable.class);

		attributableTypeClassMap.put(RequestedAttributableType.ACCOUNTING_AREA, AccountingAreaRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.COST_CENTER, BusinessUnitRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.COST_CENTER_GROUP, BusinessUnitGroupRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ACCOUNTING_AREA_FOLDER, AccountingAreaFolderRQLCapable.class);

		attributableTypeClassMap.put(RequestedAttributableType.CONSOLIDATION_DIMENSION, ConsolidationDimensionRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.CONSOLIDATION_DIMENSION_ELEMENT, ConsolidationDimensionElementRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.CONSOLIDATION_AREA, ConsolidationAreaRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.CONSOLIDATION_UNIT, ConsolidationUnitRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.CONSOLIDATION_UNIT_GROUP, ConsolidationUnitGroupRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.CONSOLIDATION_UNIT_TOTAL_LINES, ConsolidationUnitSubTotalRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.GROUP_FOLDER, GroupFolderRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.GROUP, GroupRQLCapable.class);

		attributableTypeClassMap.put(RequestedAttributableType.ACCOUNT, AccountRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.ITEM, PositionRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.LEDGER_FOLDER, AccountHierarchyFolderRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.LEDGER_TOTAL_LINES, AccountHierarchyTotalLineRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.FORMULA, FormulaRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.REFERENCE_ITEM, ReferencePositionRQLCapable.class);

		attributableTypeClassMap.put(RequestedAttributableType.PARTNER, LegalEntityPartnerRQLCapable.class);
		attributableTypeClassMap.put(RequestedAttributableType.PARTNER_FOLDER, LegalEntityPartnerFolderRQLCapable.class);
	}

	/**
	 * Null means the search is not limited to one class, and setClazz is then never called.
	 */
	@Nullable
	private final RequestedAttributableType attributableType;
	/**
	 * Criteria whose name and attributes the search matches in PART_OF mode.
	 */
	@NotNull
	private final NameAndAttributes nameAndAttributes;
	/**
	 * Filled only by search() during construction. getResults hands out this same set, so callers
	 * see it and can change it. HashSet keeps no fixed order, so the rows written from it come out
	 * in no set order.
	 */
	private Set<ResultContainer> results = new HashSet<>();

	/**
	 * The search runs inside the constructor, so any error it raises surfaces here and no instance
	 * is created.
	 */
	public SearchDelegate(@Nullable final RequestedAttributableType attributableType, @NotNull final NameAndAttributes nameAndAttributes) {
		this.attributableType = attributableType;
		this.nameAndAttributes = nameAndAttributes;
		search();
	}

	/**
	 * Returns the live set, not a copy. It is empty when nothing matched or when no hit was
	 * readable.
	 */
	public Set<ResultContainer> getResults() {
		return results;
	}

	@SneakyThrows
	private void search() {
		// create the request
		final NameAndAttributesSearchRequest request = NameAndAttributesSearchRequest
				.create();
		try {
			// The given name and attributes are matched in PART_OF mode. An InvalidDataException
			// from this call or from setClazz is rethrown unchanged.
			request.setNameAndAttributes(nameAndAttributes, AttributesSearchMode.PART_OF);

			if (attributableType != null) {
				// Limits the hits to the class mapped for the requested type.
				request.setClazz(attributableTypeClassMap.get(attributableType));
			}
		} catch (InvalidDataException e) {
			throw asException(e);
		}

		// perform search
		Iterator<Identifiable> iter = RQLAttributeSearch.findIdentifiables(request);
		// Each hit is checked and converted in turn. A failure on any one hit ends the whole
		// search, and because the constructor then throws, no partial results are returned.
		while (iter.hasNext()) {
			Identifiable identifiable = iter.next();
			// The cast expects every hit to be a Resource; any other type ends the search with a
			// ClassCastException.
			Resource resource = (Resource) identifiable;
			try {
				// Hits whose structure the caller may not read are skipped silently: they do not
				// appear in the results and are not reported.
				if (!resource.hasStructureReadAccess()) {
					continue;
				}
			} catch (final UnsupportedOperationException e) {
				// An UnsupportedOperationException from the access check is passed on as it is.
				throw asException(e);
			}
			// This local shadows the criteria field of the same name for the rest of the loop
			// body.
			final NameAndAttributes nameAndAttributes;
			try {
				nameAndAttributes = buildNameAndAttributes(identifiable);
				// The resource path becomes the result's element, paired with the name and
				// attributes just built.
				results.add(new ResultContainer(resource.getPath(), nameAndAttributes));
			} catch (InvalidDataException | DecodingException e) {
				// Conversion failures become an unchecked UnsupportedOperationException whose
				// message is "snh: " followed by the cause's message. The cause itself is not
				// attached.
				throw new UnsupportedOperationException("snh: " + e.getMessage());
			}
		}
	}

	/**
	 * An Attributable hit gets its name plus all of its attribute values; any other hit gets only
	 * its name.
	 */
	private NameAndAttributes buildNameAndAttributes(@NotNull Identifiable identifiable) throws InvalidDataException, DecodingException {
		if (identifiable instanceof Attributable) {
			Attributable attributable = (Attributable) identifiable;
			// Data type of each attribute key for this object's dimension type, used below to
			// choose how each raw value is converted.
			Map<String, Byte> allAttributeKeyDataType = ModelRoot.current().getAttributeModel().getAllAttributeDataTypesForKeys(attributable.getAttributableDimensionType());
			// Raw attribute values of this object, keyed by the same attribute keys.
			Map<String, Object> allAttributes = ModelRoot.current().getAttributeValueModel().getAttributeValueMap(attributable);
			return NameAndAttributes.valueOf(Name.valueOf(identifiable.getNameAsString()),
					convertMapToDataMap(allAttributes, allAttributeKeyDataType));
		} else {
			return NameAndAttributes.valueOf(Name.valueOf(identifiable.getNameAsString()));
		}
	}

	/**
	 * Builds a Text-keyed map with one entry per entry of javaMap, converting each value with the
	 * data type stored under the same key in attributeKeyType. For example, an entry "A" -> 5
	 * whose type under "A" is t becomes Text "A" -> convertToData(5, t). An empty javaMap gives an
	 * empty map. A key missing from attributeKeyType passes a null type to convertToData.
	 */
	public static ReadableDataMap<Text, Data> convertMapToDataMap(@NotNull Map<String, Object> javaMap, Map<String, Byte> attributeKeyType) throws InvalidDataException, DecodingException {
		ILinkedMapBuilder<Text, Data> mapBuilder = ILinkedMapBuilder.of();

		for (Map.Entry<String, Object> entry : javaMap.entrySet()) {
			String key = entry.getKey();
			Text textKey = Text.valueOf(key);
			// A conversion error is thrown from here and ends the whole build.
			Data attributeValue = AttributableUtil.convertToData(entry.getValue(), attributeKeyType.get(key));
			mapBuilder.inject(textKey, attributeValue);
		}
		return ReadableDataMap.valueOf(mapBuilder.build());
	}

	private static Exception asException(Exception e) {
		return e;
	}
}
