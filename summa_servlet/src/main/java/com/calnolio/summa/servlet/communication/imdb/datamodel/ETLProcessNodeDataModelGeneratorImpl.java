/*
 * Builds a folder data model over the import warehouse's ETL process node tree, starting at its
 * root folder. The notification keys cover the DOM and App process node classes and the folder
 * class.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.database.etl.fsa.AppETLProcessNode;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder;
import com.calnolio.summa.database.model.importwarehouse.ImportWarehouseModel;
import com.calnolio.summa.shared.communication.datamodel.ETLProcessNodeDataModelGenerator;

public class ETLProcessNodeDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel>
    implements ETLProcessNodeDataModelGenerator {

  /**
   * Constructor.
   */
  public ETLProcessNodeDataModelGeneratorImpl() {}

  /* (non-Javadoc)
   * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG#getNotificationKeys()
   */
  @Override
  protected NotificationKey[] getNotificationKeys() {
    // Three class keys: both process node classes plus the folder class.
    return new NotificationKey[] {
        new ClassNotificationKey(DOMETLProcessNode.class.getName()),
        new ClassNotificationKey(ETLProcessNodeFolder.class.getName()),
        new ClassNotificationKey(AppETLProcessNode.class.getName())
    };
  }

  @Override
  protected DefaultFolderDataModel generateDataModel() {
    // The import warehouse model and its ETL root are fetched from SummaRoot.current() on each
    // generation, not cached.
    ImportWarehouseModel importWarehouseModel = SummaRoot.current().getImportWarehouseModel();
    ETLProcessNodeFolder rootFolder = importWarehouseModel.getEtlProcessRoot();
    return new DefaultFolderDataModel(dataModelGeneratorParameter, buildTree(rootFolder));
  }

}
