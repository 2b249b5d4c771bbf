/*
 * Serves the transaction type panel. The methods read panel data and tree nodes and create or
 * change categories, groups, user defined types and their attribute values. Oids resolve through
 * lookup, which checks the class and answers a missing or mismatched element with a
 * ServerAccessException, or through find, which answers null. The name check before creation
 * compares the new name with all elements of one kind only. Attribute maps go to the root's
 * attribute value model through updateAttributes, which skips null; updateTransactionGroup writes
 * them on the group itself instead.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.AbstractTransactionTypeImpl;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and edits transaction categories, groups and types of the transaction type model. Creating
 * an element whose name its kind already uses fails with {@value #NAME_ALREADY_IN_USE} unless the
 * caller forces it.
 */
public class TransactionTypeServletImpl extends AbstractIMDBServlet implements TransactionTypeServlet {

	/**
	 * Passed as the second argument of the ServerAccessException that checkNameUnused throws.
	 * ValuationLevelPanelServletImpl uses the same value.
	 */
	static final String NAME_ALREADY_IN_USE = "NameAlreadyInUse";

	@Override
	@NotNull
	public Map<String, Object> readPanelData(long oid) throws ServerAccessException {
		// Every element gets name, symbolKey and attributeValueMap. Type implementations, groups
		// and categories then each add their own keys.
		TransactionTypeModelElement element = lookup(oid, TransactionTypeModelElement.class);
		Map<String, Object> data = new HashMap<>();
		data.put("name", element.getNameData());
		data.put("symbolKey", element.getSymbol());
		// The attribute values are copied into a new HashMap, so the returned map is not the one
		// the model handed back.
		data.put("attributeValueMap", new HashMap<>(attributeValueModel().getAttributeValueMap(element)));
		if (element instanceof AbstractTransactionTypeImpl) {
			AbstractTransactionTypeImpl type = (AbstractTransactionTypeImpl) element;
			data.put("typeLabelKey", type.getTypeDescription());
			data.put("color", type.getColor());
			data.put("showAlways", type.isShowAlways());
			data.put("descriptionMediaDocument", type.getMediaDocument());
			// query types are computed by the model; only their name is the user's
			data.put("PROPERTIES_EDITABLE", !type.isQueryTransactionType());
		} else if (element instanceof TransactionGroup) {
			TransactionGroup group = (TransactionGroup) element;
			data.put("typeLabelKey", group.getType());
			// view turns an unset type into null, so a missing link arrives as a null entry rather
			// than a missing key.
			data.put("differingStartValuesTransactionType", view(group.getDifferingStartValuesTransactionType()));
			data.put("consolidationInitialTransactionType", view(group.getInitialConsolidationTransactionType()));
			data.put("consolidationEndTransactionType", view(group.getEndConsolidationTransactionType()));
			// putCategoryData runs after symbolKey was put, so for a group it overwrites symbolKey
			// with the category's symbol. A group without a category keeps its own.
			putCategoryData(data, group.getTransactionCategory());
		} else if (element instanceof TransactionCategory) {
			data.put("typeLabelKey", ((TransactionCategory) element).getType());
			// For a category, the transactionCategory entry is a view of the category itself, and
			// symbolKey is rewritten with the same symbol.
			putCategoryData(data, (TransactionCategory) element);
		}
		return data;
	}

	@Override
	@Nullable
	public TreeDataNode readTreeDataNode(long oid) {
		Identifiable element = find(oid);
		// Never throws: an unknown oid or an element outside the transaction type model both give
		// null.
		return element instanceof TransactionTypeModelElement ? element.createTreeDataNode() : null;
	}

	@Override
	public Map<AssignmentTableContainer.Assignment, IdentifiableView> createUserDefinedTransactionTypes(long parentOID,
			Map<AssignmentTableContainer.Assignment, IdentifiableView> target2AssignmentsMap) throws ServerAccessException {
		// Each entry gets a new user defined type named after the assignment's source name, and
		// its view is written back into the given map, which is then returned. No name check runs
		// here, so equal source names give equally named types.
		TransactionGroup group = groupOf(parentOID);
		for (Map.Entry<AssignmentTableContainer.Assignment, IdentifiableView> entry : target2AssignmentsMap.entrySet()) {
			NameAndAttributes name = NameAndAttributes.valueOf(Name.safeValueOf(entry.getKey().getSourceName()));
			entry.setValue(UserDefinedTransactionType.create(name, true, group).createIdentifiableView());
		}
		return target2AssignmentsMap;
	}

	/**
	 * The two OIDs after the attributes name the addition and the separation transaction type of
	 * the category.
	 */
	@Override
	public void updateTransactionCategory(long categoryOID, NameData nameData, Map<String, Object> attributesMap,
			long additionOID, long separationOID, @NotNull Symbol symbol) throws ServerAccessException {
		// Both type oids are looked up only after the name and symbol are set. An oid that names
		// no TransactionType therefore fails with those two changes already made.
		TransactionCategory category = lookup(categoryOID, TransactionCategory.class);
		category.setName(nameData);
		category.setSymbol(symbol);
		category.setAdditionTransactionType(lookup(additionOID, TransactionType.class));
		category.setSeparationTransactionType(lookup(separationOID, TransactionType.class));
		updateAttributes(category, attributesMap);
	}

	@Override
	public void createUserDefinedTransactionType(long parentOID, NameAndAttributes nameAndAttributes, boolean force,
			Map<String, Object> attributesMap) throws ServerAccessException {
		TransactionGroup group = groupOf(parentOID);
		if (!force) {
			// Only types are collected, from every group of every category, so a name that a group
			// or category uses doesn't block a new type. Both casts throw a ClassCastException for
			// objects of another class.
			List<TransactionTypeModelElement> types = new ArrayList<>();
			for (TransactionCategory category : model().getTransactionCategories()) {
				for (TransactionGroup g : category.getTransactionGroups()) {
					for (TransactionType type : g.getTransactionTypes()) {
						types.add((TransactionTypeModelElement) type);
					}
				}
			}
			checkNameUnused((NameData) nameAndAttributes, types);
		}
		updateAttributes(UserDefinedTransactionType.create(nameAndAttributes, true, group), attributesMap);
	}

	/**
	 * groupCount groups are created in the new category (at least one); the first one holds the
	 * default transaction type, each further one a new user defined transaction type.
	 */
	@Override
	public void createTransactionCategory(NameAndAttributes nameAndAttributes, boolean force, int groupCount,
			@NotNull Symbol symbol, Map<String, Object> attributesMap) throws ServerAccessException {
		if (!force) {
			// The new name is compared only with the existing categories.
			checkNameUnused((NameData) nameAndAttributes, new ArrayList<TransactionTypeModelElement>(model().getTransactionCategories()));
		}
		// The loop starts at 1 and creates groupCount minus 1 further groups. For example,
		// groupCount 3 runs i = 1 and 2 and adds two groups; 0 and 1 add none. All added groups
		// get the same fixed translated name.
		TransactionCategory category = new TransactionCategory(nameAndAttributes, true, symbol);
		for (int i = 1; i < groupCount; i++) {
			new TransactionGroup(category, (NameData) NameAndAttributes.valueOf(
					UIName.DE("Bewegungsartengruppe").translateToName()), false);
		}
		updateAttributes(category, attributesMap);
	}

	/**
	 * The OIDs after the group's own name, in order: its category, the differing start values
	 * type, the addition and separation types (of the category), and the initial and end
	 * consolidation types.
	 */
	@Override
	public void updateTransactionGroup(long groupOID, long categoryOID, long differingStartValuesOID, long additionOID,
			long separationOID, long initialConsolidationOID, long endConsolidationOID, NameData nameData,
			@NotNull Symbol symbol, Map<String, Object> attributeValuesMap) throws ServerAccessException {
		// The group and category lookups run before any change. The five type lookups run after
		// the name, symbol and parent are set, so a bad type oid leaves those already changed.
		TransactionGroup group = lookup(groupOID, TransactionGroup.class);
		TransactionCategory category = lookup(categoryOID, TransactionCategory.class);
		group.setName(nameData);
		group.setSymbol(symbol);
		// setParent moves the group into the given category. The addition and separation types are
		// then set on that category, not on the group's previous one.
		group.setParent(category);
		group.setDifferingStartValuesTransactionType(lookup(differingStartValuesOID, TransactionType.class));
		group.setInitialConsolidationTransactionType(lookup(initialConsolidationOID, TransactionType.class));
		group.setEndConsolidationTransactionType(lookup(endConsolidationOID, TransactionType.class));
		category.setAdditionTransactionType(lookup(additionOID, TransactionType.class));
		category.setSeparationTransactionType(lookup(separationOID, TransactionType.class));
		// Attribute values here go to the group's own updateAttributeValues rather than through
		// updateAttributes; a null map is skipped the same way.
		if (attributeValuesMap != null) {
			group.updateAttributeValues(attributeValuesMap);
		}
	}

	@Override
	public void updateDescriptionMediaDocument(long objectID, @Nullable MediaDocument document) throws ServerAccessException {
		// The oid must name a type implementation; a group or category fails the lookup.
		lookup(objectID, AbstractTransactionTypeImpl.class).setDescriptionMediaDocument(document);
	}

	@Override
	public void updateTransactionTypeProperties(long mtOID, byte mtColor, boolean mtAlwaysShown) throws ServerAccessException {
		AbstractTransactionTypeImpl type = lookup(mtOID, AbstractTransactionTypeImpl.class);
		type.setColor(mtColor);
		type.setShowAlways(mtAlwaysShown);
	}

	/**
	 * The element is the container's node OID, or its object ID where no node is given. Color and
	 * show-always are applied only where the properties are editable.
	 */
	@Override
	public void updateBulkChanges(@NotNull TransactionContainer tranCon) throws ServerAccessException {
		// A node oid of 0 means none was given. For example, node 0 and object 42 give 42, while
		// node 7 and object 42 give 7.
		long oid = tranCon.getNodeOID() != 0L ? tranCon.getNodeOID() : tranCon.getObjectID();
		TransactionTypeModelElement element = lookup(oid, TransactionTypeModelElement.class);
		// A null NameData leaves the name unchanged. Otherwise the container's force flag picks
		// forceName over setName.
		if (tranCon.getNameData() != null) {
			if (tranCon.getForceNameChange()) {
				element.forceName(tranCon.getNameData());
			} else {
				element.setName(tranCon.getNameData());
			}
		}
		if (element instanceof AbstractTransactionTypeImpl) {
			AbstractTransactionTypeImpl type = (AbstractTransactionTypeImpl) element;
			// The description is passed on even when the container holds null.
			type.setDescriptionMediaDocument(tranCon.getDescriptionMediaDocument());
			// The container's flag decides, not the type's isQueryTransactionType; readPanelData
			// sends that flag as PROPERTIES_EDITABLE.
			if (tranCon.getPropertiesEditable()) {
				type.setColor(tranCon.getColor());
				type.setShowAlways(tranCon.getShowAlways());
			}
		}
		// Runs for every element kind; a null map changes nothing.
		updateAttributes(element, tranCon.getAttributeValueMap());
	}

	private static void putCategoryData(@NotNull Map<String, Object> data, @Nullable TransactionCategory category) {
		// With no category, none of the category keys are added.
		if (category == null) {
			return;
		}
		data.put("transactionCategory", category.createIdentifiableView());
		// a group's panel edits its category's symbol (TransactionGroup.setSymbol); the group's own is the folder
		data.put("symbolKey", category.getSymbol());
		data.put("additionTransactionType", view(category.getAdditionTransactionType()));
		data.put("separationTransactionType", view(category.getSeparationTransactionType()));
	}

	@Nullable
	private static IdentifiableView view(@Nullable TransactionType type) {
		return type == null ? null : type.createIdentifiableView();
	}

	/** The group itself, or the first group of a category. */
	@NotNull
	private static TransactionGroup groupOf(long oid) throws ServerAccessException {
		// A category with a default group answers that group. Otherwise the oid must name a group
		// itself, so a category without a default group and an unknown oid both end in the
		// not-found error.
		Identifiable parent = find(oid);
		if (parent instanceof TransactionCategory && ((TransactionCategory) parent).getDefaultTransactionGroup() != null) {
			return ((TransactionCategory) parent).getDefaultTransactionGroup();
		}
		return lookup(oid, TransactionGroup.class);
	}

	private static void updateAttributes(@NotNull TransactionTypeModelElement element, @Nullable Map<String, Object> values) {
		if (values != null) {
			attributeValueModel().updateAttributeValues(element, values);
		}
	}

	private static void checkNameUnused(@NotNull NameData nameData, @NotNull List<? extends TransactionTypeModelElement> elements)
			throws ServerAccessException {
		for (TransactionTypeModelElement element : elements) {
			// The whole NameData is compared with equals, and the first equal element throws.
			if (nameData.equals(element.getNameData())) {
				throw new ServerAccessException(UIText.textDE("Der Name '%1' wird bereits verwendet. Soll das Element trotzdem angelegt werden?")
						.param("%1", (Data) nameData).build(), NAME_ALREADY_IN_USE);
			}
		}
	}

	@NotNull
	private static com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel model() {
		return SummaRoot.current().getTransactionTypeModel();
	}

	@NotNull
	private static AttributeValueModel attributeValueModel() {
		return SummaRoot.current().getAttributeValueModel();
	}

	@Nullable
	private static Identifiable find(long oid) {
		// An unknown oid gives null instead of an exception.
		return IdentifiableManager.current().<Identifiable>getIdentifiableOptional(oid).orElse(null);
	}

	@NotNull
	private static <T> T lookup(long oid, @NotNull Class<T> type) throws ServerAccessException {
		Identifiable identifiable = find(oid);
		// isInstance is false for null, so a missing oid and an element of another class both get
		// the same not-found message showing the oid.
		if (!type.isInstance(identifiable)) {
			throw new ServerAccessException(UIText.textDE("Das Element %1 wurde nicht gefunden.")
					.param("%1", (Data) Text.valueOf(String.valueOf(oid))).build());
		}
		return type.cast(identifiable);
	}
}
