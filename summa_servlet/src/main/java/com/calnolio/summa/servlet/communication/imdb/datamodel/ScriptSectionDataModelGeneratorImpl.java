/*
 * Produces a folder data model whose tree is built from the script root of the SummaRoot script
 * model, and registers for notifications on script nodes.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.script.ScriptNode;
import com.calnolio.summa.shared.communication.datamodel.ScriptSectionDataModelGenerator;

public class ScriptSectionDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel> implements ScriptSectionDataModelGenerator {

    @Override
    protected DefaultFolderDataModel generateDataModel() {
        return new DefaultFolderDataModel(dataModelGeneratorParameter,
                buildTree(SummaRoot.current().getScriptModel().getScriptRoot())
        );
    }

    @Override
    protected NotificationKey[] getNotificationKeys() {
        // Interest is declared by the ScriptNode class name, not by the id of one object.
        return new NotificationKey[] {
                new ClassNotificationKey(ScriptNode.class.getName())
        };
    }
}
