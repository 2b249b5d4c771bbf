/*
 * Adapts the generic element handler to the partner tree: partner folders, groups and partner
 * items, all hanging below the root that the partner facade returns. Incoming rows first pass
 * checkAccessibility, which gates on the license and on the element type. doCreateElement or
 * moveElement then resolve a parent folder, check write access and place the element through
 * insertAtPosition. Output runs through createOutputElement, which labels each element by its
 * type, and through createElementColumnWriters, which gives partner items one column block per
 * holder view. The additionalColumnsForOutput set given to the constructor decides, via
 * hasConsolidationColumns, whether the consolidation columns exist at all.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class PartnerElementHandler extends ElementHandler<LegalEntityPartnerElement> {

    // Konstante Kategoriebezeichnung
    static final String CATEGORY = "Partner";

    // Konstruktor
    PartnerElementHandler(Set<String> additionalColumnsForOutput) {
        // The set is held by the base class and is read later by hasConsolidationColumns.
        super(additionalColumnsForOutput);
    }

    /**
     * Weist dem aktuellen PartnerElement eine PartnerHolder zu (Nur für PartnerItem's).
     * 
     * @param holder
     *            der zuzuweisende PartnerHolder
     * @pre true
     * @post element.containsLegalEntityPartnerHolder(holder) == true
     */
    void addPartnerHolder(LegalEntityPartnerHolder holder) {
        if (holder != null) {
            // The cast assumes the current element is a partner item; for a folder or group it
            // throws ClassCastException, which is what isPartnerItem lets a caller test for
            // beforehand.
            LegalEntityPartnerItem element = (LegalEntityPartnerItem) getElement();
            // The containment check makes a repeated assignment of the same holder a no-op, so
            // each holder is listed once on the item.
            if (!element.containsLegalEntityPartnerHolder(holder)) {
                element.addLegalEntityPartnerHolder(holder);
            }
        }
    }

    /**
     * @result true, das aktulle Element ein Partner ist
     */
    boolean isPartnerItem() {
        return getElement() instanceof LegalEntityPartnerItem;
    }

    /**
     * Keine zusätzlichen Spalten für Partner.
     */
    @Override
    protected boolean structureColumnMatchesType(@NotNull String structureColumn, @NotNull String objectColumnType) {
        return false;
    }

    // Geerbte Methoden

    @Override
    public String getCategory() {
        return CATEGORY;
    }

    @Override
    protected LegalEntityPartnerElement checkAccessibility(Identifiable identifiable, boolean isTransient)
            throws LNActionException {
        // The license gate runs before the type check, so with the partner dimension disabled
        // every element is rejected, whatever its kind.
        if (!SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
            throw LNActionException.createInternalError(UIText.DE("Partner können aufgrund der Lizenz nicht bearbeitet werden!"));
        }
        // Only the three concrete kinds pass and are narrowed to the common element type; any
        // other identifiable yields an internal error naming its object ID.
        if (identifiable instanceof LegalEntityPartnerItem || identifiable instanceof LegalEntityPartnerFolder
                || identifiable instanceof LegalEntityPartnerGroup) {
            return (LegalEntityPartnerElement) identifiable;
        } else {
            throw LNActionException
                    .createInternalError(UIText.textDE("Das Objekt '%1' ist weder ein Partner noch ein Ordner!")
                            .param("%1", identifiable.getObjectID()).build());
        }
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CONSOLIDATIONPARTNER;
    }

    @Override
    public long getWorkspaceOID() {
        return 4200;
    }

    @NotNull
    @Override
    public UIName getWorkspaceName() {
        return UIName.DE("Partner (DE:MZ)");
    }

    @Override
    protected boolean supportsAttributables() {
        return true;
    }

    @Override
    protected void fillDeepIdentifiableList(List<LegalEntityPartnerElement> list, LegalEntityPartnerElement element) {
        // Pre-order traversal puts each element before its descendants, e.g. a root holding folder
        // A with item B gives [root, A, B].
        list.add(element);
        for (LegalEntityPartnerElement child : element.<LegalEntityPartnerElement> getChildren()) {
            fillDeepIdentifiableList(list, child);
        }
    }

    @Override
    protected ElementType getElementType() {
        // Identity comparison with the facade root: only that one element is reported as a
        // non-changeable root, every other one as non-root.
        if (getElement() == SummaRoot.current().getLegalEntityPartnerFacade().getRoot()) {
            return ElementType.ROOT_NON_CHANGEABLE;
        } else {
            return ElementType.NON_ROOT;
        }
    }

    @Override
    protected Iterator<? extends Attributable> getAllIdentifiables() {
        return SummaRoot.current().getLegalEntityPartnerFacade().getAllAttributables();
    }

    @Override
    protected LegalEntityPartnerElement doCreateElement(String type, @NotNull Name name, String parentCategory,
            String parentOid, int index, @NotNull StructureColumnHandler structureColumnHandlr,
            @NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        LegalEntityPartnerFolder parent;
        if (parentOid != null) {
            // The parent must be a folder; the lookup checks write permission and uses the row's
            // attributable cache.
            parent = (LegalEntityPartnerFolder) searchIdentifiableThrowException(parentCategory, parentOid,
                    PermissionCheckType.WRITE, rowContext.getAttributableCache());
        } else {
            // Without a parent OID the new element goes directly under the root.
            parent = (LegalEntityPartnerFolder) SummaRoot.current().getLegalEntityPartnerFacade().getRoot();
        }
        // Write access is checked on the resolved parent in both branches, including the root.
        checkWriteAccess(parent);
        // Both checks run before the type is looked at, so an empty name fails even when the type
        // is unknown.
        checkNameNotEmpty((NameData) name);

        // Neuanlage eines Ordners
        if (Util.equals(type, "Folder")) {
            return createFolder((NameData) name, parent, index);
        }
        // Neuanlage eines Partner Elements
        if (Util.equals(type, CATEGORY)) {
            return createItem((NameData) name, parent, index);
        }
        throw LNActionException.createInternalError(
                UIText.textDE("Für die Kategorie 'Partner' wurde der unbekannte Typ '%1' für die Neuanlage angegeben!")
                        .param("%1", Text.safeValueOf(type)).build());
    }

    @Override
    protected void moveElement(String category, String oid, int index, @NotNull RowContext<ElementHandler<?>> rowContext)
            throws LNActionException {
        LegalEntityPartnerFolder target;

        // The literal "[ROOT]" selects the facade root without a lookup; oid must not be null,
        // since equals is called on it.
        if (oid.equals("[ROOT]")) {
            target = (LegalEntityPartnerFolder) SummaRoot.current().getLegalEntityPartnerFacade().getRoot();
        } else {
            target = (LegalEntityPartnerFolder) searchIdentifiableThrowException(category, oid,
                    PermissionCheckType.WRITE, rowContext.getAttributableCache());
        }

        // The direct self-parent case gets its own message before the ancestor walk, which would
        // also reject it.
        if (target.equals(getElement())) {
            throw LNActionException
                    .createInternalError(UIText.textDE("Das Element '%1' kann nicht als sein eigener Parent fungieren!")
                            .param("%1", getElement().getName()).build());
        }

        // Walks from the target up to the root; meeting the element means the target lies inside
        // the element's subtree. Example: moving folder A under its grandchild C visits C, then B,
        // then A and fails.
        checkNotOwnAncestor(getElement(), target);

        // Groups pass every check above but are neither reparented nor reordered.
        if (getElement() instanceof LegalEntityPartnerFolder || getElement() instanceof LegalEntityPartnerItem) {
            // The parent is changed only when it differs; the position within the target is
            // applied in both cases.
            if (getElement().getParent() != target) {
                getElement().setParent(target);
            }
            insertAtPosition(target, getElement(), index);
        }
    }

    @Override
    public LicenseModule getLicenseModule(Identifiable identifiable) {
        return LicenseModule.FI_BASIS;
    }

    @NotNull
    @Override
    protected Permission getModifyPermission() {
        return SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER;
    }

    @Override
    protected Permission getReadPermission(LegalEntityPartnerElement identifiable) {
        return SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER;
    }

    @Override
    protected void setRowFormatID(int rowFormatID) throws LNActionException {
        // Only folders accept a row format ID; items and groups raise an internal error.
        if (getElement() instanceof LegalEntityPartnerFolder) {
            getElement().setRowFormatID(rowFormatID);
        } else {
            throw LNActionException
                    .createInternalError(UIText.textDE("Für das Element '%1' kann die RowFormatID nicht gesetzt werden!")
                            .param("%1", getElement().getName()).build());
        }
    }

    @Override
    protected void setSymbol(Symbol symbol) throws LNActionException {
        // As with the row format ID, only folders accept a symbol.
        if (getElement() instanceof LegalEntityPartnerFolder) {
            getElement().setSymbol(symbol);
        } else {
            throw LNActionException
                    .createInternalError(UIText.textDE("Für das Element '%1' kann das Icon nicht gesetzt werden!")
                            .param("%1", getElement().getName()).build());
        }
    }

    @NotNull
    @Override
    protected OutputElementContainer createOutputElement(@NotNull LegalEntityPartnerElement element) {
        LegalEntityPartnerElement parent = element.getParent();
        // A parentless element is treated as the root and output with the type "Folder".
        if (parent == null) {
            return OutputElementContainer.createForRootElement(element, CATEGORY, "Folder");
        } else {
            // Each non-root container gets the parent's child list, the icon ID and the row format
            // ID, plus a type label: "Folder", "Group", or the category "Partner" for items.
            int iconID = element.getSymbol().getIconID();
            if (element instanceof LegalEntityPartnerFolder) {
                return OutputElementContainer.create(element, parent, parent.<LegalEntityPartnerElement> getChildren(),
                        "Folder", CATEGORY, iconID, element.getRowFormatID());
            }

            if (element instanceof LegalEntityPartnerGroup) {
                return OutputElementContainer.create(element, parent, parent.<LegalEntityPartnerElement> getChildren(),
                        "Group", CATEGORY, iconID, element.getRowFormatID());
            }

            if (element instanceof LegalEntityPartnerItem) {
                return OutputElementContainer.create(element, parent, parent.<LegalEntityPartnerElement> getChildren(),
                        CATEGORY, CATEGORY, iconID, element.getRowFormatID());
            }
            // A subtype not covered above ends in an IllegalStateException naming its class.
            throw new IllegalStateException("snh: Unknown LegalEntityPartnerElement" + element.getClass());
        }
    }

    @Override
    protected void addSpecificColumnsForOutput(Map<String, DataType> columns) {
        // IconID and RowFormatID are always present; the two consolidation columns are added only
        // on request.
        columns.put("IconID", DataTypes.INT);
        columns.put("RowFormatID", DataTypes.INT);
        if (hasConsolidationColumns()) {
            columns.put("ConsolidationUnitAttribute", DataTypes.VARCHAR_UNLIMITED);
            columns.put("ConsolidationUnitID", DataTypes.VARCHAR_UNLIMITED);
        }
    }

    private boolean hasConsolidationColumns() {
        // Any one of "ConsolidationUnits", "OrganisationElements" or the wildcard "*" enables the
        // consolidation columns; without them no item emits a holder block.
        return additionalColumnsForOutput.contains("ConsolidationUnits")
                || additionalColumnsForOutput.contains("OrganisationElements")
                || additionalColumnsForOutput.contains("*");
    }

    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(final LegalEntityPartnerElement element) {
        if (element instanceof LegalEntityPartnerItem) {
            // Items get a writer that yields one column block per holder view; folders and groups
            // get the empty writer below.
            return Collections.<ElementColumnWriter<?>> singletonList(new ElementColumnWriter<LegalEntityPartnerItem>(
                    (LegalEntityPartnerItem) element) {
                private final Iterator<IdentifiableView> views;
                {
                    // The iterator is built once, when the writer is constructed, so a writer can
                    // be consumed only once; if consolidation columns are off it is empty and no
                    // block is produced.
                    views = hasConsolidationColumns() ? getElement().createLEPHolderViewList().iterator()
                            : IteratorUtil.<IdentifiableView> getEmptyIterator();
                }

                @Override
                protected boolean hasNextColumnBlock() {
                    return views.hasNext();
                }

                @Override
                protected void clearColumnValues(RowOutputHandler outputHandler) {
                    // Both consolidation columns are cleared so that values from one block do not
                    // remain in the next row.
                    for (String column : Arrays.asList("ConsolidationUnitAttribute", "ConsolidationUnitID")) {
                        outputHandler.clearValue(column);
                    }
                }

                @Override
                protected void processNextColumnBlock(RowOutputHandler outputHandler)
                        throws RowOutputHandler.OutputRowFilteredException {
                    // Guards callers that skip hasNextColumnBlock, since views.next would
                    // otherwise fail on its own.
                    if (!hasNextColumnBlock()) {
                        throw new NoSuchElementException("snh: iterator has no elements.");
                    }
                    IdentifiableView view = views.next();
                    // The attribute column is always written empty; the ID column carries the
                    // view's object ID in decimal, e.g. 1234 becomes "1234".
                    outputHandler.setValue("ConsolidationUnitAttribute", (String) null);
                    outputHandler.setValue("ConsolidationUnitID", Long.toString(view.getObjectID()));
                }
            });
        } else {
            return Collections.<ElementColumnWriter<?>> singletonList(ElementColumnWriter.createEmptyWriter());
        }
    }

    // Private Methoden

    /**
     * Überprüft, ob das übergebene Elemente kein Vorgänger des anderen (eigenen) Elements ist.
     * 
     * @param element
     *            zu überprüfendes Element
     * @param ancestor
     *            zu prüfendes, eigenes Element
     */
    private static void checkNotOwnAncestor(LegalEntityPartnerElement element, LegalEntityPartnerElement ancestor)
            throws LNActionException {
        // The walk includes the starting node itself and ends after the parentless root.
        while (ancestor != null) {
            if (Util.equals(element, ancestor)) {
                throw LNActionException
                        .createInternalError(UIText
                                .textDE("Das Element '%1' kann nicht als sein eigener Vorgänger fungieren!")
                                .param("%1", element.getName()).build());
            }
            ancestor = ancestor.getParent();
        }
    }

    /**
     * Erstellt ein LegalEntityPartnerElement vom Typ Ordner, hängt den Ordner an den übergebenen Elternordner und
     * positioniert den Ordner als Kind des übergebenen Elternordners auf die übergebene Position.
     * 
     * @param name
     *            Name des zu erstellenden LegalEntityPartnerFolders
     * @param parent
     *            Elternelement, an das der neue LegalEntityPartnerFolder gehängt wird
     * @param index
     *            Position des neuen LegalEntityPartnerFolders als Kind seines Elternelements
     * @return erstelltes Ordner Element
     */
    private static LegalEntityPartnerFolder createFolder(NameData name, LegalEntityPartnerFolder parent, int index) {
        // The facade receives the parent, so the folder is attached on creation; insertAtPosition
        // then only sets its place among the siblings.
        LegalEntityPartnerFolder folder = SummaRoot.current().getLegalEntityPartnerFacade()
                .createLegalEntityPartnerFolder(name, false, parent);
        insertAtPosition(parent, folder, index);
        return folder;
    }

    /**
     * Erstellt ein LegalEntityPartnerElement vom Typ Partner, hängt den Partner an den übergebenen Elternordner und
     * positioniert den Partner als Kind des Elternordners auf die übergebene Position.
     * 
     * @param name
     *            des zu erstellenden PartnerItems
     * @param parent
     *            Elternelement, an das das neue Partner Item gehängt wird
     * @param index
     *            Position des neuen Partner Items als Kind seines Elternelements
     * @return erstelltes Partner Element
     */
    private static LegalEntityPartnerItem createItem(NameData name, LegalEntityPartnerFolder parent, int index) {
        // Same pattern as createFolder, with the facade's item factory.
        LegalEntityPartnerItem item = SummaRoot.current().getLegalEntityPartnerFacade()
                .createLegalEntityPartnerItem(name, true, parent);
        insertAtPosition(parent, item, index);
        return item;
    }

    /**
     * Positioniert das übergebene LegalEntityPartnerElement als Kind des übergebenen Elternordners auf der gegebenen
     * Position.
     * 
     * @param parent
     *            ordnet das übergegebene Element dem Elternordner zu
     * @param element
     *            das zu positionierende LegalEntityPartnerElement
     * @param index
     *            die Position, auf welcher das übergebene Element als Kind positioniert wird
     */
    private static void insertAtPosition(LegalEntityPartnerFolder parent, LegalEntityPartnerElement element, int index) {
        // The index is resolved against the parent's current children; -1 means no move is made
        // and the element keeps its current position.
        index = calcInsertChildIndex(element, index, parent.<LegalEntityPartnerElement> getChildren());
        if (index != -1) {
            parent.moveChildToIndex(element, index);
        }
    }
}
