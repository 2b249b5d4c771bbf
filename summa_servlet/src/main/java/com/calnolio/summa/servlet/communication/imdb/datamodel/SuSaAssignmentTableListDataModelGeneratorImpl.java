/*
 * Builds a folder data model for SuSa assignment tables from the import configuration manager's
 * root folder for the assignment table configuration type, and registers for changes to that data.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.shared.ImportConfigurationTypeNotificationKey;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;

/**
 * Implementation of {@link SuSaAssignmentTableListDataModelGenerator}
 */
public class SuSaAssignmentTableListDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel>
        implements SuSaAssignmentTableListDataModelGenerator {

    @Override
    protected NotificationKey[] getNotificationKeys() {
        // There are two keys: one for SuSaAssignmentTable by class name, and one for the
        // assignment table import configuration type. That type matches the one used below to pick
        // the root folder, so both must change together.
        return new NotificationKey[] {
                new ClassNotificationKey(SuSaAssignmentTable.class.getName()),
                new ImportConfigurationTypeNotificationKey(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AssignmentTable)
        };
    }

    @Override
    protected DefaultFolderDataModel generateDataModel() {
        return new DefaultFolderDataModel(this.dataModelGeneratorParameter,
                buildTree(SummaRoot.current().getImportConfigurationManager().getRootFolderElement(
                        SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AssignmentTable)));
    }
}
