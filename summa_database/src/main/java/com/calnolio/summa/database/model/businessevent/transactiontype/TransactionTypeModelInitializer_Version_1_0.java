/*
 * Builds the transaction type model from a version 1.0 XML file, using XMLRestoreContext to
 * resolve object IDs to objects already created. initTransactionTypeModelByReader first reads the
 * default transaction type and every TransactionType element, then creates four fixed
 * non-categorized query types, then reads the categories. Category groups look their types up by
 * oid, so the types must exist before the categories are read. After that it wires counter booking
 * types into three of the fixed categories and adds start, change and end query types for each
 * group of the asset category.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.sarah.database.model.attribute.LegacyAttributeModelInitializer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.FormatUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class TransactionTypeModelInitializer_Version_1_0 {

	private TransactionTypeModelInitializer_Version_1_0() {
		throw new UnsupportedOperationException("Not meant to be instantiated!");
	}

	/**
	 * Any reference that cannot be resolved, and any unknown category oid or type code, ends the
	 * import with a runtime exception.
	 */
	public static void initTransactionTypeModelByReader(XMLFileReader reader) {

		TransactionTypeModel transactionTypeModel = SummaRoot.current().getTransactionTypeModel();

		LNElement cloneRootElement = reader.getRootElement();
		LNElement defaultTransactionTypeElement = cloneRootElement.getChild("DefaultTransactionType");
		// The default type goes through the same reader as the ordinary types; its element name is
		// what makes readTransactionType build a DefaultTransactionType.
		readTransactionType(defaultTransactionTypeElement);

		// transaction types
		for (LNElement transactionTypeElement : (List<LNElement>) (List) reader.getRootElement().getChildren("TransactionType")) {
			readTransactionType(transactionTypeElement);
		}

		// create NonCategorizedQueryTransactionTypes
		new NonCategorizedQueryTransactionType(1511, 1, QueryTransactionTypeValueType.Default);
		// Together with the call above, these create query types with the fixed object IDs 1511 to
		// 1514 and numbers 1 to 4, for the Default, Start, Change and End value types.
		new NonCategorizedQueryTransactionType(1512, 2, QueryTransactionTypeValueType.Start);
		new NonCategorizedQueryTransactionType(1513, 3, QueryTransactionTypeValueType.Change);
		new NonCategorizedQueryTransactionType(1514, 4, QueryTransactionTypeValueType.End);

		// transaction categories
		for (LNElement transactionCategoryElement : (List<LNElement>) (List) reader.getRootElement().getChildren("TransactionCategory")) {
			// Each category reads its own groups, which resolve transaction types by oid, so this
			// loop has to follow the type reading above.
			TransactionCategory transactionCategory = readTransactionCategory(transactionCategoryElement);
			transactionTypeModel.addTransactionCategory(transactionCategory);
		}

		// apply counter booking transaction types
		TransactionCategory anlagenbuchung = (TransactionCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(assetCategoryOid);
		// These lookups, and the one above, use the fixed category oids, so a file without the
		// asset, accrual or credit category fails here with a runtime exception.
		TransactionCategory abschreibungsbuchung = (TransactionCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(accrualCategoryOid);
		TransactionCategory tilgung = (TransactionCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(creditCategoryOid);

		// Each category gets an addition type and a separation type from named children of the
		// root element. For example, the asset category takes them from
		// TransactionTypeCounterBookingAsset and TransactionTypeCounterBookingAdjustment.
		applyCounterBookingTypes(anlagenbuchung, cloneRootElement, "TransactionTypeCounterBookingAsset",
				"TransactionTypeCounterBookingAdjustment");
		applyCounterBookingTypes(abschreibungsbuchung, cloneRootElement, "TransactionTypeCounterBookingConsumption",
				"TransactionTypeCounterBookingAllocation");
		applyCounterBookingTypes(tilgung, cloneRootElement, "TransactionTypeCounterBookingLiquidation",
				"TransactionTypeCounterBookingBorrowing");

		// add synthetic transaction types for query value evaluation
		for (TransactionGroup transactionGroup : anlagenbuchung.getTransactionGroups()) {
			// Only groups of the asset category get these three synthetic query types; groups of
			// other categories get none.
			new CategorizedQueryTransactionType(transactionGroup, QueryTransactionTypeValueType.Start);
			new CategorizedQueryTransactionType(transactionGroup, QueryTransactionTypeValueType.Change);
			new CategorizedQueryTransactionType(transactionGroup, QueryTransactionTypeValueType.End);
		}
	}

	/**
	 * A missing child element leaves that side of the category unset. A present element must carry
	 * an oid that resolves to a TransactionType.
	 */
	private static void applyCounterBookingTypes(TransactionCategory transactionCategory, LNElement ce, String additionName, String separationName) {
		LNElement additionRef = ce.getChild(additionName);
		if (additionRef != null) {
			transactionCategory.setAdditionTransactionType((TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(additionRef, "oid"));
		}

		LNElement separationRef = ce.getChild(separationName);
		if (separationRef != null) {
			transactionCategory.setSeparationTransactionType((TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(separationRef, "oid"));
		}
	}

	private static TransactionCategory readTransactionCategory(LNElement e) {

		long oid = XMLRestoreContext.getObjectID(e, "oid");
		String name = XMLUtil.getString(e, "name");

		TransactionCategory tc = new TransactionCategory(oid, (NameData) NameAndAttributes.valueOf(Name.valueOf(name)));

		// The oid picks the icon: the four named category oids and 1510 each get their own symbol,
		// and any other oid throws, so only these five categories are accepted from a 1.0 file.
		if (oid == assetCategoryOid) { tc.setSymbol(Symbol.ACCOUNT_ASSET_16); }
		else if (oid == accrualCategoryOid) { tc.setSymbol(Symbol.ACCOUNT_ACCRUAL_16); }
		else if (oid == equityCategoryOid) { tc.setSymbol(Symbol.ACCOUNT_EQUITY_16); }
		else if (oid == creditCategoryOid) { tc.setSymbol(Symbol.ACCOUNT_CREDIT_16); }
		else if (oid == 1510) { tc.setSymbol(Symbol.DEFAULT_TRANSACTION_CATEGORY_16); }
		else { throw new IllegalStateException("snh: unknown legacy transaction category oid!"); }

		// Groups are attached to the category through setParent before completeInitialization
		// runs, so initialization sees all of them.
		for (LNElement tg : (List<LNElement>) (List) e.getChildren("TransactionGroup")) {
			TransactionGroup test = readTransactionGroup(tg);
			test.setParent(tc);
		}

		tc.completeInitialization();
		return tc;
	}

	private static TransactionGroup readTransactionGroup(LNElement element) {

		long oid = XMLRestoreContext.getObjectID(element, "oid");
		String name = XMLUtil.getString(element, "name");

		TransactionGroup result = new TransactionGroup(oid, NameAndAttributes.valueOf(Name.valueOf(name)));

		// add transactionType referenes
		for (LNElement ttRef : (List<LNElement>) (List) element.getChildren("TransactionType")) {
			// Each referenced type must already have been created by readTransactionType, or the
			// lookup throws.
			TransactionType tt = (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(ttRef, "oid");
			result.addTransactionType(tt);
		}

		// apply consolidation transactionTypes
		TransactionType initCT = (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "initialConsolidationTransactionType");
		// Both consolidation types are required attributes, while
		// differingStartValuesTransactionTypeOID is read only when present.
		result.setInitialConsolidationTransactionType(initCT);
		TransactionType endCT = (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "endConsolidationTransactionType");
		result.setEndConsolidationTransactionType(endCT);

		if (XMLUtil.containsAttribute(element, "differingStartValuesTransactionTypeOID")) {
			TransactionType differingStartValuesTransactionType = (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "differingStartValuesTransactionTypeOID");
			result.setDifferingStartValuesTransactionType(differingStartValuesTransactionType);
		}

		if (XMLUtil.containsAttribute(element, "shortName")) {
			// Only groups of the asset category take the short name as their name
			long transactionCategoryOID = XMLUtil.getLong(element, "transactionCategoryOID");

			if (transactionCategoryOID == assetCategoryOid) {
				// Asset category, keep the current name as legacy long name and use the short name as name
				String shortName = XMLUtil.getString(element, "shortName");
				// The current name is saved as the legacy long name before setName replaces it
				// with the short name; swapping these two steps would store the short name as the
				// legacy name.
				LegacyAttributeModelInitializer.addLegacyLongName(result, result.getNameData().getGlobalName().stringValue());
				result.setName((NameData) Name.safeValueOf(shortName));
			}

		}

		return result;
	}

	private static TransactionType readTransactionType(LNElement element) {
		// Only codes 3 and 2 are accepted; any other value throws.
		byte transactionTypeType = XMLUtil.getByte(element, "type");
		AbstractTransactionTypeImpl result;

		// Code 3 covers both the default and the user-defined type, told apart by element name. A
		// DefaultTransactionType element builds from the element itself, and any other name goes
		// through readUserDefinedTransactionType.
		switch (transactionTypeType) {
		case 3:
			// default
			// user defined
			if (element.getName().equals("DefaultTransactionType")) {
				result = new DefaultTransactionType(element);
			} else {
				result = readUserDefinedTransactionType(element);
			}
			break;
		case 2:
			// currency difference
			result = readCurrencyDifferenceTransactionType(element);
			break;
		default:
			throw new RuntimeException("unknown legacy TransactionType type: " + transactionTypeType);
		}

		// With an id, the name becomes the id formatted by formatLegacyId, a space and the
		// shortName attribute. This replaces the name taken from the name attribute.
		if (XMLUtil.containsAttribute(element, "id")) {
			int id = XMLUtil.getInteger(element, "id");
			String shortName = XMLUtil.getString(element, "shortName");

			result.setName(
					(NameData) Name.safeValueOf(formatLegacyId(id) + " " + shortName)
					);
		}

		if (XMLUtil.containsAttribute(element, "longName")) {
			String legacyName = XMLUtil.getString(element, "longName");
			// An empty longName falls back to the current name, which at this point already
			// includes any id-based rename above.
			if (legacyName.length() == 0) {
				// use current name
				legacyName = result.getNameAsString();
			}

			LegacyAttributeModelInitializer.addLegacyLongName(result, legacyName);
		}

		return result;
	}

	private static AbstractTransactionTypeImpl readUserDefinedTransactionType(LNElement transactionTypeElement) {
		long oid = XMLRestoreContext.getObjectID(transactionTypeElement, "oid");
		String name = XMLUtil.getString(transactionTypeElement, "name");
		// A missing showTransactionType attribute counts as true; true maps to color 1 and false
		// to color 2.
		boolean showTransactionType = XMLUtil.getBoolean(transactionTypeElement, "showTransactionType", true);

		UserDefinedTransactionType result = new UserDefinedTransactionType(oid, (NameData) NameAndAttributes.valueOf(Name.valueOf(name)));
		result.setColor(showTransactionType ? (byte) 1 : (byte) 2);
		result.setDescriptionMediaDocument(PersistentMediaDocument.toMediaDocument(PersistentMediaDocument.fromXMLElement(transactionTypeElement, "DescriptionMediaDocument",
				"description", result.getObjectID())));

		// Every type read this way gets showAlways set to false, whatever the file says.
		result.setShowAlways(false);

		return result;
	}

	/**
	 * Works like readUserDefinedTransactionType except for the class it creates.
	 */
	private static AbstractTransactionTypeImpl readCurrencyDifferenceTransactionType(LNElement transactionTypeElement) {

		long oid = XMLRestoreContext.getObjectID(transactionTypeElement, "oid");

		String name = XMLUtil.getString(transactionTypeElement, "name");
		boolean showTransactionType = XMLUtil.getBoolean(transactionTypeElement, "showTransactionType", true);

		CurrencyDifferenceTransactionType result = new CurrencyDifferenceTransactionType(oid, (NameData) NameAndAttributes.valueOf(Name.valueOf(name)));
		result.setColor(showTransactionType ? (byte) 1 : (byte) 2);
		result.setDescriptionMediaDocument(PersistentMediaDocument.toMediaDocument(PersistentMediaDocument.fromXMLElement(transactionTypeElement, "DescriptionMediaDocument",
				"description", result.getObjectID())));

		result.setShowAlways(false);

		return result;
	}

	private static String formatLegacyId(int id) {
		// Formats the id through FormatUtil with width 3 and fill character '0'.
		return FormatUtil.getStringForInteger(id, 3, '0');
	}

	/**
	 * Fixed category oids. They are compared with the oid of category elements and the
	 * transactionCategoryOID of groups, and used to look up the categories for counter booking.
	 */
	final private static long assetCategoryOid = 1520;
	final private static long accrualCategoryOid = 1530;
	final private static long equityCategoryOid = 1540;
	final private static long creditCategoryOid = 1550;
}
