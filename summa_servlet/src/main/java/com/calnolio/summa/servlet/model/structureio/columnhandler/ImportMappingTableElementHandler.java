/*
 * Presents assignment tables and their folders as rows of a structure import and export: it checks
 * which objects are accepted, creates new tables, reorders tables within the assignment-table root
 * folder, and picks the output columns and column writer for each row. Reading starts from
 * getAllIdentifiables, which lists every assignment-table configuration and, depth-first, the
 * children of folders. The column names passed to the constructor decide, through
 * hasMappingColumns and hasFixPartnerColumn, both which columns addSpecificColumnsForOutput
 * declares and which assignments a MappingColumnWriter walks. The package-private wrappers cast
 * the current element to SuSaAssignmentTable before forwarding to it, so they need a table, not a
 * folder, as the current element.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.susaimport.Assignment;
import com.calnolio.summa.database.model.susaimport.ImportConfiguration;
import com.calnolio.summa.database.model.susaimport.ImportConfigurationFolder;
import com.calnolio.summa.database.model.susaimport.PersistentAssignment;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType;
import com.calnolio.summa.shared.SummaPermissions.ImportPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment table ("Zuordnungstabelle") element handler.
 */
public class ImportMappingTableElementHandler extends ElementHandler<DefaultIdentifiable> {
    /**
     * One string serves as the structure column type, the action request prefix for creation and
     * the output category, so structureColumnMatchesType, doCreateElement and createOutputElement
     * all compare against it.
     */
    public static final String CATEGORY_IMPORT_MAPPING_TABLE = "ImportMappingTable";

    /**
     * The set is read by hasMappingColumns and hasFixPartnerColumn; for example {"*"} turns on the
     * four mapping columns but not the fix partner column.
     */
    public ImportMappingTableElementHandler(Set<String> additionalColumnsForOutput) {
        super(additionalColumnsForOutput);
    }

    /**
     * The attribute of Assignment Tables is fixed, so no need to check
     *
     * @inheritDoc
     */
    @Override
    protected boolean structureColumnMatchesType(@NotNull String type, @NotNull String attributeValue) {
        // A column matches only with this category and the attribute "GeneralLedgerID"; any other
        // pair gives false.
        return type.equals(CATEGORY_IMPORT_MAPPING_TABLE) && attributeValue.equals("GeneralLedgerID");
    }

    @Override
    public String getCategory() {
        return CATEGORY_IMPORT_MAPPING_TABLE;
    }

    /**
     * @see SuSaAssignmentTable
     */
    boolean isAssignmentTable() {
        // Folders are also accepted by checkAccessibility, so this separates tables from folders
        // before the casting wrappers below are used.
        return getElement() instanceof SuSaAssignmentTable;
    }

    /**
     * @see SuSaAssignmentTable#addAssignment(String, String, Identifiable, boolean)
     */
    void addAssignment3(String s, String o1, Identifiable o2, boolean disabled)
    {
        ((SuSaAssignmentTable)getElement()).addAssignment(s, o1, o2, disabled);
    }
    /**
     * @see SuSaAssignmentTable#addAssignment(String, String, Identifiable, boolean, PersistentAssignment.AssignmentType)
     */
    void addAssignment2(String s, String o1, Identifiable o2, boolean disabled, PersistentAssignment.AssignmentType assignmentType) {
        ((SuSaAssignmentTable) getElement()).addAssignment(s, o1, o2, disabled, assignmentType);
    }

    /**
     * @see SuSaAssignmentTable#setAssignmentTarget(Assignment, Identifiable)
     */
    void setAssignmentTarget2(Assignment assignment, Identifiable target) {
        ((SuSaAssignmentTable)getElement()).setAssignmentTarget(assignment, target);
    }

    /**
     * @see SuSaAssignmentTable#deleteAssignment(Assignment)
     */
    void deleteAssignment2(Assignment m) {
        ((SuSaAssignmentTable)getElement()).deleteAssignment(m);
    }

    /**
     * Returns an iterator over the {@link Assignment Assignments} in this table for the target category
     * given by its element handler.
     *
     * @param categoryName the category to get assignments for
     * @param categoryElementHandler the element handler for the target category
     * @return Iterator for {@link Assignment Assignments}
     * @throws LNActionException if the given category is not valid
     * @see SuSaAssignmentTable
     */
    Iterator<? extends Assignment> getAssignmentsFor(String categoryName, ElementHandler<?> categoryElementHandler)
            throws LNActionException {
        // This cast fails with a ClassCastException when the current element is a folder.
        SuSaAssignmentTable table = (SuSaAssignmentTable) getElement();
        // The handler types are tested in order and the first match wins; for example a
        // CurrencyElementHandler yields the transaction currency assignments.
        if (categoryElementHandler instanceof FinancialPositionModelElementHandler) {
            return table.getAccountAssignments();
        }
        if (categoryElementHandler instanceof AccountingAreaElementHandler) {
            return table.getCompanyAssignments();
        }
        if (categoryElementHandler instanceof TransactionTypeElementHandler) {
            return table.getTransactionTypeAssignments();
        }
        if (categoryElementHandler instanceof ValuationLevelElementHandler) {
            return table.getValuationLevelAssignments();
        }
        if (categoryElementHandler instanceof TimeLevelElementHandler) {
            return table.getTimeLevelAssignments();
        }
        if (categoryElementHandler instanceof PartnerElementHandler) {
            return table.getLegalEntityPartnerAssignments();
        }
        if (categoryElementHandler instanceof CurrencyElementHandler) {
            return table.getTransactionCurrencyAssignments();
        }
        // The category name is used only in this message; any handler type not tested above ends
        // up here.
        throw LNActionException.createInternalError(UIText.textDE("Die ZielKategorie '%1' ist nicht erlaubt!")
                .param("%1", Text.safeValueOf(categoryName)).build());
    }

    @Override
    protected DefaultIdentifiable checkAccessibility(Identifiable identifiable, boolean checkReadOnlyAccess)
            throws LNActionException {
        // check and cast element, too
        if (!(identifiable instanceof SuSaAssignmentTable) && !(identifiable instanceof ImportConfigurationFolder)) {
            // Only assignment tables and import configuration folders get past this check; any
            // other object fails here.
            throw LNActionException.createInternalError(UIText.textDE("Das Objekt '%1' ist keine Zuordnungstabelle und kein gültiger Ordner!")
                    .param("%1", identifiable.getName()).build());
        }
        return (DefaultIdentifiable) identifiable;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        // Returns null, matching supportsAttributables returning false, so no attributable
        // dimension applies to these rows.
        return null;
    }

    @Override
    public long getWorkspaceOID() {
        return 2250L;
    }

    @NotNull
    @Override
    public UIName getWorkspaceName() {
        return UIName.DE("Daten in Buchungskreise importieren");
    }

    @Override
    protected boolean supportsAttributables() {
        return false;
    }

    @Override
    protected void fillDeepIdentifiableList(List<DefaultIdentifiable> identifiables, DefaultIdentifiable identifiable) {
        // The element is added before its descendants (pre-order), so a folder F holding tables A
        // and B gives F, A, B.
        identifiables.add(identifiable);
        if (identifiable instanceof Folder) {
            Folder folder = (Folder) identifiable;
            for (FolderElement element : folder.getChildren()) {
                fillDeepIdentifiableList(identifiables, (DefaultIdentifiable) element);
            }
        }
    }

    @Override
    protected ElementType getElementType() {
        return ElementType.NON_ROOT;
    }

    @Override
    protected Iterator<? extends Identifiable> getAllIdentifiables() {
        List<ImportConfiguration> result = new ArrayList<>();
        // Each configuration returned here is expanded by collectConfigurations, so the result
        // lists folders before their contents.
        for (ImportConfiguration conf : SummaRoot.current().getImportConfigurationManager().getAllConfigurations(ImportConfigurationType.AssignmentTable)) {
            collectConfigurations(result, conf);
        }
        return result.iterator();
    }

    private static void collectConfigurations(List<ImportConfiguration> result, ImportConfiguration conf) {
        // Same pre-order walk as fillDeepIdentifiableList, but children are cast to
        // ImportConfiguration.
        result.add(conf);
        if (conf instanceof ImportConfigurationFolder) {
            for (FolderElement e : ((ImportConfigurationFolder) conf).getChildren()) {
                collectConfigurations(result, (ImportConfiguration) e);
            }
        }
    }

    @Override
    protected SuSaAssignmentTable doCreateElement(String actionRequestPrefix, @NotNull Name elementName, String categoryParent,
                                                  String attributableParent, int insertIndex, @NotNull StructureColumnHandler structureColumnHandler,
                                                  @NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        // The creation type must equal the category constant; any other prefix is rejected before
        // anything is built.
        if (!Util.equals(actionRequestPrefix, CATEGORY_IMPORT_MAPPING_TABLE)) {
            throw LNActionException.createInternalError(UIText.textDE("Für die Kategorie '%1' wurde der unbekannte Typ '%2' für die Neuanlage angegeben!")
                    .param("%1", Text.valueOf(CATEGORY_IMPORT_MAPPING_TABLE))
                    .param("%2", Text.safeValueOf(actionRequestPrefix)).build());
        }
        // New tables may only sit at the root, so any attributable parent is refused;
        // categoryParent is not checked.
        if (attributableParent != null) {
            throw LNActionException.createInternalError(UIText.textDE("Zuordnungstabellen dürfen nur unterhalb des %1-Parents verschoben werden!")
                    .param("%1", Text.valueOf("[ROOT]")).build());
        }

        // The name is checked and the general ledger found from the row before the table is
        // constructed, since the constructor takes that ledger.
        checkNameNotEmpty((NameData) elementName);
        SuSaAssignmentTable element = new SuSaAssignmentTable(findAndValidateGeneralLedger(structureColumnHandler, rowContext));
        element.setName((NameData) elementName);

        // The parent is always the assignment-table root folder and must be set before
        // moveToInsertIndex, which computes the position among that folder's children.
        element.setParent(SummaRoot.current().getImportConfigurationManager()
                .getRootFolderElement(ImportConfigurationType.AssignmentTable));

        moveToInsertIndex(element, insertIndex);
        return element;
    }

    /**
     * Assignment tables may only be moved within the root folder.
     *
     * @inheritDoc
     */
    @Override
    protected void moveElement(String attributableNewParent, String categoryNewParent, int insertIndex,
                               @NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        // The cast also covers folders, since both kinds are ImportConfiguration.
        ImportConfiguration conf = (ImportConfiguration) getElement();
        // The only allowed move is a reorder: the new parent must be "[ROOT]" and the current
        // parent must already be the root folder; anything else throws.
        if (categoryNewParent.equals("[ROOT]") && EqualsAndHashCodeUtil.equals(conf.getParent(),
                    SummaRoot.current().getImportConfigurationManager()
                            .getRootFolderElement(ImportConfigurationType.AssignmentTable))) {
            moveToInsertIndex(getElement(), insertIndex);
        } else {
            throw LNActionException.createInternalError(UIText.textDE("Zuordnungstabellen dürfen nur unterhalb des %1-Parents verschoben werden!")
                    .param("%1", Text.valueOf("[ROOT]")).build());
        }
    }

    private static void moveToInsertIndex(DefaultIdentifiable element, int insertIndex) {
        ImportConfigurationFolder rootFolder =
                (ImportConfigurationFolder) SummaRoot.current().getImportConfigurationManager()
                        .getRootFolderElement(ImportConfigurationType.AssignmentTable);
        // A result of -1 means no move is made and the element keeps its current position.
        int newChildIndex = calcInsertChildIndex(element, insertIndex, rootFolder.getChildren());
        if (newChildIndex != -1) {
            ImportConfiguration elementConf = (ImportConfiguration) element;
            SummaRoot.current().getImportConfigurationManager().moveChildToIndex(elementConf, newChildIndex);
        }
    }

    @Override
    public LicenseModule getLicenseModule(Identifiable identifiable) {
        return LicenseModule.FI_BASIS;
    }

    @Override
    protected Permission getModifyPermission() {
        // Changes need EDIT_ASSIGNMENT_TABLE, while reading needs SHOW_IMPORT for every object,
        // whatever the identifiable passed.
        return ImportPermissions.EDIT_ASSIGNMENT_TABLE;
    }

    @Override
    protected Permission getReadPermission(DefaultIdentifiable identifiable) {
        return ImportPermissions.SHOW_IMPORT;
    }

    @Override
    protected void setRowFormatID(int value) throws LNActionException {
        // Row format IDs cannot be set on these elements; every call throws.
        throw LNActionException.createInternalError(UIText.textDE("Für das Element '%1' kann die RowFormatID nicht gesetzt werden!")
                .param("%1", getElement().getName()).build());
    }

    @Override
    protected void setSymbol(Symbol symbol) throws LNActionException {
        // Icons cannot be set either; every call throws.
        throw LNActionException.createInternalError(UIText.textDE("Für das Element '%1' kann das Icon nicht gesetzt werden!")
                .param("%1", getElement().getName()).build());
    }

    @Override
    protected void addSpecificColumnsForOutput(Map<String, DataType> columns) {
        // "Mappings" or "*" adds four columns and "TargetFixPartnerElementID" adds a fifth on its
        // own; for example {"*", "TargetFixPartnerElementID"} declares all five.
        if (hasMappingColumns()) {
            columns.put("SourceName", DataTypes.VARCHAR_UNLIMITED);
            columns.put("TargetDimensionID", DataTypes.VARCHAR_UNLIMITED);
            columns.put("TargetElementID", DataTypes.VARCHAR_UNLIMITED);
            columns.put("TargetElement_Attribute", DataTypes.VARCHAR_UNLIMITED);
        }
        if (hasFixPartnerColumn()) {
            columns.put("TargetFixPartnerElementID", DataTypes.VARCHAR_UNLIMITED);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<ElementColumnWriter<?>> createElementColumnWriters(DefaultIdentifiable element) {
        // The same object is passed as both writer arguments; folders get an empty writer, so
        // folder rows carry no mapping values.
        if (element instanceof SuSaAssignmentTable) {
            return Collections.singletonList(new MappingColumnWriter(this, element, element));
        } else {
            return Collections.singletonList(ElementColumnWriter.createEmptyWriter());
        }
    }

    @NotNull
    @Override
    protected OutputElementContainer createOutputElement(@NotNull DefaultIdentifiable obj) {
        ImportConfiguration asc = (ImportConfiguration) obj;
        Folder parent = asc.getParent();
        List<ImportConfiguration> allConfs =
                SummaRoot.current().getImportConfigurationManager().getAllConfigurations(ImportConfigurationType.AssignmentTable);
        // Folders are written with type "Folder" and tables with the category constant, both under
        // the same category, with the full list of configurations passed along.
        if (asc instanceof Folder) {
            return OutputElementContainer.create(asc, parent, allConfs, "Folder",
                    CATEGORY_IMPORT_MAPPING_TABLE, null, null);
        } else {
            return OutputElementContainer.create(asc, parent, allConfs, CATEGORY_IMPORT_MAPPING_TABLE,
                    CATEGORY_IMPORT_MAPPING_TABLE, null, null);
        }
    }

    final boolean hasMappingColumns() {
        // A "*" request counts as a mapping request but does not by itself switch on the fix
        // partner column.
        return additionalColumnsForOutput.contains("Mappings") || additionalColumnsForOutput.contains("*");
    }

    final boolean hasFixPartnerColumn() {
        return additionalColumnsForOutput.contains("TargetFixPartnerElementID");
    }
}
