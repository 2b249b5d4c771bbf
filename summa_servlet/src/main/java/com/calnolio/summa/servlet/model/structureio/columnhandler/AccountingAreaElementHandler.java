/*
 * Ties the accounting-area tree to the generic element import and export of ElementHandler by
 * overriding its hooks. Every tree access goes through the AccountingAreaFacade of the current
 * SummaRoot, fetched again on each call. On import, doCreateElement resolves the parent, picks the
 * facade factory for the row's type and then places the new element among its siblings.
 * moveElement re-parents an existing element after a cycle check and places it the same way. On
 * export, createOutputElement and typeOf turn each element back into a category, a type, a
 * position, an icon and a row format.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Import/export handler for the accounting areas with their cost centers (business units), cost
 * center groups and totals. An accounting area needs a currency and a ledger, so area rows are
 * written on output only; folders, cost centers, groups and totals can be created. The
 * DefaultCurrency column sets the default transaction currency of an area.
 */
public class AccountingAreaElementHandler extends ElementHandler<AccountingAreaElement> implements StructureColumnHandler.TransactionCurrencyHandler {

	/**
	 * Category value that identifies the rows of this handler; it is package-visible, unlike the
	 * type names below.
	 */
	static final String CATEGORY = "AccountingArea";
	/**
	 * Type names as they appear in the type column. doCreateElement matches them on import and
	 * typeOf produces them on export. TYPE_ACCOUNTING_AREA and TYPE_CONSOLIDATION_ACCOUNTING_AREA
	 * are used only by typeOf and structureColumnMatchesType, never by doCreateElement, so rows of
	 * those types cannot be created here.
	 */
	private static final String TYPE_FOLDER = "Folder";
	private static final String TYPE_ACCOUNTING_AREA = "AccountingArea";
	private static final String TYPE_CONSOLIDATION_ACCOUNTING_AREA = "ConsolidationAccountingArea";
	private static final String TYPE_COST_CENTER = "CostCenter";
	private static final String TYPE_GROUP = "Group";
	private static final String TYPE_SUB_TOTAL = "SubTotal";

	public AccountingAreaElementHandler(Set<String> additionalColumnsForOutput) {
		super(additionalColumnsForOutput);
	}

	/**
	 * Looked up from SummaRoot.current() on every call instead of being kept in a field, so each
	 * hook works on the facade of the current root.
	 */
	private static AccountingAreaFacade facade() {
		return SummaRoot.current().getAccountingAreaFacade();
	}

	/**
	 * Any other column gives false, and so does DefaultCurrency on any other type. For example,
	 * type "CostCenter" with column "DefaultCurrency" is not matched, while "AccountingArea" with
	 * the same column is.
	 */
	@Override
	protected boolean structureColumnMatchesType(@NotNull String type, @NotNull String column) {
		// The default transaction currency belongs to the areas.
		return column.equals("DefaultCurrency")
				&& (type.equals(TYPE_ACCOUNTING_AREA) || type.equals(TYPE_CONSOLIDATION_ACCOUNTING_AREA));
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
		return facade().getWorkspaceName();
	}

	/**
	 * Checks only the type: anything that is not an AccountingAreaElement is rejected with an
	 * error naming its object ID and this category. Otherwise the object is returned cast.
	 */
	@Override
	protected AccountingAreaElement checkAccessibility(Identifiable identifiable, boolean checkWritePermission)
			throws LNActionException {
		if (!(identifiable instanceof AccountingAreaElement)) {
			throw LNActionException.createInternalError(UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!")
					.param("%1", identifiable.getObjectID())
					.param("%2", Text.valueOf(CATEGORY)).build());
		}
		return (AccountingAreaElement) identifiable;
	}

	@Override
	protected boolean supportsAttributables() {
		return true;
	}

	@Override
	protected ElementType getElementType() {
		// Compares by identity with the facade's root, so only that one element is reported as the
		// non-changeable root and every other element as NON_ROOT.
		return getElement() == facade().getRoot() ? ElementType.ROOT_NON_CHANGEABLE : ElementType.NON_ROOT;
	}

	@Override
	protected void fillDeepIdentifiableList(List<AccountingAreaElement> deepList, AccountingAreaElement element) {
		// Pre-order: each element before its children, in sortable-child order.
		deepList.add(element);
		// The recursion goes as deep as the tree, one call per level.
		for (AccountingAreaElement child : element.getChildParentSupport().getSortableChildren()) {
			fillDeepIdentifiableList(deepList, child);
		}
	}

	@Override
	protected Iterator<? extends Attributable> getAllIdentifiables() {
		return facade().getAllAttributables();
	}

	/**
	 * Builds one element from an import row. When the parent column has a value, the parent is
	 * searched with write permission; otherwise the facade's root is used. Write access and a
	 * non-empty name are checked before any facade call, so a row that fails these checks creates
	 * nothing.
	 */
	@Override
	protected AccountingAreaElement doCreateElement(String type, @NotNull Name name, String parentColumn, String parentValue,
			int position, @NotNull StructureColumnHandler columnHandler, @NotNull RowContext<ElementHandler<?>> rowContext)
			throws LNActionException {
		AccountingAreaElement parent = parentValue != null
				? searchIdentifiableThrowException(parentColumn, parentValue, PermissionCheckType.WRITE, rowContext.getAttributableCache())
				: facade().getRoot();
		checkWriteAccess(parent);
		// The name is cast to NameData here and again below, so a Name of another implementation
		// fails with ClassCastException before anything is created.
		checkNameNotEmpty((NameData) name);
		NameData nameData = (NameData) name;
		AccountingAreaElement created;
		if (Util.equals(type, TYPE_FOLDER)) {
			// A folder may only hang under a folder; under an area, a group or a cost center the
			// row is rejected.
			if (!(parent instanceof AccountingAreaFolder)) {
				throw unsuitableParent(parent, type);
			}
			created = facade().createAccountingAreaFolder(nameData, true, (AccountingAreaFolder) parent);
		} else if (Util.equals(type, TYPE_COST_CENTER)) {
			// The area handed to the facade comes from areaOf: it is the parent itself when the
			// parent is an area, else the area of the group parent.
			created = facade().createBusinessUnit(nameData, true, areaOf(parent, type), parent);
		} else if (Util.equals(type, TYPE_GROUP)) {
			created = facade().createBusinessUnitGroup(nameData, true, areaOf(parent, type), parent);
		} else if (Util.equals(type, TYPE_SUB_TOTAL)) {
			// Called only for its check, and its result is dropped. A subtotal needs an area or
			// group parent, but the facade call takes just the parent, together with the name and
			// its attributes.
			areaOf(parent, type);
			created = facade().createBusinessUnitSubTotal(NameAndAttributes.valueOf(name), true, parent);
		} else {
			throw LNActionException.createInternalError(
					UIText.textDE("Für die Kategorie 'AccountingArea' wurde der unbekannte Typ '%1' für die Neuanlage angegeben!")
							.param("%1", Text.safeValueOf(type)).build());
		}
		// Runs after creation, so the new element is moved to the requested position among the
		// parent's sortable children.
		placeChild(parent, created, position);
		return created;
	}

	/** The accounting area the parent is or lies in; folders hold no cost centers. */
	private static AccountingArea areaOf(AccountingAreaElement parent, String type) throws LNActionException {
		// For example, a cost center row under group G gets the financial area of G, and a row
		// under a folder or a subtotal throws unsuitableParent.
		if (parent instanceof AccountingArea) {
			return (AccountingArea) parent;
		}
		if (parent instanceof BusinessUnitGroup) {
			return ((BusinessUnitGroup) parent).getFinancialArea();
		}
		throw unsuitableParent(parent, type);
	}

	/**
	 * Returns the exception instead of throwing it; callers throw it, which lets areaOf end after
	 * the call without a return value.
	 */
	private static LNActionException unsuitableParent(AccountingAreaElement parent, String type) {
		return LNActionException.createInternalError(UIText.textDE("Das Element '%1' ist nicht als Parent für den Typ '%2' geeignet!")
				.param("%1", parent.getName()).param("%2", Text.safeValueOf(type)).build());
	}

	@Override
	protected void moveElement(String parentColumn, String parentValue, int position, @NotNull RowContext<ElementHandler<?>> rowContext)
			throws LNActionException {
		// The literal "[ROOT]" in the parent column selects the facade's root; any other value is
		// searched with write permission.
		AccountingAreaElement newParent = Util.equals(parentValue, "[ROOT]")
				? facade().getRoot()
				: searchIdentifiableThrowException(parentColumn, parentValue, PermissionCheckType.WRITE, rowContext.getAttributableCache());
		AccountingAreaElement element = getElement();
		// The parent is changed only when it differs. If it is the same, the element keeps its
		// parent and only its position among the siblings is adjusted below.
		if (!Util.equals(element.getChildParentSupport().getParent(), newParent)) {
			// Walks up from the new parent, so an element never becomes its own ancestor.
			for (AccountingAreaElement p = newParent; p != null; p = p.getChildParentSupport().getParent()) {
				// For example, moving a group under one of its own cost centers: the walk up from
				// that cost center reaches the group and throws before setParent is called.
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

	/**
	 * The child is moved only when calcInsertChildIndex returns an index other than -1; with -1 it
	 * keeps its current place.
	 */
	private static void placeChild(AccountingAreaElement parent, AccountingAreaElement child, int position) {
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

	/**
	 * The two extra output columns are filled from the symbol's icon ID and the row format ID that
	 * createOutputElement passes on.
	 */
	@Override
	protected void addSpecificColumnsForOutput(Map<String, DataType> columns) {
		columns.put("IconID", DataTypes.INT);
		columns.put("RowFormatID", DataTypes.INT);
	}

	/**
	 * Elements of this tree have no columns of their own, so every element gets the single empty
	 * writer.
	 */
	@Override
	protected List<ElementColumnWriter<?>> createElementColumnWriters(AccountingAreaElement element) {
		return Collections.singletonList(ElementColumnWriter.EMPTY_WRITER);
	}

	@Override
	@NotNull
	protected OutputElementContainer createOutputElement(@NotNull AccountingAreaElement element) {
		// An element without a parent is written as the root with type Folder. Every other element
		// is written with its parent, its sibling list for the position, its type from typeOf, its
		// icon ID and its row format ID.
		AccountingAreaElement parent = element.getChildParentSupport().getParent();
		if (parent == null) {
			return OutputElementContainer.createForRootElement(element, CATEGORY, TYPE_FOLDER);
		}
		return OutputElementContainer.create(element, parent, parent.getChildParentSupport().getSortableChildren(),
				typeOf(element), CATEGORY, element.getSymbol().getIconID(), element.getRowFormatID());
	}

	private static String typeOf(AccountingAreaElement element) {
		// ConsolidationAccountingArea is tested before AccountingArea, so an element that is both
		// is written with the consolidation type. An element that matches none of the tests is
		// written as Folder.
		if (element instanceof ConsolidationAccountingArea) {
			return TYPE_CONSOLIDATION_ACCOUNTING_AREA;
		}
		if (element instanceof AccountingArea) {
			return TYPE_ACCOUNTING_AREA;
		}
		if (element instanceof BusinessUnit) {
			return TYPE_COST_CENTER;
		}
		if (element instanceof BusinessUnitGroup) {
			return TYPE_GROUP;
		}
		if (element instanceof BusinessUnitSubTotal) {
			return TYPE_SUB_TOTAL;
		}
		return TYPE_FOLDER;
	}

	@Override
	public LicenseModule getLicenseModule(Identifiable identifiable) {
		// The same license module is returned for every element, whatever the argument is.
		return LicenseModule.FI_BASIS;
	}

	@NotNull
	@Override
	protected Permission getModifyPermission() {
		return SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS;
	}

	@Override
	protected Permission getReadPermission(AccountingAreaElement identifiable) {
		// The read permission is the same for every element of this tree.
		return SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION;
	}
}
