/*
 * Builds the folder tree for importing data into the financial warehouse. A synthetic root with ID
 * -77 holds three subtrees, which buildTree expands from the import warehouse model's ETL process
 * root, data transformation root and execution configuration root. getAdditionalPathOIDs adds -77
 * to every folder element's path so that paths resolve through that synthetic root.
 * getNotificationKeys subscribes to the ETL node, folder, transformation, execution configuration
 * and app classes, plus the ETL node's own import warehouse key, so that changes to those types
 * trigger an update.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.apps.AppSupportingFolderElement;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractAppSupportingFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.database.etl.fsa.AppETLProcessNode;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.importwarehouse.DataTransformation;
import com.calnolio.summa.database.model.importwarehouse.DataTransformationFolder;
import com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder;
import com.calnolio.summa.database.model.importwarehouse.ExecutionConfiguration;
import com.calnolio.summa.database.model.importwarehouse.ExecutionConfigurationFolder;
import com.calnolio.summa.shared.communication.datamodel.ImportWarehouseSectionDataModelGenerator;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

public class ImportWarehouseSectionDataModelGeneratorImpl extends AbstractAppSupportingFolderElementDMG
        implements ImportWarehouseSectionDataModelGenerator {

    @Override
    protected DefaultFolderDataModel generateDataModel() {

        // The ID -77 must equal the value in getAdditionalPathOIDs; otherwise paths built for
        // folder elements would not start at this node. The label is a fixed German text, and the
        // node has no URI path.
        TreeDataNode pseudoRoot = new TreeDataNode(-77L, (NameData) UIName.DE("Daten in das Financial Warehouse importieren"), null, URIPath.NIL);
        pseudoRoot.setSymbol(Symbol.FOLDER_BLUE_16);
        pseudoRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);

        // The three subtrees are added in this order: ETL processes, data transformations, then
        // execution configurations. Each call reads the model again through SummaRoot.current().
        pseudoRoot.addChild(buildTree(SummaRoot.current().getImportWarehouseModel().getEtlProcessRoot()));
        pseudoRoot.addChild(buildTree(SummaRoot.current().getImportWarehouseModel().getDataTransformationRoot()));
        pseudoRoot.addChild(buildTree(SummaRoot.current().getImportWarehouseModel().getExecutionConfigurationRoot()));

        return new DefaultFolderDataModel(dataModelGeneratorParameter, pseudoRoot);

    }

    @Override
    protected NotificationKey[] getNotificationKeys() {

        // The list holds nine class keys, one per listed type, plus a freshly created
        // ImportWarehouseNotificationKey instance.
        return new NotificationKey[] {
                new ClassNotificationKey(DOMETLProcessNode.class.getName()),
                new ClassNotificationKey(AppETLProcessNode.class.getName()),
                new ClassNotificationKey(ETLProcessNodeFolder.class.getName()),
                new ClassNotificationKey(DataTransformationFolder.class.getName()),
                new ClassNotificationKey(DataTransformation.class.getName()),
                new ClassNotificationKey(ExecutionConfigurationFolder.class.getName()),
                new ClassNotificationKey(ExecutionConfiguration.class.getName()),
                new ClassNotificationKey(PersistentApp.class.getName()),
                new ClassNotificationKey(AppSupportingFolderElement.class.getName()),
                new AppETLProcessNode.ImportWarehouseNotificationKey()
        };

    }

    @Override
    protected long[] getAdditionalPathOIDs(FolderElement fe) {
        // fe is not consulted. The same single ID -77 is returned for every element.
        return new long[] { -77 };
    }

}
