/*
 * Builds a folder data model over the import warehouse's data transformation tree, starting at its
 * root folder. The notification keys name the transformation class and its folder class.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.importwarehouse.DataTransformation;
import com.calnolio.summa.database.model.importwarehouse.DataTransformationFolder;
import com.calnolio.summa.shared.communication.datamodel.DataTransformationDataModelGenerator;

public class DataTransformationDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel>
    implements DataTransformationDataModelGenerator {

  /**
   * Constructor.
   */
  public DataTransformationDataModelGeneratorImpl() {
  }

  @Override
  protected DefaultFolderDataModel generateDataModel() {
    // The root folder is fetched from SummaRoot.current() on each generation, so every rebuild
    // reflects the model at that moment.
    DataTransformationFolder rootFolder =
        SummaRoot.current().getImportWarehouseModel().getDataTransformationRoot();
    return new DefaultFolderDataModel(dataModelGeneratorParameter, buildTree(rootFolder));
  }

  /* (non-Javadoc)
   * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG#getNotificationKeys()
   */
  @Override
  protected NotificationKey[] getNotificationKeys() {
    // Both the element class and the folder class are listed, covering transformations and the
    // folders that hold them.
    return new NotificationKey[] {
        new ClassNotificationKey(DataTransformation.class.getName()),
        new ClassNotificationKey(DataTransformationFolder.class.getName())
    };
  }

}
