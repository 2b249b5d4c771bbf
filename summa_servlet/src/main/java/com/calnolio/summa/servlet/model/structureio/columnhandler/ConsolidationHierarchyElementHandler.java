/*
 * Maps the elements of a consolidation hierarchy to and from rows of a structure import or export.
 * On import, a row's type string picks a creation helper. The helper checks that the parent is of
 * a fitting kind, builds the element through the organisation element facade and then positions it
 * with placeChild. Existing elements can also be moved, or given a quote or currency. On export,
 * createOutputElement classifies each element into a type string, and one or two column writers
 * fill the element-specific columns. The instance methods work on the inherited current element
 * returned by getElement, so the base class must have set it before they are called.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.shared.datamodel.SarahOptionalStructureChangeHint;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementValueProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElementFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * Element handler for OrganisationElement. Static helpers do the creation work, and the two nested
 * writers handle output; additionalColumnsForOutput from the base class decides whether accounting
 * area columns are added.
 */
public class ConsolidationHierarchyElementHandler extends ElementHandler<OrganisationElement> {

    /**
     * Category name returned by getCategory and passed as the category of every output element
     * container.
     */
    public static final String CATEGORY_ORGANISATION_ELEMENT = "OrganisationElements";

    /**
     * Type strings used in the type column on output, in the SourceType column, or both; "Folder"
     * and "Group" are written as literals elsewhere instead of as constants.
     */
    private static final String TYPE_REFERENCE = "Reference";
    private static final String TYPE_GROUP_AUTO = "GroupAuto";
    private static final String TYPE_GROUP_INDIVIDUAL = "GroupIndividual";
    /**
     * Written as SourceType for BusinessUnitReference elements only; no create path in this class
     * accepts it as a row type.
     */
    private static final String TYPE_COST_CENTER = "CostCenter";
    private static final String TYPE_ACCOUNTING_AREA = "AccountingArea";
    private static final String TYPE_CONSOLIDATION_ACCOUNTING_AREA = "ConsolidationAccountingArea";
    private static final String TYPE_TOTAL = "Total";
    private static final String TYPE_SUB_TOTAL = "SubTotal";
    private static final String TYPE_RESIDUAL_VALUE = "ResidualValue";

    /**
     * Column names shared with other classes of the package and used as keys for both reading and
     * writing.
     */
    static final String SOURCE_TYPE_COLUMN = "SourceType";
    static final String DEFAULT_DISPLAY_CURRENCY_COLUMN = "DefaultDisplayCurrency";

    public ConsolidationHierarchyElementHandler(Set<String> additionalColumnsForOutput) {
        super(additionalColumnsForOutput);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean structureColumnMatchesType(@NotNull String type, @NotNull String column) {
        // Returns true for exactly four pairs: Group with DefaultDisplayCurrency or
        // GeneralLedgerID, and Reference with SourceID or SourceID_Attribute; every other pair,
        // such as ("Folder", "SourceID"), gives false.
        if (type.equals("Group") && column.equals(DEFAULT_DISPLAY_CURRENCY_COLUMN)) {
            return true;
        }
        if (type.equals("Group") && column.equals("GeneralLedgerID")) {
            return true;
        }
        if (type.equals("Reference")) {
            if (column.equals("SourceID") || column.equals("SourceID_Attribute")) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategory() {
        return CATEGORY_ORGANISATION_ELEMENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CONSOLIDATIONUNITS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getWorkspaceOID() {
        // Fixed workspace object ID, returned unchanged for every instance.
        return 1452L;
    }

    @NotNull
    @Override
    public NameData getWorkspaceName() {
        // German display name of the workspace.
        return UIName.DE("Organisationselemente");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected OrganisationElement checkAccessibility(Identifiable identifiable, boolean checkWritePermission)
            throws LNActionException {
        // The type test comes before the cast, so an identifiable from another category raises an
        // internal error naming its object ID instead of a ClassCastException.
        if (!(identifiable instanceof OrganisationElement)) {
            throw LNActionException.createInternalError(UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!")
                    .param("%1", identifiable.getObjectID())
                    .param("%2", Text.valueOf("OrganisationElement")).build());
        }
        OrganisationElement organisationElement = (OrganisationElement) identifiable;
        // The permission query runs only when checkWritePermission is true; with false, the
        // element is returned without any check here. A missing access permission for the
        // element's object ID ends in throwReadDenied.
        if (checkWritePermission) {
            if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createOrganizationElementAccessPermission(identifiable.getObjectID(), false))) {
                throwReadDenied(organisationElement);
            }
        }
        return organisationElement;
    }

    @Override
    protected boolean supportsAttributables() {
        return true;
    }

    @Override
    protected ElementType getElementType() {
        // Compares by identity with the facade's root object: only that exact instance is reported
        // as a non-changeable root, and every other element is NON_ROOT.
        if (getElement() == SummaRoot.current().getOrganisationElementFacade().getRoot()) {
            return ElementType.ROOT_NON_CHANGEABLE;
        } else {
            return ElementType.NON_ROOT;
        }
    }

    @Override
    protected void fillDeepIdentifiableList(List<OrganisationElement> deepList, OrganisationElement identifiable) {
        // Collects in pre-order, adding the element before recursing into its sortable children in
        // their order. For example, A with children B and C, where B has child D, gives A, B, D,
        // C. The raw cast trusts that every sortable child is an OrganisationElement.
        deepList.add(identifiable);
        for (OrganisationElement child : (List<OrganisationElement>) (List) identifiable.getChildParentSupport().getSortableChildren()) {
            fillDeepIdentifiableList(deepList, child);
        }
    }

    @Override
    protected Iterator<? extends Attributable> getAllIdentifiables() {
        return SummaRoot.current().getOrganisationElementFacade().getAllAttributables();
    }

    @Override
    protected OrganisationElement doCreateElement(String type, @NotNull Name name, String parentColumn, String parentValue,
                                                  int position, @NotNull StructureColumnHandler columnHandler, @NotNull RowContext<ElementHandler<?>> rowContext)
            throws LNActionException {
        // The parent is looked up through the parent column with a WRITE permission check; without
        // a parent value, the fixed object 1453 is used as the parent.
        OrganisationElement parent;
        if (parentValue != null) {
            parent = searchIdentifiableThrowException(parentColumn, parentValue, ObjectHandler.PermissionCheckType.WRITE,
                    rowContext.getAttributableCache());
        } else {
            parent = (OrganisationElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1453L);
        }

        // Only references may skip the non-empty name check; every other type must carry a name
        // before any creation starts.
        if (!Util.equals(type, TYPE_REFERENCE)) {
            checkNameNotEmpty(name);
        }

        // Type strings are compared with Util.equals, so a null type matches no branch and reaches
        // the unknown-type error. GroupAuto, GroupIndividual and ResidualValue, which appear on
        // output, are rejected here as well.
        if (Util.equals(type, "Folder")) {
            return createFolder(name, parent, position);
        }

        if (Util.equals(type, "Group")) {
            return createChildElement(name, parent, position, columnHandler, rowContext);
        }

        if (Util.equals(type, TYPE_REFERENCE)) {
            return createReference2(name, parent, position, columnHandler, rowContext);
        }

        // Total and SubTotal both create an OrganisationSubTotal and differ only in the deferred
        // flag, false for Total and true for SubTotal.
        if (Util.equals(type, TYPE_TOTAL)) {
            return createSubTotal(NameAndAttributes.valueOf(name), parent, position, false);
        }

        if (Util.equals(type, TYPE_SUB_TOTAL)) {
            return createSubTotal(NameAndAttributes.valueOf(name), parent, position, true);
        }

        throw LNActionException.createInternalError(
                UIText.textDE("Für die Kategorie 'ConsolidationHierarchy' wurde der unbekannte Typ '%1' für die Neuanlage angegeben!")
                        .param("%1", Text.safeValueOf(type)).build());

    }

    @Override
    protected void moveElement(String parentColumn, String parentValue, int position, @NotNull RowContext<ElementHandler<?>> rowContext)
            throws LNActionException {
        // The old parent is captured before any change, so placeChild still has the right parent
        // when the element stays where it is.
        OrganisationElement oldParent = (OrganisationElement) getElement().getParent();
        OrganisationElement newParent;
        // parentValue must not be null here; the literal "[ROOT]" selects the fixed object 1453,
        // and any other value is looked up with a WRITE permission check.
        if (parentValue.equals("[ROOT]")) {
            newParent = (OrganisationElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1453L);
        } else {
            newParent = searchIdentifiableThrowException(parentColumn, parentValue, ObjectHandler.PermissionCheckType.WRITE,
                    rowContext.getAttributableCache());
        }

        // The element is reparented only when the parent actually changes. The cycle check runs
        // before setParent, so an element can't be moved under itself or any of its descendants.
        if (!Util.equals(oldParent, newParent)) {
            checkNoCycle(getElement(), newParent);

            Set<OptionalStructureChangeHint> hints;
            // The hint depends on the new parent, as on every create path. The insert event is
            // suppressed only when DatabaseAccess reports the new parent as newly created.
            if (DatabaseAccess.current().isNewCreated(newParent)) {
                hints = new HashSet<>();
                hints.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT);
            } else {
                hints = Collections.emptySet();
            }

            getElement().getChildParentSupport().setParent(newParent, hints);
            // Pointing oldParent at the new parent lets the single placeChild call below serve
            // both the moved and the unmoved case.
            oldParent = newParent;
        }
        // Runs even when the parent is unchanged, so a row can reorder an element among its
        // current siblings.
        placeChild(oldParent, getElement(), position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setRowFormatID(int rowFormatID) {
        getElement().setRowFormatID(rowFormatID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setSymbol(Symbol symbol) {
        getElement().setSymbol(symbol);
    }

    /**
     * Resolves the display currency by name, converts it to its transaction currency and sets it
     * only when it differs from the group's current default. A failed lookup or a missing
     * transaction currency throws before anything is changed, and elements that are not groups are
     * rejected.
     */
    void setDefaultTransactionCurrency2(String currencyName) throws LNActionException {
        if (getElement() instanceof OrganisationGroup) {
            OrganisationGroup elementAsOrgGroup = (OrganisationGroup) getElement();
            TransactionCurrency transactionCurrency = toTransactionCurrency(findDisplayCurrency(currencyName));
            if (!elementAsOrgGroup.getCurrencySupport().getDefaultTransactionCurrency().equals(transactionCurrency)) {
                elementAsOrgGroup.getCurrencySupport().setDefaultTransactionCurrency(transactionCurrency);
            }
        } else {
            throw LNActionException.createInternalError(
                    UIText.textDE("Für das Element '%1' kann nicht die lokale Anzeigewährung '%2' verwendet werden! Das Element ist keine Organisationsgruppe!")
                            .param("%1", getElement().getName())
                            .param("%2", Text.safeValueOf(currencyName))
                            .build());
        }
    }

    /**
     * Accounting area references always accept the quote. Business unit references accept it only
     * when their quote support reports it as editable, and any other element raises an internal
     * error. AccountingAreaReference is tested first, so a type that matches both branches takes
     * the first one.
     */
    void setConsolidationQuote(double quote) throws LNActionException {
        if (getElement() instanceof AccountingAreaReference) { //includes ConsolidationAccountingAreaReference
            AccountingAreaReference elementAsBgRef = (AccountingAreaReference) getElement();
            elementAsBgRef.getQuoteSupport().setQuote(quote);
        } else if (getElement() instanceof BusinessUnitReference) { //exclude indirect BusinessUnitReferences
            BusinessUnitReference elementAsBuRef = (BusinessUnitReference) getElement();
            if (elementAsBuRef.getQuoteSupport().isQuoteEditable()) {
                elementAsBuRef.getQuoteSupport().setQuote(quote);
            } else {
                throw LNActionException.createInternalError(
                        UIText.textDE("Dem Element '%1' kann nicht die Konsolidierungsquote '%2' gesetzt werden! Das Element ist keine direkte Referenz auf eine Kostenstelle!")
                                .param("%1", getElement().getName())
                                .param("%2", quote)
                                .build());
            }
        } else {
            throw LNActionException.createInternalError(
                    UIText.textDE("Dem Element '%1' kann nicht die Konsolidierungsquote '%2' gesetzt werden! Das Element ist keine Referenz auf einen Buchungskreis oder eine Kostenstelle!")
                            .param("%1", getElement().getName())
                            .param("%2", quote)
                            .build());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addSpecificColumnsForOutput(Map<String, DataType> columnMap) {
        // Declares the extra output columns. Every column is an unlimited string except IconID and
        // RowFormatID, which are INT, and GeneralLedgerID, which is LONG. AccountingAreaOID is
        // declared only when the caller asked for it.
        columnMap.put("SourceID", DataTypes.VARCHAR_UNLIMITED);
        columnMap.put("SourceID_Attribute", DataTypes.VARCHAR_UNLIMITED);
        columnMap.put(SOURCE_TYPE_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        columnMap.put("TransactionCurrency", DataTypes.VARCHAR_UNLIMITED);
        columnMap.put(DEFAULT_DISPLAY_CURRENCY_COLUMN, DataTypes.VARCHAR_UNLIMITED);
        columnMap.put("Quote", DataTypes.VARCHAR_UNLIMITED);
        columnMap.put("IconID", DataTypes.INT);
        columnMap.put("RowFormatID", DataTypes.INT);
        columnMap.put("GeneralLedgerID", DataTypes.LONG);
        if (hasAccountingAreaOutput()) {
            columnMap.put("AccountingAreaOID", DataTypes.VARCHAR_UNLIMITED);
        }
    }

    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(OrganisationElement element) {
        // Each element gets exactly one main writer, GroupColumnWriter for groups and
        // GeneralColumnWriter for everything else. When accounting area output is requested, a
        // second writer follows it.
        ArrayList<ElementColumnWriter<?>> columns = new ArrayList<>();
        if (element instanceof OrganisationGroup) {
            columns.add(new GroupColumnWriter((OrganisationGroup) element));
        } else {
            columns.add(new GeneralColumnWriter(element));
        }
        if (hasAccountingAreaOutput()) {
            columns.add(createColumnWriter(element));
        }

        return columns;
    }

    @Override
    @NotNull
    protected OutputElementContainer createOutputElement(@NotNull OrganisationElement element) {
        // Icon and row format are read before the root test but are not passed for the root, which
        // is written as a Folder without them.
        String category = CATEGORY_ORGANISATION_ELEMENT;
        final int iconID = element.getSymbol().getIconID();
        final int rowFormatID = element.getRowFormatID();
        OrganisationElement parent = element.getChildParentSupport().getParent();
        if (parent == null) {
            return OutputElementContainer.createForRootElement(element, category,
                    "Folder");
        }
        // The first matching instanceof branch decides the type string, so the branch order
        // matters for types that implement several of these interfaces. Both OrganisationGroup and
        // BusinessUnitGroupIndividual map to "Group".
        if (element instanceof OrganisationFolder) {
            return OutputElementContainer.create(element, parent, parent.getChildren(),
                    "Folder", category, iconID, rowFormatID);
        } else if (element instanceof OrganisationGroup || element instanceof BusinessUnitGroupIndividual) {
            return OutputElementContainer.create(element, parent, parent.getChildren(),
                    "Group", category, iconID, rowFormatID);
        } else if (element instanceof OrganisationElementReference) {
            return OutputElementContainer.create(element, parent, parent.getChildren(),
                    TYPE_REFERENCE, category, iconID, rowFormatID);
        } else if (element instanceof ConsolidationUnitGroupAuto) {
            return OutputElementContainer.create(element, parent, parent.getChildren(),
                    TYPE_GROUP_AUTO, category, iconID, rowFormatID);
        } else if (element instanceof OrganisationSubTotal) {
            List siblings = parent.getChildren();
            // determine if element is direct or deferred (prev summary) subtotal
            String type = ((OrganisationSubTotal) element).isCalcToPrevSubtotal() ? TYPE_SUB_TOTAL : TYPE_TOTAL;
            return OutputElementContainer.create(element, parent, siblings, type, category, iconID, rowFormatID);
        } else if (element instanceof FinancialUnitResidualValue) {
            // Residual values use the overload that takes an explicit name, cast from the
            // element's name to NameData.
            return OutputElementContainer.create(element, (NameData) element.getName(), parent, parent.getChildren(),
                    TYPE_RESIDUAL_VALUE, category, iconID, rowFormatID);
        } else if (element instanceof ConsolidationUnitGroupIndividual) {
            return OutputElementContainer.create(element, parent, parent.getChildren(),
                    TYPE_GROUP_INDIVIDUAL, category, iconID, rowFormatID);
        }

        // Elements of any other type end the output with an IllegalUserActionException rather than
        // an LNActionException.
        throw new IllegalUserActionException(
                UIText.textDE("Das Element vom Typ '%1' wird nicht unterstützt")
                        .param("%1", Text.valueOf(element.getClass().getSimpleName()))
                        .build());
    }

    @Override
    public LicenseModule getLicenseModule(Identifiable identifiable) {
        // The same license module is returned whatever identifiable is passed in.
        return LicenseModule.FI_BASIS;
    }

    @NotNull
    @Override
    protected Permission getModifyPermission() {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }

    @Override
    protected Permission getReadPermission(OrganisationElement identifiable) {
        // Every element shares the same read permission; the argument is not consulted.
        return SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY;
    }

    private boolean hasAccountingAreaOutput() {
        // Accounting area output is switched on only by the caller listing AccountingAreaOID among
        // the additional output columns.
        return additionalColumnsForOutput.contains("AccountingAreaOID");
    }

    /**
     * Folders may only be created directly under another folder; any other parent raises an
     * internal error before anything is created.
     */
    private static OrganisationFolder createFolder(NameData folderName, OrganisationElement parent, int position) throws LNActionException {
        if (!(parent instanceof OrganisationFolder)) {
            throw LNActionException.createInternalError(UIText.textDE("Das Element '%1' ist nicht als Parent für Ordner geeignet!")
                    .param("%1", parent.getName()).build());
        }
        // The insert-event hint is added only when the parent was itself created in the current
        // DatabaseAccess session. The same check is repeated in every creation helper.
        OptionalStructureChangeHint[] hints = new OptionalStructureChangeHint[]{DatabaseAccess.current().isNewCreated(parent) ?
                SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT : null};
        OrganisationFolder result = SummaRoot.current().getOrganisationElementFacade().createOrganisationFolder(parent, folderName, true, hints);
        // Positioning is a separate step after creation, so every creation helper ends with
        // placeChild.
        placeChild(parent, result, position);
        return result;
    }

    private static OrganisationElement createChildElement(NameData name, OrganisationElement parent, int position,
                                                          StructureColumnHandler columnHandler, RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        // Dispatches on the parent's kind, testing accounting area references first. Such a
        // reference gets an individual group, but only with an individual hierarchy presentation.
        // A folder gets a top-level group that takes its currency and ledger from the row, and a
        // group gets a subgroup that inherits them. A BusinessUnitGroupIndividual gets another
        // individual group.
        if (parent instanceof AccountingAreaReference) {
            return createGroupInArea(name, (AccountingAreaReference) parent, position);
        } else if (parent instanceof OrganisationFolder) {
            return createGroupInFolder(name, (OrganisationFolder) parent, position, columnHandler, rowContext);
        } else if (parent instanceof OrganisationGroup) {
            return createSubGroup(name, (OrganisationGroup) parent, position);
        } else if (parent instanceof BusinessUnitGroupIndividual) {
            return createGroupIndividual(name, (BusinessUnitGroupIndividual) parent, position);
        }

        throw LNActionException.createInternalError(UIText.textDE("Das Element '%1' ist nicht als Elternelement für Organisationsgruppen geeignet!")
                .param("%1", parent.getName()).build());
    }

    /**
     * The parent is typed as a value provider for the facade call but cast to OrganisationElement
     * for placement, so callers must pass objects that are both.
     */
    private static BusinessUnitGroupIndividual createGroupIndividual(NameData name, OrganisationElementValueProvider parent, int position) {
        OptionalStructureChangeHint[] hints = new OptionalStructureChangeHint[]{DatabaseAccess.current().isNewCreated(parent) ?
                SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT : null};
        BusinessUnitGroupIndividual result = SummaRoot.current().getOrganisationElementFacade()
                .createBusinessUnitGroupIndividual(parent, name, true, hints);
        placeChild((OrganisationElement) parent, result, position);
        return result;
    }

    private static OrganisationGroup createSubGroup(NameData name, OrganisationGroup parent, int position) {
        OptionalStructureChangeHint[] hints = new OptionalStructureChangeHint[]{DatabaseAccess.current().isNewCreated(parent) ?
                SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT : null};
        // The subgroup takes its display currency from the parent's default transaction currency
        // and uses the parent's financial position model as its ledger. It then copies the
        // parent's default transaction currency as well.
        DisplayCurrency displayCurrency = parent.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
        FinancialPositionModel generalLedger = parent.getFinancialPositionModel();
        OrganisationGroup result = SummaRoot.current().getOrganisationElementFacade().createOrganisationGroup(
                parent, name, true, displayCurrency, generalLedger, hints);
        result.getCurrencySupport().setDefaultTransactionCurrency(parent.getCurrencySupport().getDefaultTransactionCurrency());
        placeChild(parent, result, position);
        return result;
    }

    private static OrganisationGroup createGroupInFolder(NameData name, OrganisationFolder parent, int position,
                                                         StructureColumnHandler columnHandler, RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        // A top-level group needs a DefaultDisplayCurrency value; an empty one fails before any
        // lookup. The currency and general ledger are both resolved before creation, so a failed
        // lookup leaves no group behind.
        String defaultDisplayCurrencyName = columnHandler.getStringValueFor(DEFAULT_DISPLAY_CURRENCY_COLUMN, rowContext);
        if (StringUtil.isEmpty(defaultDisplayCurrencyName)) {
            throw LNActionException.createInternalError(
                    UIText.DE("Beim Anlegen einer Organisationsgruppe muss eine Anzeigewährung angegeben werden!"));
        }
        DisplayCurrency displayCurrency = findDisplayCurrency(defaultDisplayCurrencyName);
        GeneralLedger generalLedger = findAndValidateGeneralLedger(columnHandler, rowContext);

        OptionalStructureChangeHint[] hints = new OptionalStructureChangeHint[]{DatabaseAccess.current().isNewCreated(parent) ?
                SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT : null};
        OrganisationGroup result = SummaRoot.current().getOrganisationElementFacade().createOrganisationGroup(
                parent, name, true, displayCurrency, generalLedger, hints);
        // The group's default transaction currency is the one belonging to the display currency
        // read from the row.
        TransactionCurrency transactionCurrency = toTransactionCurrency(displayCurrency);
        result.getCurrencySupport().setDefaultTransactionCurrency(transactionCurrency);
        placeChild(parent, result, position);
        return result;
    }

    private static DisplayCurrency findDisplayCurrency(String displayCurrencyName) throws LNActionException {
        try {
            // Searches for the name in the display currency namespace. A null result becomes a
            // not-found error, and a name matching several currencies is wrapped as an internal
            // error.
            DisplayCurrency displayCurrency = NameManager.search(displayCurrencyName,
                    DisplayCurrency.class, new String[] { "namespaceDisplayCurrency" }, true);
            if (displayCurrency != null) {
                return displayCurrency;
            }
        } catch (NameNotUniqueException e) {
            throw LNActionException.createInternalError(e);
        }
        throw LNActionException.createInternalError(
                UIText.textDE("Die Anzeigewährung '%1' ist nicht vorhanden!")
                        .param("%1", Name.valueOf(displayCurrencyName)).build());

    }

    private static TransactionCurrency toTransactionCurrency(DisplayCurrency displayCurrency) throws LNActionException {
        // A display currency without a transaction currency is reported as a bad request, unlike
        // the internal errors used elsewhere in this class.
        TransactionCurrency transactionCurrency = displayCurrency.getTransactionCurrency();
        if (transactionCurrency == null) {
            throw LNActionException.createBadRequestError(
                    UIText.textDE("Es wurde keine Transaktionswährung für die Anzeigewährung '%1' gefunden!")
                            .param("%1", displayCurrency.getName()).build());
        }
        return transactionCurrency;
    }

    private static BusinessUnitGroupIndividual createGroupInArea(NameData name, AccountingAreaReference parent, int position) throws LNActionException {
        // Only accounting area references shown as an individual hierarchy may hold groups; other
        // presentation types are rejected.
        if (parent.getPresentationType() != PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY) {
            throw LNActionException.createInternalError(UIText.textDE("Das Element '%1' ist nicht als Parent für Konsoliderungsgruppen geeignet!")
                    .param("%1", parent.getName()).build());
        }
        return createGroupIndividual(name, (OrganisationElementValueProvider) parent, position);
    }

    private static OrganisationElement createReference2(NameData elementName, OrganisationElement parent, int position,
                                                        StructureColumnHandler columnHandler, RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        // SourceID_Attribute names the attribute used for the lookup, and rowContext.getAttribute
        // turns it into the key. SourceID holds the value and is mandatory, so an empty value
        // fails before any search.
        String sourceIDattribute = columnHandler.getStringValueFor("SourceID_Attribute", rowContext);
        String sourceIDvalue = columnHandler.getStringValueFor("SourceID", rowContext);

        String attributeKey = rowContext.getAttribute(sourceIDattribute);
        if (StringUtil.isEmpty(sourceIDvalue)) {
            throw LNActionException.createInternalError(
                    UIText.DE("Beim Erzeugen einer Referenz in den Organisationselementen muss die Quelle in der Spalte 'SourceID' angegeben sein!"));
        }

        ConsolidatableElement source = findConsolidatable(attributeKey, sourceIDvalue, rowContext);
        // Order of steps: create the reference, switch it to individual properties, copy the
        // source's attribute values onto it, and then rename it to the row's name. Renaming comes
        // after the attribute copy.
        OrganisationElementReference reference = SummaRoot.current().getOrganisationElementFacade()
                .createReference(parent, source, insertHints(parent));
        reference.setUseIndividualProperties();

        AttributeValueModel attributeValueModel = ModelRoot.current().getAttributeValueModel();
        attributeValueModel.updateAttributeValues(reference, attributeValueModel.getAttributeValueMap(source));
        renameElement(reference, elementName);
        placeChild(parent, reference, position);
        return reference;
    }

    private static ConsolidatableElement findConsolidatable(String sourceIDattribute, String sourceIDvalue,
                                                            RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        // A throwaway AccountingAreaElementHandler with no extra output columns is built only to
        // reuse its lookup, which checks READ permission on the source.
        return new AccountingAreaElementHandler(Collections.emptySet()).searchIdentifiableThrowException(
                sourceIDattribute, sourceIDvalue, ObjectHandler.PermissionCheckType.READ, rowContext.getAttributableCache());
    }

    private static OptionalStructureChangeHint[] insertHints(OrganisationElement parent) {
        // Unlike the inline arrays in the other helpers, this returns an empty array when the
        // parent is not new.
        return DatabaseAccess.current().isNewCreated(parent)
                ? new OptionalStructureChangeHint[]{SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT}
                : new OptionalStructureChangeHint[0];
    }

    /**
     * Requires the element to be a DefaultIdentifiable; otherwise the cast throws a
     * ClassCastException.
     */
    private static void renameElement(OrganisationElement element, NameData newName) {
        ((DefaultIdentifiable) element).forceName(newName);
    }

    private static OrganisationElement createSubTotal(NameAndAttributes nameAndAttributes, OrganisationElement parent, int position
            , boolean deferred) throws LNActionException {

        // Totals are allowed only under a group, a BusinessUnitGroupIndividual, or an accounting
        // area reference shown as an individual hierarchy.
        if (!(parent instanceof OrganisationGroup
                || parent instanceof BusinessUnitGroupIndividual
                || (parent instanceof AccountingAreaReference
                && parent.getPresentationType() == PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY))) {
            throw LNActionException.createInternalError(
                    UIText.textDE("Das Element '%1' ist nicht als Elternelement für Summen geeignet.")
                            .param("%1", parent.getName()).build());
        }

        OptionalStructureChangeHint[] hints = new OptionalStructureChangeHint[]{DatabaseAccess.current().isNewCreated(parent) ?
                SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT : null};

        OrganisationElementFacade organisationElementFacade = SummaRoot.current().getOrganisationElementFacade();

        // Every subtotal created here starts in the DIRECT state. The deferred flag becomes
        // calcToPrevSubtotal, which createOutputElement maps back to SubTotal when true and Total
        // when false, so the type survives a round trip.
        OrganisationSubTotalState stateDirect = OrganisationSubTotalState.DIRECT;
        OrganisationSubTotal result = organisationElementFacade.createOrganisationSubTotal(
                parent, nameAndAttributes, true, stateDirect, hints);
        result.setCalcToPrevSubtotal(deferred);
        placeChild(parent, result, position);
        return result;
    }

    private static void placeChild(OrganisationElement parent, OrganisationElement child, int position) {
        // A result of -1 from calcInsertChildIndex means no move: the child stays where the facade
        // or setParent put it.
        int toPosition = calcInsertChildIndex(child, position, parent.getChildParentSupport().getSortableChildren());
        if (toPosition == -1) {
            return;
        }
        parent.getChildParentSupport().moveChildToIndex(child, toPosition);
    }

    private static void checkNoCycle(OrganisationElement element, OrganisationElement parent) throws LNActionException {
        // Walks upward from the proposed parent until the top of the tree. Meeting the element
        // means the move would close a loop. For example, moving A under its grandchild C visits
        // C, then B, then A, and throws; moving A under itself throws at once.
        OrganisationElement currentParent = parent;
        while (currentParent != null) {
            if (Util.equals(element, currentParent)) {
                throw LNActionException.createInternalError(
                        UIText.textDE("Das Element '%1' kann nicht als sein eigener Vorgänger fungieren!")
                                .param("%1", element.getName()).build());
            }
            currentParent = currentParent.getChildParentSupport().getParent();
        }
    }

    @NotNull
    private ElementColumnWriter<?> createColumnWriter(OrganisationElement element) {
        // Only the three persistent reference types write AccountingAreaOID, taken from the object
        // ID of their financial area; all other elements get EMPTY_WRITER.
        if (element instanceof PersistentAccountingAreaReference
                || element instanceof PersistentBusinessUnitReference
                || element instanceof PersistentBusinessUnitGroupReference) {
            return createEntryColumnWriter((FinancialConsolidatable) element,
                    consolidatable -> Map.of("AccountingAreaOID", String.valueOf(consolidatable.getFinancialArea().getObjectID())));
        }
        return ElementColumnWriter.EMPTY_WRITER;
    }

    /**
     * Writer that yields exactly one block of columns: pending starts true and is cleared by the
     * first processNextColumnBlock call.
     */
    private static class GeneralColumnWriter<T extends OrganisationElement> extends ElementColumnWriter<T> {

        private boolean pending = true;

        GeneralColumnWriter(T organisationElement) {
            super(organisationElement);
        }

        @Override
        protected boolean hasNextColumnBlock() {
            return pending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowHandler) {
            // Clears every column this writer can set; GeneralLedgerID is not among them, since
            // only GroupColumnWriter writes it.
            rowHandler.clearValue("RowFormatID");
            rowHandler.clearValue("IconID");
            rowHandler.clearValue("SourceID_Attribute");
            rowHandler.clearValue("SourceID");
            rowHandler.clearValue(SOURCE_TYPE_COLUMN);
            rowHandler.clearValue("Quote");
            rowHandler.clearValue("TransactionCurrency");
            rowHandler.clearValue(DEFAULT_DISPLAY_CURRENCY_COLUMN);
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowHandler) throws RowOutputHandler.OutputRowFilteredException {
            // A second call after the single block has been written throws NoSuchElementException.
            if (!hasNextColumnBlock()) {
                throw new NoSuchElementException("snh: iterator has no elements.");
            }
            pending = false;
            OrganisationElement element = getElement();
            rowHandler.setValue("RowFormatID", Integer.toString(element.getRowFormatID()));
            rowHandler.setValue("IconID", Integer.toString(element.getSymbol().getIconID()));
            // SourceID_Attribute is always written as null, so output identifies sources only by
            // the object ID in SourceID.
            rowHandler.setValue("SourceID_Attribute", (String) null);

            // Currency columns are filled only for financial value holders, using the default
            // transaction currency and its display currency.
            if (element instanceof FinancialValueHolder) {
                TransactionCurrency defaultTransactionCurrency = ((FinancialValueHolder) element).getCurrencySupport().getDefaultTransactionCurrency();
                rowHandler.setValue("TransactionCurrency", defaultTransactionCurrency.getNameAsString());
                rowHandler.setValue(DEFAULT_DISPLAY_CURRENCY_COLUMN,
                        defaultTransactionCurrency.getDisplayCurrency().getNameAsString());
            }
            // References write the target's object ID, their quote and a SourceType.
            // ConsolidationAccountingAreaReference is tested before AccountingAreaReference
            // because it would also match the broader check. Group references get the literal
            // "Group".
            if (element instanceof OrganisationElementReference) {
                rowHandler.setValue("SourceID",
                        Long.toString(((OrganisationElementReference) element).getTarget().getObjectID()));
                rowHandler.setValue("Quote",
                        String.valueOf(((OrganisationElementReference) element).getQuoteSupport().getQuote()));
                if (element instanceof ConsolidationAccountingAreaReference) {
                    rowHandler.setValue(SOURCE_TYPE_COLUMN, TYPE_CONSOLIDATION_ACCOUNTING_AREA);

                } else if (element instanceof AccountingAreaReference) {
                    rowHandler.setValue(SOURCE_TYPE_COLUMN, TYPE_ACCOUNTING_AREA);
                } else if (element instanceof BusinessUnitReference) {
                    rowHandler.setValue(SOURCE_TYPE_COLUMN, TYPE_COST_CENTER);
                } else if (element instanceof FinancialUnitGroupReference) {
                    rowHandler.setValue(SOURCE_TYPE_COLUMN, "Group");
                }
            } else if (element instanceof OrganisationSubTotal) {
                OrganisationSubTotal subTotalElement = (OrganisationSubTotal) element;
                FinancialUnitSubTotal target = subTotalElement.getTarget();
                // SourceID and SourceType are written only for subtotals in the REFERENCE state
                // that have a target. DIRECT subtotals, the state createSubTotal uses, leave both
                // columns unset.
                if (subTotalElement.getState() == OrganisationSubTotalState.REFERENCE && target != null) {
                    rowHandler.setValue("SourceID",
                            Long.toString(target.getObjectID()));
                    String type = subTotalElement.isCalcToPrevSubtotal() ? TYPE_SUB_TOTAL : TYPE_TOTAL;
                    rowHandler.setValue(SOURCE_TYPE_COLUMN, type);
                }
            } else if (element instanceof ConsolidationUnitGroupAuto) {
                // Automatic consolidation unit groups carry ResidualValue as SourceType and
                // nothing else beyond the common columns.
                rowHandler.setValue(SOURCE_TYPE_COLUMN, TYPE_RESIDUAL_VALUE);
            }
        }
    }

    /**
     * Single-block writer for organisation groups. It adds GeneralLedgerID and leaves out the
     * reference and quote columns.
     */
    private static class GroupColumnWriter extends ElementColumnWriter<OrganisationGroup> {

        private boolean pending = true;

        private GroupColumnWriter(OrganisationGroup organisationElement) {
            super(organisationElement);
        }

        @Override
        protected boolean hasNextColumnBlock() {
            return pending;
        }

        @Override
        protected void clearColumnValues(RowOutputHandler rowHandler) {
            // Clears the columns this writer sets, along with SourceID_Attribute, SourceID and
            // SourceType, which it never fills, so stale values from an earlier row are not
            // carried over.
            List<String> blockColNames =
                    Arrays.asList("RowFormatID", "IconID", "SourceID_Attribute", "SourceID"
                            , SOURCE_TYPE_COLUMN, "TransactionCurrency", DEFAULT_DISPLAY_CURRENCY_COLUMN
                            , "GeneralLedgerID");
            for (String colName : blockColNames) {
                rowHandler.clearValue(colName);
            }
        }

        @Override
        protected void processNextColumnBlock(RowOutputHandler rowHandler) throws RowOutputHandler.OutputRowFilteredException {
            pending = false;
            OrganisationGroup element = getElement();
            // Writes row format, icon and both currency names from the group's default transaction
            // currency; GeneralLedgerID comes from the object ID of the group's financial position
            // model, matching the LONG column type.
            rowHandler.setValue("RowFormatID", Integer.toString(element.getRowFormatID()));
            rowHandler.setValue("IconID", Integer.toString(element.getSymbol().getIconID()));
            rowHandler.setValue("TransactionCurrency",
                    getElement().getCurrencySupport().getDefaultTransactionCurrency().getNameAsString());
            rowHandler.setValue(DEFAULT_DISPLAY_CURRENCY_COLUMN,
                    getElement().getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency().getNameAsString());
            rowHandler.setValue("GeneralLedgerID",
                    String.valueOf(getElement().getFinancialPositionModel().getObjectID()));

        }
    }

}
