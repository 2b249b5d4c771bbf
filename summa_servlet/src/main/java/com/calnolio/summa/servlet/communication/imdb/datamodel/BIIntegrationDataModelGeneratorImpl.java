/*
 * Builds the folder tree data model for the BI integration area. A synthetic root node with object
 * ID -1 gets three subtrees, built with buildTree from the dimension, cube and virtual database
 * root folders of the current root's BI integration manager. The filtering hooks work on that same
 * tree: createOriginalModel returns a freshly generated unfiltered model, getDataModelFilter
 * supplies a BIIntegrationDataModelFilter, and createFilteredModel wraps an already filtered node.
 * The notification keys name the financial dimension, financial cube and virtual database element
 * and folder classes.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.BIIntegrationManager;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialPostingCube;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationDataModelGenerator;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class BIIntegrationDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel>
        implements BIIntegrationDataModelGenerator, FilteringDataModelGenerator<DefaultFolderDataModel> {

    /**
     * Constructor.
     */
    public BIIntegrationDataModelGeneratorImpl() {
    }

    /**
     * {@inheritDoc}
     * <hr><p>
     * <b>Arguments-specific description:</b><br>
     * snh - delegateElement == null
     */
    @Override
    protected long[] getAdditionalPathOIDs(FolderElement delegateElement) {
        // Fails fast with the "snh" message even though the returned path does not depend on the
        // element.
        if (delegateElement == null) {
            throw new NullPointerException("snh - delegateElement == null");
        }
        // Every element gets the same single extra path OID, -1. This matches the object ID given
        // to the synthetic root node in generateDataModel.
        return new long[] {-1L};
    }

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG#getNotificationKeys()
     */
    @Override
    public NotificationKey[] getNotificationKeys() {
        // One class key per element or folder type found under the three root folders, seven in
        // all; subset, cube and database classes are listed next to their folder classes.
        return new NotificationKey[] {
                new ClassNotificationKey(FinancialDimensionSubset.class.getName()),
                new ClassNotificationKey(FinancialDimensionFolder.class.getName()),
                new ClassNotificationKey(FinancialViewCube.class.getName()),
                new ClassNotificationKey(FinancialPostingCube.class.getName()),
                new ClassNotificationKey(FinancialCubeFolder.class.getName()),
                new ClassNotificationKey(VirtualDatabaseFolder.class.getName()),
                new ClassNotificationKey(VirtualDatabase.class.getName())
            };
    }

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator#getDataModelFilter()
     */
    @Override
    public DataModelFilter getDataModelFilter() {
        // A new filter instance is returned on each call, so the generator keeps no filter state.
        return new BIIntegrationDataModelFilter();
    }

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator#createOriginalModel()
     */
    @Override
    public DefaultFolderDataModel createOriginalModel() {
        // The unfiltered model is simply a fresh generateDataModel call, so each call rebuilds the
        // whole tree from the current root.
        return generateDataModel();
    }

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator#createFilteredModel(com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter, com.calnolio.identifiable.shared.datamodel.TreeDataNode)
     */
    @Override
    public TreeDataModel createFilteredModel(DataModelGeneratorParameter arParameter, TreeDataNode filteredTree) {
        // The filtered tree is wrapped as given in a plain TreeDataModel, not in a
        // DefaultFolderDataModel like the unfiltered one.
        return new TreeDataModel(arParameter, filteredTree);
    }

    @Override
    protected DefaultFolderDataModel generateDataModel() {
        // The manager is looked up through SummaRoot.current() on each generation rather than
        // being held in a field.
        BIIntegrationManager rootFolder = SummaRoot.current().getBIIntegrationManager();
        // The root uses object ID -1, the same value that getAdditionalPathOIDs returns for every
        // element, and a fixed German-tagged UI name.
        TreeDataNode rootNode = createRootNode(UIName.DE("BI-Integration"),
                -1L,
                Symbol.FOLDER_ROOT_16,
                Resources.FORMAT_FOLDER_ROOT);

        // The subtrees are added in this order: dimensions, then cubes, then virtual databases.
        rootNode.addChild(buildTree(rootFolder.getDimensionRootFolder()));
        rootNode.addChild(buildTree(rootFolder.getCubeRootFolder()));
        rootNode.addChild(buildTree(rootFolder.getVirtualDatabaseRootFolder()));

        return new DefaultFolderDataModel(dataModelGeneratorParameter, rootNode);
    }

    /**
     * Creates a standalone node with an empty string argument and URIPath.NIL as its path, then
     * sets its icon symbol and row format ID.
     */
    private TreeDataNode createRootNode(@NotNull NameData name,
            long objectID,
            @NotNull Symbol symbol,
            int rowFormatID) {
        TreeDataNode tdn = new TreeDataNode(objectID, name, "", URIPath.NIL);
        tdn.setSymbol(symbol);
        tdn.setRowFormatID(rowFormatID);
        return tdn;
    }
}
