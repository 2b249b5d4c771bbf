/*
 * Carries out folder operations that arrive by object ID: creating typed folders, sorting
 * children, changing icon and row format, renaming, and pasting elements or tree nodes under a new
 * parent. Each operation resolves its objects through the current identifiable manager and casts
 * them to the role it needs. A lookup miss becomes a server access exception. A static factory map
 * ties each folder type to a constructor that takes the folder name. updateIdentifiable and the
 * node-paste path reuse the single-purpose methods of this class.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderProperties;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.apps.BlueprintFolder;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.attribute.PersistentAttributeFolder;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.doc.PersistentTextTemplateFolder;
import com.calnolio.sarah.database.model.workspace.DefaultWorkspaceFolder;
import com.calnolio.sarah.database.servlet.imdb.ViewObjectEnhancerHelper;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.DefaultIdentifiableServletImpl;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfigFolder;
import com.calnolio.summa.database.model.importwarehouse.DataTransformationFolder;
import com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder;
import com.calnolio.summa.database.model.importwarehouse.ExecutionConfigurationFolder;
import com.calnolio.summa.database.model.script.ScriptFolder;
import com.calnolio.summa.database.model.susaimport.ImportConfigurationFolder;
import com.calnolio.summa.database.model.susaimport.ImportFolder;
import com.calnolio.user.database.model.FavoriteFolder;
import com.calnolio.user.database.model.UserFolder;
import com.calnolio.user.database.model.UserGroupFolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class FolderServletImpl extends AbstractIMDBServlet implements FolderServlet {

    /**
     * Filled once by the static block below with one constructor per folder type; createFolder
     * looks up the constructor here, so it can build only the types that have an entry.
     */
    private static Map<FolderType, Function<NameData, Folder>> folderFactories = new HashMap<>();

    static {
        folderFactories.put(FolderType.AUDIT_TRAIL_FOLDER, AuditTrailFolder::new);
        folderFactories.put(FolderType.BLUEPRINT_FOLDER, BlueprintFolder::new);
        folderFactories.put(FolderType.DATA_TRANSFORMATION_FOLDER, DataTransformationFolder::new);
        folderFactories.put(FolderType.DEFAULT_WORKSPACE_FOLDER, DefaultWorkspaceFolder::new);
        folderFactories.put(FolderType.ETL_PROCESS_NODE_FOLDER, ETLProcessNodeFolder::new);
        folderFactories.put(FolderType.EXECUTION_CONFIGURATION_FOLDER, ExecutionConfigurationFolder::new);
        folderFactories.put(FolderType.FAVORITE_FOLDER, FavoriteFolder::new);
        folderFactories.put(FolderType.FINANCIAL_CUBE_FOLDER, FinancialCubeFolder::new);
        folderFactories.put(FolderType.FINANCIAL_DIMENSION_FOLDER, FinancialDimensionFolder::new);
        folderFactories.put(FolderType.IMPORT_CONFIGURATION_FOLDER, ImportConfigurationFolder::new);
        folderFactories.put(FolderType.IMPORT_FOLDER, ImportFolder::new);
        folderFactories.put(FolderType.PERSISTENT_ATTRIBUTE_FOLDER, PersistentAttributeFolder::new);
        folderFactories
            .put(FolderType.PERSISTENT_CURRENCY_CONVERSION_FOLDER, PersistentCurrencyConversionFolder::new);
        folderFactories.put(FolderType.PERSISTENT_DISPLAY_CURRENCY_FOLDER, PersistentDisplayCurrencyFolder::new);
        folderFactories.put(FolderType.PERSISTENT_FINANCIAL_VIEW_CONFIG_FOLDER, PersistentFinancialViewConfigFolder::new);
        folderFactories.put(FolderType.PERSISTENT_TEXT_TEMPLATE_FOLDER, PersistentTextTemplateFolder::new);
        folderFactories
            .put(FolderType.PERSISTENT_TRANSACTION_CURRENCY_FOLDER, PersistentTransactionCurrencyFolder::new);
        folderFactories.put(FolderType.SCRIPT_FOLDER, ScriptFolder::new);
        folderFactories.put(FolderType.TIME_LEVEL_FOLDER, TimeLevelFolder::new);
        folderFactories.put(FolderType.USER_FOLDER, UserFolder::new);
        folderFactories.put(FolderType.USER_GROUP_FOLDER, UserGroupFolder::new);
        folderFactories.put(FolderType.VALUATION_LEVEL_DELTA_FOLDER, ValuationLevelDeltaFolder::new);
        folderFactories.put(FolderType.VALUATION_LEVEL_GROUP_FOLDER, ValuationLevelGroupFolder::new);
        folderFactories.put(FolderType.VIRTUAL_DATABASE_FOLDER, VirtualDatabaseFolder::new);
    }

    /**
     * The parent is looked up first, so an unknown parent ID fails before any folder is
     * constructed. The factory gives the new folder its name, and the folder becomes a child only
     * through setParent.
     */
    @Override
    public void createFolder(@NotNull FolderType folderType, NameData folderName, long objectID)
        throws ServerAccessException {
        try {
            Folder parent = (Folder) IdentifiableManager.current().getIdentifiable(objectID);
            Function<NameData, Folder> supplier = folderFactories.get(folderType);
            Folder f = supplier.apply(folderName);
            f.setParent(parent);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * NOT_SUPPORTED applies the client's order as given. SELECTED only switches alphabetical
     * sorting on and ignores the list. DESELECTED switches alphabetical sorting off and then
     * applies the client's order.
     */
    @Override
    public void executeWritingSortChildren(@NotNull AlphabeticallySortType sortType, long objectID,
            @NotNull List ordererdObjects) throws ServerAccessException {
        try {
            Sortable sortableIdentifiable = (Sortable) IdentifiableManager.current().getIdentifiable(objectID);
            switch (sortType) {
                case NOT_SUPPORTED:
                    // The client's raw list is turned into enhanced objects before sort receives
                    // it; DESELECTED takes the same step.
                    sortableIdentifiable.sort(ViewObjectEnhancerHelper.enhanceList(ordererdObjects));
                    break;
                case SELECTED:
                    sortableIdentifiable.setSortAlphabetically(true);
                    break;
                case DESELECTED:
                    sortableIdentifiable.setSortAlphabetically(false);
                    sortableIdentifiable.sort(ViewObjectEnhancerHelper.enhanceList(ordererdObjects));
                    break;
                default:
                    // Reached only by an enum value with no case above; it surfaces as an
                    // unchecked exception, not as a server access exception.
                    throw new IllegalArgumentException("invalid sort-type: " + sortType);
            }
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Changes only the symbol of the object, which must implement folder properties;
     * updateIdentifiable calls this when its symbol flag is set.
     */
    @Override
    public void updateIcon(long objectID, @NotNull Symbol symbol) throws ServerAccessException {
        try {
            FolderProperties folder = (FolderProperties) IdentifiableManager.current().getIdentifiable(objectID);
            folder.setSymbol(symbol);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Same lookup and error mapping as updateIcon, but for the row format ID; updateIdentifiable
     * calls it when its row format flag is set.
     */
    @Override
    public void updateRowFormatID(long objectID, int rowFormatID) throws ServerAccessException {
        try {
            FolderProperties folder = (FolderProperties) IdentifiableManager.current().getIdentifiable(objectID);
            folder.setRowFormatID(rowFormatID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Renames first, then applies the symbol and the row format only when their flags are set, so
     * newSymbol and rowFormatID are ignored otherwise. Each step does its own lookup, and this
     * method does not undo the rename if a later step throws.
     */
    @Override
    public void updateIdentifiable(long objectID, @NotNull NameData newAlias, boolean useSymbol,
            boolean isSymbolChanged, Symbol newSymbol, boolean isRowFormatIDChanged, int rowFormatID)
        throws ServerAccessException {
        try {
            // useSymbol goes unchanged to the shared rename helper.
            DefaultIdentifiableServletImpl.renameIdentifiable(objectID, newAlias, useSymbol);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
        if (isSymbolChanged) {
            updateIcon(objectID, newSymbol);
        }
        if (isRowFormatIDChanged) {
            updateRowFormatID(objectID, rowFormatID);
        }

    }

    /**
     * With isWorkbook set, a copy of the child is made and placed under the target, and the
     * original stays where it was. Otherwise the child itself gets the new parent, which moves it.
     */
    @Override
    public void executeWritingPasteChild(long targetObjectID, long childObjectID, boolean isWorkbook)
        throws ServerAccessException {
        try {
            AbstractFolder target = (AbstractFolder) IdentifiableManager.current().getIdentifiable(targetObjectID);
            FolderElement object = (FolderElement) IdentifiableManager.current().getIdentifiable(childObjectID);
            if (isWorkbook) {
                object = object.createCopy();
            }
            object.setParent(target);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Pastes the nodes in list order. The lambda cannot throw the checked exception, so a failing
     * node stops the loop with an unchecked one, and nodes pasted before it stay pasted.
     */
    @Override
    public void executeWritingPasteNode(@NotNull TreeDataNode target, @NotNull List<TreeDataNode> childNodes,
            boolean isMove) {
        childNodes.forEach(childNode -> {
            try {
                pasteNode(target, childNode, isMove);
            } catch (ServerAccessException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /**
     * A folder target goes through executeWritingPasteChild; any other target is resolved as a
     * tree node and pastes the child itself. Both paths copy unless this is a move. Example:
     * isMove false gives isWorkbook true, so a copy is pasted.
     */
    private void pasteNode(@NotNull TreeDataNode targetNode, @NotNull TreeDataNode childNode, boolean isMove)
        throws ServerAccessException {
        try {
            if (targetNode instanceof FolderTreeDataNode) {
                long targetObjectID = targetNode.getObjectID();
                long childObjectID = childNode.getObjectID();
                boolean isWorkbook = !isMove;
                executeWritingPasteChild(targetObjectID, childObjectID, isWorkbook);
            } else {
                Node targetObject = (Node) IdentifiableManager.current().getIdentifiable(targetNode.getObjectID());
                Node childObject = (Node) IdentifiableManager.current().getIdentifiable(childNode.getObjectID());
                targetObject.pasteChild(childObject, !isMove);
            }
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }

    }

}
