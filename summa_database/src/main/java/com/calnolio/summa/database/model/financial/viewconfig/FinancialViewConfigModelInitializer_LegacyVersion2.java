/*
 * Builds the model's folders from a version 2.0 XML file. The public root and each UserFolder's
 * root are created with the object ID and name stored in the file, given the bold folder row
 * format and the green folder symbol, and filled recursively from their child elements. Everything
 * is assembled in local objects first and only then handed to the model's import-only setters,
 * which throw once the model is initialized.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.user.database.model.User;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

class FinancialViewConfigModelInitializer_LegacyVersion2 {

    static void initialize(XMLFileReader reader, FinancialViewConfigModel model) {
        // User roots are collected here so that setUserFolders receives them all in one call,
        // after the public root has been set.
        Map<User, PersistentFinancialViewConfigFolder> userSpecificRootFolders = new HashMap<>();
        LNElement fvcmRootElement = reader.getRootElement().getChild("FinancialViewConfigModelRoot");
        LNElement publicRootFolder = fvcmRootElement.getChild("PublicRootFolder");
        PersistentFinancialViewConfigFolder unsharedPublicRoot =
                        new PersistentFinancialViewConfigFolder(XMLUtil.getLong(publicRootFolder, "oid"),
                                                        NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(publicRootFolder, "name"))));
        unsharedPublicRoot.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
        unsharedPublicRoot.setSymbol(Symbol.FOLDER_GREEN_16);
        for (LNElement child : publicRootFolder.getChildren()) {
            importNode(child, unsharedPublicRoot);
        }

        for (LNElement userFolderElement : fvcmRootElement.getChildren("UserFolder")) {
            // Each userOID is resolved through IdentifiableManager to an existing object, which
            // the cast requires to be a User.
            User user = ( User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(userFolderElement, "userOID"));
            LNElement userRootFolder = userFolderElement.getChild("UserRootFolder");
            PersistentFinancialViewConfigFolder userSpecificRootNode =
                            new PersistentFinancialViewConfigFolder(XMLUtil.getLong(userRootFolder, "oid"),
                                                            NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(userRootFolder, "name"))));
            // Only the two kinds of root folder get the row format and symbol; nested folders
            // created by importNode are not given them.
            userSpecificRootNode.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
            userSpecificRootNode.setSymbol(Symbol.FOLDER_GREEN_16);
            for (LNElement child : userRootFolder.getChildren()) {
                importNode(child, userSpecificRootNode);
            }
            userSpecificRootFolders.put(user, userSpecificRootNode);
        }
        model.setPublicRootFolder(unsharedPublicRoot);
        model.setUserFolders(userSpecificRootFolders);
    }


    private static void importNode(LNElement elem, PersistentFinancialViewConfigFolder parent) {
        // Folder elements become subfolders attached to parent and recurse into their own
        // children, Config elements become configs under parent, and any other element is skipped;
        // for example Folder, then Folder, then Config yields two nested folders with the config
        // inside the inner one.
        if (elem.getName().equals("Folder")) {
            PersistentFinancialViewConfigFolder unsharedFolder =
                            new PersistentFinancialViewConfigFolder(XMLUtil.getLong(elem, "oid"),
                                                            NameAndAttributes.valueOf(Name.valueOf(XMLUtil.getString(elem, "name"))));
            // setParent is the only link from the tree to the new folder, since no other reference
            // to it is kept.
            unsharedFolder.setParent(parent);
            for (LNElement child : elem.getChildren()) {
                importNode(child, unsharedFolder);
            }
        } else if (elem.getName().equals("Config")) {
            new PersistentFinancialViewConfig(parent, elem);
        }
    }
}
