/*
 * Builds the model's folders from a version 3.0 or 3.1 XML file, letting each root folder read its
 * own subtree from its PublicRootFolder or UserRootFolder element. User folders are keyed by
 * resolving their userOID to a User, and users flagged by the legacy consultant check are skipped.
 * When requested, a default web client view config is added under the public root before both
 * results are handed to the model's import-only setters.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.user.database.model.LNConsultantUserLegacy;
import com.calnolio.user.database.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Initializes the financial view config model.
 */
class FinancialViewConfigModellInitializer_CurrentVersion {

    static void initialize(XMLFileReader reader, FinancialViewConfigModel model, boolean setSymbol) {
        Map<User, PersistentFinancialViewConfigFolder> userSpecificRootFolders = new HashMap<>();
        LNElement fvcmRootElement = reader.getRootElement().getChild("FinancialViewConfigModelRoot");
        PersistentFinancialViewConfigFolder unsharedPublicRoot = new PersistentFinancialViewConfigFolder(
                fvcmRootElement.getChild("PublicRootFolder"));
        // The public root and each user root are passed their own name data through forceName
        // right after being built from XML.
        unsharedPublicRoot.forceName(unsharedPublicRoot.getNameData());

        for (LNElement userFolderElement : fvcmRootElement.getChildren("UserFolder")) {
            // Folders of users matched by the legacy consultant check are dropped before the
            // lookup, so those users get no entry in the imported map.
            if (LNConsultantUserLegacy.isLNConsultantUser(userFolderElement, "userOID")) {
                continue;
            }
            // The object found for the userOID is cast to User, so that ID must name a user in the
            // running system.
            User user = ( User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                    XMLUtil.getLong(userFolderElement, "userOID"));
            PersistentFinancialViewConfigFolder userSpecificRootNode = new PersistentFinancialViewConfigFolder(
                    userFolderElement.getChild("UserRootFolder"));
            userSpecificRootNode.forceName(userSpecificRootNode.getNameData());
            userSpecificRootFolders.put(user, userSpecificRootNode);
        }
        // importVersionedXML passes true only for version 3.0, so 3.1 files, including those
        // written by exportXML, get no extra config.
        if (setSymbol) {
            // The new config is attached under the public root before that root is handed to the
            // model.
            FinancialViewConfigModellInitializer_CurrentVersion
                    .createDefaultWebClientConfig()
                    .setParent(unsharedPublicRoot);
        }
        model.setPublicRootFolder(unsharedPublicRoot);
        model.setUserFolders(userSpecificRootFolders);
    }

    @NotNull
    private static PersistentFinancialViewConfig createDefaultWebClientConfig() {
        // The default value column uses the first grid with two identifiable views, the legal
        // entity partner query and the placeholder for all transaction currencies.
        SummaRoot root = SummaRoot.current();
        LegalEntityPartnerItemTreeDataNode partnerTree = root.getLegalEntityPartnerFacade()
                .getQueryLegalEntityPartner().createIdentifiableView();
        TransactionCurrencyTreeDataNode currencyTree = root.getCurrencyFacade()
                .getAllTransactionCurrenciesPlaceHolder().createIdentifiableView();
        AbstractFinancialViewColumnConfig valueContainer = ValueFinancialViewColumnConfig
                .getDefaultContainer(FinancialViewConfig.DimensionGridType.FIRST_GRID, partnerTree, currencyTree);
        // The resulting config is named "WebClient View" and holds only that one value column.
        return new PersistentFinancialViewConfig(new FinancialViewConfig(Name.valueOf("WebClient View"),
                List.of(valueContainer), true));
    }
}
