/*
 * Ties the group hierarchy to the generic element import and export of ElementHandler, with all
 * tree access going through the GroupFacade of the current SummaRoot. On import, doCreateElement
 * resolves the parent and chooses a facade factory by the row's type, and for folders by the kind
 * of parent; it then places the new element. moveElement re-parents an element after a cycle
 * check. On export, createOutputElement, typeOf and the entry writer for dimension elements
 * produce the rows, including transaction currency and partner. The nested interfaces are mixins
 * for column handlers on these rows: they pick the right handler, get the row's element, read
 * optional columns and look up currencies and partners by name or object ID.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.GroupFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElementFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.GroupFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeBuilder;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Import/export handler for the group hierarchy (groups, consolidation dimensions and their
 * elements, consolidation areas and units). Areas and units need more than a name (currency,
 * ledger, represented element), so rows of those types are written on output only.
 */
public class GroupElementHandler extends ElementHandler<ConsolidationAreaElement> implements StructureColumnHandler.TransactionCurrencyHandler {

	/**
	 * Category value that identifies the rows of this handler; it is package-visible, unlike the
	 * type names below.
	 */
	static final String CATEGORY = "Groups";
	/**
	 * Type names that doCreateElement matches on import and typeOf produces on export. TYPE_AREA
	 * and TYPE_UNIT are used only by typeOf and structureColumnMatchesType, so rows of those types
	 * cannot be created here.
	 */
	private static final String TYPE_FOLDER = "Folder";
	private static final String TYPE_GROUP = "Group";
	private static final String TYPE_DIMENSION = "ConsolidationDimension";
	private static final String TYPE_DIMENSION_ELEMENT = "ConsolidationDimensionElement";
	private static final String TYPE_AREA = "ConsolidationArea";
	private static final String TYPE_UNIT = "ConsolidationUnit";
	private static final String TYPE_UNIT_GROUP = "ConsolidationUnitGroup";
	private static final String TYPE_SUB_TOTAL = "SubTotal";

	public GroupElementHandler(Set<String> additionalColumnsForOutput) {
		super(additionalColumnsForOutput);
	}

	/**
	 * Looked up from SummaRoot.current() on every call, so each hook works on the facade of the
	 * current root.
	 */
	private static GroupFacade facade() {
		return SummaRoot.current().getGroupFacade();
	}

	/**
	 * For example, column "Partner" with type "ConsolidationArea" gives false, while
	 * "DefaultCurrency" with the same type gives true. Any column other than these three gives
	 * false.
	 */
	@Override
	protected boolean structureColumnMatchesType(@NotNull String type, @NotNull String column) {
		// The transaction currency belongs to areas and dimension elements, the partner to
		// dimension elements.
		if (column.equals("TransactionCurrency") || column.equals("DefaultCurrency")) {
			return type.equals(TYPE_AREA) || type.equals(TYPE_DIMENSION_ELEMENT);
		}
		return column.equals("Partner") && type.equals(TYPE_DIMENSION_ELEMENT);
	}

	@Override
	public String getCategory() {
		return CATEGORY;
	}

	@Override
	protected AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.CONSOLIDATIONUNITS;
	}

	@Override
	public long getWorkspaceOID() {
		return facade().getObjectID();
	}

	@NotNull
	@Override
	public Data getWorkspaceName() {
		// A fixed German display name; unlike the ID above, it is not taken from the facade.
		return UIName.DE("Konzerne");
	}

	/**
	 * Checks only the type: anything that is not a ConsolidationAreaElement is rejected with an
	 * error naming its object ID and this category.
	 */
	@Override
	protected ConsolidationAreaElement checkAccessibility(Identifiable identifiable, boolean checkWritePermission)
			throws LNActionException {
		if (!(identifiable instanceof ConsolidationAreaElement)) {
			throw LNActionException.createInternalError(UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!")
					.param("%1", identifiable.getObjectID())
					.param("%2", Text.valueOf(CATEGORY)).build());
		}
		return (ConsolidationAreaElement) identifiable;
	}

	@Override
	protected boolean supportsAttributables() {
		return true;
	}

	@Override
	protected ElementType getElementType() {
		// Compares by identity with the facade's root, so only that one element is the
		// non-changeable root.
		return getElement() == facade().getRoot() ? ElementType.ROOT_NON_CHANGEABLE : ElementType.NON_ROOT;
	}

	@Override
	protected void fillDeepIdentifiableList(List<ConsolidationAreaElement> deepList, ConsolidationAreaElement element) {
		// Pre-order: each element before its children, in sortable-child order.
		deepList.add(element);
		// The recursion goes as deep as the tree, one call per level.
		for (ConsolidationAreaElement child : element.getChildParentSupport().getSortableChildren()) {
			fillDeepIdentifiableList(deepList, child);
		}
	}

	@Override
	protected Iterator<? extends Attributable> getAllIdentifiables() {
		return facade().getAllAttributables();
	}

	/**
	 * Parent lookup, the write check and the name check all run before any facade call, and a row
	 * without a parent value creates under the facade's root. A group needs a group-folder parent
	 * (asGroupFolder), and a folder needs a parent kind that createFolder knows. Dimensions,
	 * dimension elements, unit groups and subtotals are passed to the facade with the parent as
	 * found, with no parent check here.
	 */
	@Override
	protected ConsolidationAreaElement doCreateElement(String type, @NotNull Name name, String parentColumn, String parentValue,
			int position, @NotNull StructureColumnHandler columnHandler, @NotNull RowContext<ElementHandler<?>> rowContext)
			throws LNActionException {
		ConsolidationAreaElement parent = parentValue != null
				? searchIdentifiableThrowException(parentColumn, parentValue, PermissionCheckType.WRITE, rowContext.getAttributableCache())
				: facade().getRoot();
		checkWriteAccess(parent);
		// The name is cast to NameData, so a Name of another implementation fails with
		// ClassCastException before anything is created.
		checkNameNotEmpty((NameData) name);
		NameData nameData = (NameData) name;
		ConsolidationAreaElement created;
		if (Util.equals(type, TYPE_FOLDER)) {
			created = createFolder(nameData, parent);
		} else if (Util.equals(type, TYPE_GROUP)) {
			created = facade().createGroup(nameData, asGroupFolder(parent, type), true);
		} else if (Util.equals(type, TYPE_DIMENSION)) {
			created = facade().createConsolidationDimension(nameData, parent, true);
		} else if (Util.equals(type, TYPE_DIMENSION_ELEMENT)) {
			created = facade().createConsolidationDimensionElement(nameData, parent, true, true);
		} else if (Util.equals(type, TYPE_UNIT_GROUP)) {
			created = facade().createConsolidationUnitGroup(nameData, parent, true);
		} else if (Util.equals(type, TYPE_SUB_TOTAL)) {
			// Subtotals take the name together with its attributes instead of the plain NameData
			// used by the other types.
			created = facade().createConsolidationUnitSubTotal(NameAndAttributes.valueOf(name), parent, true);
		} else {
			throw LNActionException.createInternalError(
					UIText.textDE("Für die Kategorie 'Groups' wurde der unbekannte Typ '%1' für die Neuanlage angegeben!")
							.param("%1", Text.safeValueOf(type)).build());
		}
		// Runs after creation, so the new element is moved to the requested position among the
		// parent's sortable children.
		placeChild(parent, created, position);
		return created;
	}

	/** A folder of the kind its parent holds: group, dimension, dimension element or area folder. */
	private static ConsolidationAreaElement createFolder(NameData name, ConsolidationAreaElement parent) throws LNActionException {
		// The parent's class is tested in this order. A group folder gives a group folder, a group
		// or a dimension folder gives a dimension folder, a dimension or a dimension-element
		// folder gives a dimension-element folder, and an area folder gives an area folder. For
		// example, a Folder row under a group becomes a consolidation dimension folder; any other
		// parent throws.
		if (parent instanceof GroupFolder) {
			return facade().createGroupFolder(name, (GroupFolder) parent, true);
		}
		if (parent instanceof Group || parent instanceof ConsolidationDimensionFolder) {
			return facade().createConsolidationDimensionFolder(name, parent, true);
		}
		if (parent instanceof ConsolidationDimension || parent instanceof ConsolidationDimensionElementFolder) {
			return facade().createConsolidationDimensionElementFolder(name, parent, true);
		}
		if (parent instanceof ConsolidationAreaFolder) {
			return facade().createConsolidationAreaFolder(name, parent, true);
		}
		throw LNActionException.createInternalError(UIText.textDE("Das Element '%1' ist nicht als Parent für Ordner geeignet!")
				.param("%1", parent.getName()).build());
	}

	/**
	 * Only a GroupFolder parent is accepted for a new group; the cast result is what createGroup
	 * takes.
	 */
	private static GroupFolder asGroupFolder(ConsolidationAreaElement parent, String type) throws LNActionException {
		if (parent instanceof GroupFolder) {
			return (GroupFolder) parent;
		}
		throw LNActionException.createInternalError(UIText.textDE("Das Element '%1' ist nicht als Parent für den Typ '%2' geeignet!")
				.param("%1", parent.getName()).param("%2", Text.safeValueOf(type)).build());
	}

	@Override
	protected void moveElement(String parentColumn, String parentValue, int position, @NotNull RowContext<ElementHandler<?>> rowContext)
			throws LNActionException {
		// The literal "[ROOT]" in the parent column selects the facade's root; any other value is
		// searched with write permission.
		ConsolidationAreaElement newParent = Util.equals(parentValue, "[ROOT]")
				? facade().getRoot()
				: searchIdentifiableThrowException(parentColumn, parentValue, PermissionCheckType.WRITE, rowContext.getAttributableCache());
		ConsolidationAreaElement element = getElement();
		// The parent is changed only when it differs; otherwise only the position among the
		// current siblings is adjusted below.
		if (!Util.equals(element.getChildParentSupport().getParent(), newParent)) {
			// Walks up from the new parent, so an element never becomes its own ancestor.
			for (ConsolidationAreaElement p = newParent; p != null; p = p.getChildParentSupport().getParent()) {
				// For example, moving a group under a dimension inside it: the walk up from that
				// dimension reaches the group and throws before setParent is called.
				if (Util.equals(p, element)) {
					throw LNActionException.createInternalError(
							UIText.textDE("Das Element '%1' kann nicht als sein eigener Vorgänger fungieren!")
									.param("%1", element.getName()).build());
				}
			}
			element.getChildParentSupport().setParent(newParent);
		}
		// Runs in both cases, so a row that names the current parent still reorders the element.
		placeChild(newParent, element, position);
	}

	private static void placeChild(ConsolidationAreaElement parent, ConsolidationAreaElement child, int position) {
		// The child is moved only when calcInsertChildIndex returns an index other than -1; with
		// -1 it keeps its place.
		int toPosition = calcInsertChildIndex(child, position, parent.getChildParentSupport().getSortableChildren());
		if (toPosition != -1) {
			parent.getChildParentSupport().moveChildToIndex(child, toPosition);
		}
	}

	@Override
	protected void setRowFormatID(int rowFormatID) {
		getElement().setRowFormatID(rowFormatID);
	}

	@Override
	protected void setSymbol(Symbol symbol) {
		getElement().setSymbol(symbol);
	}

	@Override
	protected void addSpecificColumnsForOutput(Map<String, DataType> columns) {
		// Besides the icon and row format, this adds TransactionCurrency and Partner. Only
		// dimension elements fill them, through the entry writer of createElementColumnWriters.
		columns.put("IconID", DataTypes.INT);
		columns.put("RowFormatID", DataTypes.INT);
		columns.put("TransactionCurrency", DataTypes.VARCHAR_UNLIMITED);
		columns.put("Partner", DataTypes.VARCHAR_UNLIMITED);
	}

	@Override
	protected List<ElementColumnWriter<?>> createElementColumnWriters(ConsolidationAreaElement element) {
		// Dimension elements get one entry writer that maps a column name to text: the currency by
		// its name and the partner by its object ID, each null when unset. Every other element
		// gets the empty writer.
		if (element instanceof ConsolidationDimensionElement) {
			return Collections.singletonList(createEntryColumnWriter((ConsolidationDimensionElement) element, e -> {
				// A HashMap is used because both entries may be null, and HashMap accepts null
				// values.
				Map<String, String> entries = new java.util.HashMap<>();
				entries.put("TransactionCurrency", e.getTransactionCurrency() == null ? null : e.getTransactionCurrency().getNameAsString());
				entries.put("Partner", e.getLegalEntityPartnerItem() == null ? null : Long.toString(e.getLegalEntityPartnerItem().getObjectID()));
				return entries;
			}));
		}
		return Collections.singletonList(ElementColumnWriter.EMPTY_WRITER);
	}

	@Override
	@NotNull
	protected OutputElementContainer createOutputElement(@NotNull ConsolidationAreaElement element) {
		// An element without a parent is written as the root with type Folder; every other element
		// is written with its parent, its siblings, its type, its icon ID and its row format ID.
		ConsolidationAreaElement parent = element.getChildParentSupport().getParent();
		if (parent == null) {
			return OutputElementContainer.createForRootElement(element, CATEGORY, TYPE_FOLDER);
		}
		return OutputElementContainer.create(element, parent, parent.getChildParentSupport().getSortableChildren(),
				typeOf(element), CATEGORY, element.getSymbol().getIconID(), element.getRowFormatID());
	}

	private static String typeOf(ConsolidationAreaElement element) {
		// The first matching test decides, and an element that matches none, such as a folder, is
		// written as Folder.
		if (element instanceof Group) {
			return TYPE_GROUP;
		}
		if (element instanceof ConsolidationDimension) {
			return TYPE_DIMENSION;
		}
		if (element instanceof ConsolidationDimensionElement) {
			return TYPE_DIMENSION_ELEMENT;
		}
		if (element instanceof ConsolidationArea) {
			return TYPE_AREA;
		}
		if (element instanceof ConsolidationUnit) {
			return TYPE_UNIT;
		}
		if (element instanceof ConsolidationUnitGroup) {
			return TYPE_UNIT_GROUP;
		}
		if (element instanceof ConsolidationUnitSubTotal) {
			return TYPE_SUB_TOTAL;
		}
		return TYPE_FOLDER;
	}

	@Override
	public LicenseModule getLicenseModule(Identifiable identifiable) {
		// The same license module is returned for every element, whatever the argument is.
		return LicenseModule.FI_CONSOLIDATION_2;
	}

	@NotNull
	@Override
	protected Permission getModifyPermission() {
		return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
	}

	@Override
	protected Permission getReadPermission(ConsolidationAreaElement identifiable) {
		// The read permission is the same for every element of the hierarchy.
		return SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA;
	}

	/**
	 * Mixin for column handlers that work on the rows of this handler.
	 */
	interface ElementCorrectHandlerSupport {

		/**
		 * Serves checkColumnsAndHandleRow in AbstractColumnHandler: a row whose handler is some
		 * other ObjectHandler is skipped there, while a row with no handler is not tested.
		 */
		default boolean isCorrectHandler(ObjectHandler<?> handler) {
			return handler instanceof GroupElementHandler;
		}
	}

	/**
	 * Looks up a value of an optional column.
	 */
	@FunctionalInterface
	interface ColumnLookup<T> {

		/**
		 * Returns null when nothing matches, and handleOptionalColumn turns that null into an
		 * error. An empty column never reaches the lookup.
		 */
		@Nullable
		T find(@NotNull String value) throws LNActionException;
	}

	/**
	 * Mixin giving column handlers the element of the row and the reading of optional columns.
	 */
	interface ConsolidationAreaSupport {

		/** The element of the row's handler, as the type the caller works with. */
		@SuppressWarnings("unchecked")
		default <E extends ConsolidationAreaElement> E getElement(@NotNull RowContext<ElementHandler<?>> rowContext) {
			// The cast is unchecked, so the caller's expected type is not verified here; a
			// mismatch shows up as ClassCastException where the result is used. The row must have
			// a handler.
			return (E) rowContext.getHandler().getElement();
		}

		/** Reads a column of the row by name; null where the column is missing or empty. */
		default Function<String, String> columnAccess(@NotNull AbstractColumnHandler<?> handler, @NotNull RowContext<?> rowContext) {
			// Defers the read: the returned function calls getStringValueFor with this row each
			// time it is applied, so a column missing from the header, or a row that is too short,
			// yields null.
			return column -> handler.getStringValueFor(column, rowContext);
		}

		/**
		 * Empty where the column has no value; else the looked-up value.
		 *
		 * @throws LNActionException where the value is given but the lookup finds nothing; the
		 *                           message gets the value as %1
		 */
		default <T> Optional<T> handleOptionalColumn(@NotNull String column, @NotNull Function<String, String> access,
				@NotNull UIUnicodeBuilder<UIText, Text>.TextPart notFoundMessage, @NotNull ColumnLookup<T> lookup)
				throws LNActionException {
			String value = access.apply(column);
			if (StringUtil.isEmpty(value)) {
				return Optional.empty();
			}
			// For example, column "Partner" holding "X1": if the lookup returns null, the error
			// carries "X1" as %1.
			T found = lookup.find(value);
			if (found == null) {
				throw LNActionException.createInternalError((Data) notFoundMessage.param("%1", Text.safeValueOf(value)).build());
			}
			return Optional.of(found);
		}
	}

	/**
	 * Mixin looking up transaction currencies and partners by name or object ID.
	 */
	interface TransactionCurrencyLookup {

		@Nullable
		default TransactionCurrency findTransactionCurrency(@Nullable String currencyNameOrId) throws LNActionException {
			// Currencies are searched by name within the "namespaceTransactionCurrency" namespace;
			// partners below pass no namespace.
			return find(currencyNameOrId, TransactionCurrency.class, "namespaceTransactionCurrency");
		}

		@Nullable
		default LegalEntityPartnerItem findPartner(@Nullable String partnerNameOrId) throws LNActionException {
			return find(partnerNameOrId, LegalEntityPartnerItem.class, null);
		}

		/** By exact name first, then by object ID where the value is a number. */
		@Nullable
		private static <T> T find(@Nullable String nameOrId, @NotNull Class<T> type, @Nullable String namespace) throws LNActionException {
			// A name match wins over an ID: a currency named "12" is returned even if object 12 is
			// another currency. The ID parse trims the text, and a value that is not a number, an
			// unknown ID or an object of another class all give null.
			if (StringUtil.isEmpty(nameOrId)) {
				return null;
			}
			try {
				T byName = NameManager.search(nameOrId, type, namespace == null ? null : new String[]{namespace}, true);
				if (byName != null) {
					return byName;
				}
			} catch (NameNotUniqueException e) {
				// A name that is not unique becomes an LNActionException, ending the lookup
				// without trying the value as an ID.
				throw LNActionException.createInternalError(e);
			}
			try {
				Optional<Identifiable> byId = IdentifiableManager.current().getIdentifiableOptional(Long.parseLong(nameOrId.trim()));
				// The filter and the cast keep only objects of the requested class; any other
				// object gives null, as if nothing were found.
				return byId.filter(type::isInstance).map(type::cast).orElse(null);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
