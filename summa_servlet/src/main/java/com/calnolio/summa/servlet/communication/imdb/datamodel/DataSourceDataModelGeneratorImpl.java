/*
 * Builds the folder data model of DataSource-type import configurations. The tree starts at the
 * root folder element for that type, taken from the current root's import configuration manager.
 * The notification keys are the DataSource class key and an import configuration type key for the
 * same type.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.susaimport.DataSource;
import com.calnolio.summa.shared.ImportConfigurationTypeNotificationKey;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.DataSourceDataModelGenerator;

public class DataSourceDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel>
    implements DataSourceDataModelGenerator {

  /**
   * Constructor.
   */
  public DataSourceDataModelGeneratorImpl() {
  }

  @Override
  protected DefaultFolderDataModel generateDataModel() {
    // The same configuration type appears in getNotificationKeys; both places must name it alike
    // to keep the tree and its keys in step.
    SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type =
        SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DataSource;
    return new DefaultFolderDataModel(dataModelGeneratorParameter,
        buildTree(SummaRoot.current().getImportConfigurationManager().getRootFolderElement(type)));
  }

  /* (non-Javadoc)
   * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG#getNotificationKeys()
   */
  @Override
  protected NotificationKey[] getNotificationKeys() {
    // Two keys: one for DataSource objects and one for the DataSource import configuration type.
    return new NotificationKey[] {
        new ClassNotificationKey(DataSource.class.getName()),
        new ImportConfigurationTypeNotificationKey(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DataSource)
    };
  }
}
