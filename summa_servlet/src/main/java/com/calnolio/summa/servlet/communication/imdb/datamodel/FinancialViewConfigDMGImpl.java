/*
 * Builds the folder tree of financial view configurations for the current user. A synthetic root
 * node with ID -3 holds two subtrees, each expanded by buildTree: the public root folder and the
 * current user's own root folder. That root exists only in the data model, so
 * getAdditionalPathOIDs adds its ID to every folder element's path so that paths lead through it.
 * A change to any FinancialViewConfigFolderElement triggers an update through the class
 * notification key.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.viewconfig.FinancialViewConfigFolderElement;
import com.calnolio.summa.database.model.financial.viewconfig.FinancialViewConfigModel;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfigFolder;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.user.database.model.UserModel;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

public class FinancialViewConfigDMGImpl extends AbstractFolderElementDMG<DefaultFolderDataModel>
        implements FinancialViewConfigDMG {

    public FinancialViewConfigDMGImpl() {
        super();
    }

    @Override
    protected DefaultFolderDataModel generateDataModel() {

        FinancialViewConfigModel model = SummaRoot.current().getFinancialViewConfigModel();

        PersistentFinancialViewConfigFolder publicRoot = model.getPublicRootFolder();
        // This folder is looked up for UserModel.currentUser() on every build, so two users get
        // different second subtrees.
        PersistentFinancialViewConfigFolder modulePublicRoot = model
                .getUserSpecificRootFolder(UserModel.currentUser());

        // The ID -3 must equal the value returned by getAdditionalPathOIDs. The label is a fixed
        // German text, and the node has no URI path.
        TreeDataNode pseudoRoot = new TreeDataNode(-3L, (NameData) UIName.DE("Ansichten"), null, URIPath.NIL);
        // Children are added in this order: the public folder first, then the user's folder.
        pseudoRoot.addChild(buildTree(publicRoot));
        pseudoRoot.addChild(buildTree(modulePublicRoot));

        pseudoRoot.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
        pseudoRoot.setSymbol(Symbol.FOLDER_ROOT_16);

        return new DefaultFolderDataModel(dataModelGeneratorParameter, pseudoRoot);

    }

    @Override
    protected long[] getAdditionalPathOIDs(FolderElement fe) {
        // fe is not consulted. Every element gets the same single extra ID, which is the
        // pseudo-root's -3.
        return new long[] { -3 };
    }

    @Override
    protected NotificationKey[] getNotificationKeys() {
        return new NotificationKey[] {
                new ClassNotificationKey(FinancialViewConfigFolderElement.class.getName())
        };
    }

}
