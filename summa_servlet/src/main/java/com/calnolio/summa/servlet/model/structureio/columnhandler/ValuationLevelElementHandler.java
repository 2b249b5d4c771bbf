/*
 * Lets the structure import/export read and write valuation levels, valuation level groups and
 * their folders as rows under the AdjustmentLevel category. On export, getAllIdentifiables walks
 * the delta tree and then the group tree, and createOutputElement plus createElementColumnWriters
 * turn each element into a row with its type, parent, siblings and extra columns. On import,
 * doCreateElement dispatches on the row type to one of three private create callbacks, moveElement
 * re-parents and reorders existing elements, and setImportSettings and addAssignedLevel apply the
 * extra columns to the element held by the base handler. Deltas may only sit under delta folders
 * and groups only under group folders; both creation and moves enforce this.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.AbstractValuationLevelFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelModel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelTreeElement;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.ArrayList;
import java.util.Collections;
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
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class ValuationLevelElementHandler extends ElementHandler<DefaultIdentifiable> {

    /**
     * Row type strings that doCreateElement matches against and createOutputElement writes,
     * telling levels, groups and folders apart within the one category.
     */
    private static final String adjustmentLevelType = "AdjustmentLevel";
    private static final String adjustmentLevelGroupType = "AdjustmentLevelGroup";
    private static final String folderType = "Folder";

    /**
     * Extra column holding a level's default-import state; structureColumnMatchesType accepts only
     * this column for the category.
     */
    static final String importSettingsColumn = "ImportSettings";
    /**
     * Column that carries one assigned level's object ID per output block of a group row.
     */
    static final String adjustmentLevelIdColumn = "AdjustmentLevelID";
    static final String adjustmentLevelIdAttribute = adjustmentLevelIdColumn + "_Attribute";
    /**
     * The three values of the ImportSettings column; output writes one of them for every delta,
     * chosen from the model's default level and lock flag.
     */
    private static final String noDefaultImport = "NoDefault";
    private static final String defaultImport = "DefaultImport";
    private static final String defaultImportLocked = "DefaultImportLocked";
    /**
     * Name a caller lists in additionalColumnsForOutput to get the assigned-level IDs of groups
     * written.
     */
    static final String adjustmentLevelsColumn = "AdjustmentLevels";
    public static final String CATEGORY_ADJUSTMENT_LEVEL = "AdjustmentLevel";

    /**
     * Instantiates a new valuation level element handler.
     * 
     * @param missingAttributableIDs
     *        the missing attributable ids
     */
    public ValuationLevelElementHandler(Set<String> missingAttributableIDs) {
        super(missingAttributableIDs);
    }

    @Override
    public String getCategory() {
        return CATEGORY_ADJUSTMENT_LEVEL;
    }

    @Override
    public long getWorkspaceOID() {
        return 1100L;
    };

    @Override
    @NotNull
    public UIName getWorkspaceName() {
        return UIName.DE("Bewertungsebenen");
    }

    @Override
    public LicenseModule getLicenseModule(Identifiable element) {
        return LicenseModule.FI_BASIS;
    }

    @Override
    protected boolean structureColumnMatchesType(@NotNull String type, @NotNull String column) {
        // Both conditions must hold, so any other category or any other column name makes this
        // return false.
        if (!type.equals(CATEGORY_ADJUSTMENT_LEVEL)) {
            return false;
        }
        if (!column.equals(importSettingsColumn)) {
            return false;
        }
        return true;
    }

    @Override
    protected ElementType getElementType() {
        return ElementType.NON_ROOT;
    }

    @Override
    protected DefaultIdentifiable checkAccessibility(Identifiable element, boolean canRead) throws LNActionException {
        // Anything outside the valuation level tree is refused as an internal error before any
        // permission is looked at.
        if (!(element instanceof ValuationLevelTreeElement)) {
            throw LNActionException.createInternalError(UIText.textDE(
                "Das Objekt mit der oid '%1' ist kein Bewertungsebenenelement!").param("%1", element.getObjectID())
                .build());
        }
        // The read check asks the element itself for its permission via createPermission(false),
        // so it is per element rather than the category-wide read permission; a denial goes
        // through throwReadDenied.
        if (canRead) {
            if (!SecurityManager.current().hasPermission(((ValuationLevel) element).createPermission(false))) {
                throwReadDenied((DefaultIdentifiable) element);
            }
        }

        return (DefaultIdentifiable) element;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.VALUATIONLEVEL;
    }

    @Override
    protected boolean supportsAttributables() {
        return true;
    }

    @Override
    protected void fillDeepIdentifiableList(List<DefaultIdentifiable> list, DefaultIdentifiable identifiable) {
        // Pre-order, depth-first: the element comes before its children, and children are visited
        // in the order getChildren returns them, so a folder with two levels yields folder, level
        // one, level two.
        list.add(identifiable);
        if (identifiable instanceof AbstractValuationLevelFolder) {
            for (FolderElement child : ((AbstractValuationLevelFolder) identifiable).getChildren()) {
                fillDeepIdentifiableList(list, (DefaultIdentifiable) child);
            }
        }
    }

    @Override
    protected Iterator<? extends Attributable> getAllIdentifiables() {
        // Chains two tree iterators, so every element of the delta tree is returned before any
        // element of the group tree; both trees start at their root folder in the current
        // SummaRoot's model.
        IteratorUtil.MultipleIterator<Attributable> allIterator = new IteratorUtil.MultipleIterator<Attributable>();
        allIterator.addIterator(IteratorUtil.<Attributable> getTreeIterator(
            new FolderElementIteratorTree<AbstractValuationLevelFolder, ValuationLevelTreeElement>(SummaRoot
                .current().getValuationLevelModel().getValuationLevelDeltaRoot())));
        allIterator.addIterator(IteratorUtil.<Attributable> getTreeIterator(
            new FolderElementIteratorTree<AbstractValuationLevelFolder, ValuationLevelTreeElement>(SummaRoot
                .current().getValuationLevelModel().getValuationLevelGroupRoot())));

        return allIterator;
    }

    @Override
    protected DefaultIdentifiable doCreateElement(String category, @NotNull Name name, String parentColumn,
            String parentValue, int index, @NotNull StructureColumnHandler handler, @NotNull RowContext context)
                    throws LNActionException {
        // The name is checked before the type is examined, so an empty name fails even for an
        // unknown type.
        checkNameNotEmpty((NameData) name);
        // Note that each create callback declares parentValue before parentColumn, so the column
        // key passed here arrives in their parentValue parameter and the value in their
        // parentColumn parameter.
        if (Util.equals(category, folderType)) {
            return createFolder(name, parentColumn, parentValue, index, context);
        }
        if (Util.equals(category, adjustmentLevelType)) {
            return createDelta(name, parentColumn, parentValue, index, context);
        }
        if (Util.equals(category, adjustmentLevelGroupType)) {
            return createGroup(name, parentColumn, parentValue, index, context);
        }

        throw LNActionException.createInternalError(UIText.textDE(
            "Für die Kategorie 'Ledger' wurde der unbekannte Typ '%1' für die Neuanlage angegeben!").param("%1",
                Text.safeValueOf(category)).build());
    }

    @Override
    protected void moveElement(String parentKey, String parentValue, int index,
            @NotNull RowContext<ElementHandler<?>> context) throws LNActionException {
        // Write permission on the element being moved is required before any parent lookup
        // happens.
        checkAccessibility(getElement(), PermissionCheckType.WRITE);
        DefaultIdentifiable parent;
        // Only ValuationLevel elements get a root fallback: with neither a parent key nor a parent
        // value, or with the value "[ROOT]", the parent becomes the delta root; every other case,
        // and every non-level element, needs a parent found by key and value with write
        // permission, otherwise searchIdentifiableThrowException fails.
        if (getElement() instanceof ValuationLevel) {
            if (StringUtil.isEmpty(parentValue)) {
                if (!StringUtil.isEmpty(parentKey)) {
                    if (Util.equals(parentValue, "[ROOT]")) {
                        parent = SummaRoot.current().getValuationLevelModel().getValuationLevelDeltaRoot();
                    }
                    else {
                        parent = searchIdentifiableThrowException(parentKey, parentValue, PermissionCheckType.WRITE,
                            context.getAttributableCache());
                    }
                }
                else {
                    parent = SummaRoot.current().getValuationLevelModel().getValuationLevelDeltaRoot();
                }
            }
            else if (Util.equals(parentValue, "[ROOT]")) {
                parent = SummaRoot.current().getValuationLevelModel().getValuationLevelDeltaRoot();
            }
            else {
                parent = searchIdentifiableThrowException(parentKey, parentValue, PermissionCheckType.WRITE,
                    context.getAttributableCache());
            }
        }
        else {
            parent = searchIdentifiableThrowException(parentKey, parentValue, PermissionCheckType.WRITE,
                context.getAttributableCache());
        }

        // check for type
        if (getElement() instanceof ValuationLevelDelta || getElement() instanceof ValuationLevelDeltaFolder) {
            if (!(parent instanceof ValuationLevelDeltaFolder)) {
                throw LNActionException.createInternalError(UIText.textDE(
                    "Das Element '%1' ist nicht als Parent für Bewertungsebenen geeignet!").param("%1",
                        parent.getName()).build());
            }
        }
        else if (getElement() instanceof ValuationLevelGroup || getElement() instanceof ValuationLevelGroupFolder) {
            if (!(parent instanceof ValuationLevelGroupFolder)) {
                throw LNActionException.createInternalError(UIText.textDE(
                    "Das Element '%1' ist nicht als Parent für Bewertungsebenengruppen geeignet!").param("%1",
                        parent.getName()).build());
            }
        }

        AbstractFolder newParent = (AbstractFolder) parent;
        ValuationLevelTreeElement element = (ValuationLevelTreeElement) getElement();

        // setParent is only called when the parent actually changes, so a pure reorder inside the
        // same folder skips re-parenting.
        if (!Util.equals(element.getParent(), newParent)) {
            element.setParent(newParent);
        }
        // calcInsertChildIndex works out the target position among the new parent's children from
        // the row index; -1 means no repositioning, leaving the element where setParent put it.
        int insertIndex = calcInsertChildIndex(getElement(), index, newParent.getChildren());
        if (insertIndex != -1) {
            newParent.moveChildToIndex(element, insertIndex);
        }
    }

    @Override
    protected Permission getModifyPermission() {
        return SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS;
    }

    @Override
    protected Permission getReadPermission(DefaultIdentifiable element) {
        return SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS;
    }

    @Override
    protected void setRowFormatID(int rowFormatID) throws LNActionException {
        // Valuation level elements have no row format, so any attempt to set one fails with an
        // internal error naming the element.
        throw LNActionException
            .createInternalError(UIText.textDE("Für das Element '%1' kann die RowFormatID nicht gesetzt werden!")
                .param("%1", getElement().getName()).build());
    }

    @Override
    protected void setSymbol(Symbol symbol) throws LNActionException {
        // Icons are likewise not supported; setting a symbol always raises an internal error.
        throw LNActionException.createInternalError(UIText.textDE(
            "Für das Element '%1' kann das Icon nicht gesetzt werden!").param("%1", getElement().getName()).build());
    }

    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(DefaultIdentifiable element) {
        // Deltas get one writer that emits exactly one column block, the ImportSettings value;
        // groups get a writer only when assigned-level IDs were requested; folders and groups
        // without that request get no writer.
        if (element instanceof ValuationLevelDelta) {
            return Collections.singletonList((ElementColumnWriter<?>) new ElementColumnWriter<DefaultIdentifiable>(
                    element) {
                // True until the single block has been written, so hasNextColumnBlock reports one
                // block and then none.
                boolean pending = true;

                @Override
                protected boolean hasNextColumnBlock() {
                    return pending;
                }

                @Override
                protected void clearColumnValues(RowOutputHandler handler) {
                    handler.clearValue(importSettingsColumn);
                }

                @Override
                protected void processNextColumnBlock(RowOutputHandler handler)
                        throws RowOutputHandler.OutputRowFilteredException {
                    pending = false;
                    ValuationLevelDelta element = (ValuationLevelDelta) getElement();
                    ValuationLevelModel valuationLevelModel = SummaRoot.current().getValuationLevelModel();
                    // Compared by identity with the model's default level: the default level gets
                    // DefaultImportLocked or DefaultImport depending on the lock flag, every other
                    // delta gets NoDefault.
                    if (valuationLevelModel.getDefaultValuationLevel() == element) {
                        if (valuationLevelModel.isDefaultLocked()) {
                            handler.setValue(importSettingsColumn, defaultImportLocked);
                        }
                        else {
                            handler.setValue(importSettingsColumn, defaultImport);
                        }
                    }
                    else {
                        handler.setValue(importSettingsColumn, noDefaultImport);
                    }
                }
            });
        }
        else if (element instanceof ValuationLevelGroup) {
            if (hasAdjustmentLevelsColumn()) {
                return Collections.singletonList(
                    (ElementColumnWriter<?>) new ElementColumnWriter<DefaultIdentifiable>(element) {
                        // The iterator is created once per writer, so each assigned level produces
                        // its own column block; a group with three assigned levels yields three
                        // blocks, one ID each, and a group with none yields no block.
                        Iterator<ValuationLevelDelta> assignedLevels = ((ValuationLevelGroup) getElement())
                                .getAssignedValuationLevels().iterator();

                        @Override
                        protected boolean hasNextColumnBlock() {
                            return assignedLevels.hasNext();
                        }

                        @Override
                        protected void clearColumnValues(RowOutputHandler handler) {
                            handler.clearValue(adjustmentLevelIdColumn);
                        }

                        @Override
                        protected void processNextColumnBlock(RowOutputHandler handler)
                                throws RowOutputHandler.OutputRowFilteredException {
                            if (!hasNextColumnBlock()) {
                                throw new NoSuchElementException("snh: iterator has no elements.");
                            }
                            ValuationLevelDelta subLevel = assignedLevels.next();
                            // The ID is written as the decimal string of the level's object ID,
                            // matching the VARCHAR type declared for this column.
                            handler.setValue(adjustmentLevelIdColumn, Long.toString(subLevel.getObjectID()));
                        }
                    });
            }
        }
        return Collections.emptyList();
    }

    @NotNull
    @Override
    protected OutputElementContainer createOutputElement(@NotNull DefaultIdentifiable element) {
        // The two tree roots are recognised by identity and written as root elements, since they
        // have no parent whose child list could be given.
        if (element == SummaRoot.current().getValuationLevelModel().getValuationLevelDeltaRoot()
            || element == SummaRoot.current().getValuationLevelModel().getValuationLevelGroupRoot()) {
            return OutputElementContainer.createForRootElement(element, CATEGORY_ADJUSTMENT_LEVEL, folderType);
        }
        if (element instanceof AbstractValuationLevelFolder) {
            AbstractValuationLevelFolder folder = (AbstractValuationLevelFolder) element;
            // Folders, deltas and groups are written with their parent and that parent's child
            // list, so the base class can place the row among its siblings; only the row type
            // string differs between the three.
            return OutputElementContainer.create(element, folder.getParent(), folder.getParent().getChildren(),
                folderType, CATEGORY_ADJUSTMENT_LEVEL, null, null);
        }
        else if (element instanceof ValuationLevelDelta) {
            ValuationLevelDelta delta = (ValuationLevelDelta) element;
            return OutputElementContainer.create(element, delta.getParent(), delta.getParent().getChildren(),
                adjustmentLevelType, CATEGORY_ADJUSTMENT_LEVEL, null, null);
        }
        else if (element instanceof ValuationLevelGroup) {
            ValuationLevelGroup group = (ValuationLevelGroup) element;
            return OutputElementContainer.create(element, group.getParent(), group.getParent().getChildren(),
                adjustmentLevelGroupType, CATEGORY_ADJUSTMENT_LEVEL, null, null);
        }
        // Reached only for an element that is not a root and none of the handled element kinds.
        throw new ClassCastException("unknown ValuationLevelTreeElement: " + element.getClass().getName());
    }

    @Override
    protected void addSpecificColumnsForOutput(Map<String, DataType> columnTypes) {
        // ImportSettings is always declared for output, while the AdjustmentLevelID column is
        // added only when requested, matching when the group writer is created.
        columnTypes.put(importSettingsColumn, DataTypes.VARCHAR_UNLIMITED);
        if (hasAdjustmentLevelsColumn()) {
            columnTypes.put(adjustmentLevelIdColumn, DataTypes.VARCHAR_UNLIMITED);
        }
    }

    /**
     * Sets the import settings.
     * 
     * @param importSettings
     *        the new import settings
     * @throws LNActionException
     *         the LN action exception
     */
    void setImportSettings(String importSettings) throws LNActionException {
        // Only a delta can carry import settings; called on a folder or group this fails before
        // the model is touched.
        if (!(getElement() instanceof ValuationLevelDelta)) {
            throw LNActionException.createInternalError(UIText.DE("ImportSettings können nur für Bewertungsebenen gesetzt werden!"));
        }
        ValuationLevelModel valuationLevelModel = SummaRoot.current().getValuationLevelModel();
        // Both accepted values make this delta the model's default level and then set the lock
        // flag to match, true for DefaultImportLocked and false for DefaultImport; any other
        // value, including a null string, which the switch cannot take, ends in an exception.
        switch (importSettings) {
        case defaultImport:
        case defaultImportLocked:
            valuationLevelModel.setDefaultValuationLevel((ValuationLevelDelta) getElement());
            if (importSettings.equals(defaultImportLocked)) {
                valuationLevelModel.setDefaultLocked(true);
            }
            if (importSettings.equals(defaultImport)) {
                valuationLevelModel.setDefaultLocked(false);
            }
            break;
        default:
            throw LNActionException.createInternalError(UIText.textDE(
                "ImportSettings '%1' kann nicht verarbeitet werden!").param("%1", Text.safeValueOf(importSettings))
                .build());
        }
    }

    /**
     * Adds the assigned level.
     * 
     * @param delta
     *        the delta
     * @throws LNActionException
     *         the LN action exception
     */
    void addAssignedLevel(ValuationLevelDelta delta) throws LNActionException {
        // Only groups hold assigned levels, so any other current element is refused.
        if (!(getElement() instanceof ValuationLevelGroup)) {
            throw LNActionException
                .createInternalError(UIText.DE("LedgerID kann nur für Bewertungsebenengruppen gesetzt werden!"));
        }
        ValuationLevelGroup group = (ValuationLevelGroup) getElement();
        // The assigned levels are copied, extended and set back as a whole list; a delta already
        // assigned leaves the group untouched, so repeated rows naming the same level add it only
        // once.
        List<ValuationLevelDelta> assignedLevels = new ArrayList<>(group.getAssignedValuationLevels());
        if (!assignedLevels.contains(delta)) {
            assignedLevels.add(delta);
            group.setAssignedValuationLevels(assignedLevels);
        }
    }

    // ** create callbacks **

    private DefaultIdentifiable createFolder(Name name, String parentValue, String parentColumn, int index,
            RowContext context) throws LNActionException {
        // Here the first string is the column key and the second the value, as passed in by
        // doCreateElement; unlike deltas and groups, folders have no root fallback, so a parent
        // must always be found.
        DefaultIdentifiable parent = searchIdentifiableThrowException(parentValue, parentColumn,
            PermissionCheckType.WRITE, context.getAttributableCache());
        if (!(parent instanceof AbstractValuationLevelFolder)) {
            throw LNActionException.createInternalError(UIText.textDE(
                "Das Element '%1' ist nicht als Parent im Arbeitsbereich Bewertungsebenen geeignet!").param("%1",
                    parent.getName()).build());
        }
        AbstractValuationLevelFolder newParent = (AbstractValuationLevelFolder) parent;

        AbstractValuationLevelFolder newFolder;

        // The new folder takes the kind of its parent, so delta folders only nest in the delta
        // tree and group folders only in the group tree.
        if (parent instanceof ValuationLevelDeltaFolder) {
            newFolder = new ValuationLevelDeltaFolder((NameData) NameAndAttributes.valueOf(name));
        }
        else if (parent instanceof ValuationLevelGroupFolder) {
            newFolder = new ValuationLevelGroupFolder((NameData) NameAndAttributes.valueOf(name));
        }
        else {
            throw new ClassCastException("unknown AbstractValuationLevelFolder: " + parent.getClass().getName());
        }

        // The folder is attached first and then repositioned; -1 from calcInsertChildIndex leaves
        // it where setParent put it.
        newFolder.setParent(newParent);
        int insertIndex = calcInsertChildIndex(newFolder, index, newParent.getChildren());
        if (insertIndex != -1) {
            newParent.moveChildToIndex(newFolder, insertIndex);
        }
        return newFolder;
    }

    private DefaultIdentifiable createDelta(Name name, String parentValue, String parentColumn, int index,
            RowContext context) throws LNActionException {

        DefaultIdentifiable parent;
        // An empty parent value or "[ROOT]" places the new level directly under the delta root;
        // otherwise the key is first resolved through context.getAttribute before the lookup with
        // write permission.
        if (StringUtil.isEmpty(parentColumn) || Util.equals(parentColumn, "[ROOT]")) {
            parent = SummaRoot.current().getValuationLevelModel().getValuationLevelDeltaRoot();
        }
        else {
            parent = searchIdentifiableThrowException(context.getAttribute(parentValue), parentColumn,
                PermissionCheckType.WRITE, context.getAttributableCache());
        }
        if (!(parent instanceof ValuationLevelDeltaFolder)) {
            throw LNActionException.createInternalError(UIText.textDE(
                "Das Element '%1' ist nicht als Parent für Bewertungsebenen geeignet!").param("%1", parent.getName())
                .build());
        }
        ValuationLevelDeltaFolder newParent = (ValuationLevelDeltaFolder) parent;
        // New levels are created with the DEFAULT_DELTA type and the boolean argument true,
        // already attached to the chosen parent before being moved to the requested position.
        ValuationLevelDelta newLevel = ValuationLevelDelta.create((NameData) NameAndAttributes.valueOf(name), true,
            ValuationLevelDeltaType.DEFAULT_DELTA, newParent);
        int insertIndex = calcInsertChildIndex(newLevel, index, newParent.getChildren());
        if (insertIndex != -1) {
            newParent.moveChildToIndex(newLevel, insertIndex);
        }
        return newLevel;
    }

    private DefaultIdentifiable createGroup(Name name, String parentValue, String parentColumn, int index,
            RowContext context) throws LNActionException {

        DefaultIdentifiable parent;
        // Same parent rules as createDelta, but the fallback is the group root and the parent must
        // be a group folder.
        if (StringUtil.isEmpty(parentColumn) || Util.equals(parentColumn, "[ROOT]")) {
            parent = SummaRoot.current().getValuationLevelModel().getValuationLevelGroupRoot();
        }
        else {
            parent = searchIdentifiableThrowException(context.getAttribute(parentValue), parentColumn,
                PermissionCheckType.WRITE, context.getAttributableCache());
        }
        if (!(parent instanceof ValuationLevelGroupFolder)) {
            throw LNActionException.createInternalError(UIText.textDE(
                "Das Element '%1' ist nicht als Parent für Bewertungsebenengruppen geeignet!").param("%1", parent.getName())
                .build());
        }
        ValuationLevelGroupFolder newParent = (ValuationLevelGroupFolder) parent;
        // The group starts with no assigned levels of its own here; they are added row by row
        // through addAssignedLevel.
        ValuationLevelGroup newGroup = ValuationLevelGroup.create((NameData) NameAndAttributes.valueOf(name), true, newParent);
        int insertIndex = calcInsertChildIndex(newGroup, index, newParent.getChildren());
        if (insertIndex != -1) {
            newParent.moveChildToIndex(newGroup, insertIndex);
        }
        return newGroup;
    }

    private boolean hasAdjustmentLevelsColumn() {
        // Assigned-level IDs are written when the caller asked for the AdjustmentLevels column by
        // name or asked for all extra columns with "*".
        return additionalColumnsForOutput.contains(adjustmentLevelsColumn)
            || additionalColumnsForOutput.contains("*");
    }

}
