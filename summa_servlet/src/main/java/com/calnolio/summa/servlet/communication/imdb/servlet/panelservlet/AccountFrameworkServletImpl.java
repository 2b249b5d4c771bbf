/*
 * Serves account frameworks to the client: listing the ones for one financial position model,
 * creating an empty one, importing one from an uploaded XML file, and exporting one as XML. An
 * account framework is a kind of import configuration tied to a financial position model. Every
 * method resolves objects by OID through IdentifiableManager.current(), and an unknown OID reaches
 * the caller as ServerAccessException. The import path takes the file from the session's upload
 * manager, so the upload must be registered under the same session and key before
 * executeWritingImportAccountFramework is called.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.server.file.io.UploadFile;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.susaimport.AccountFramework;
import com.calnolio.summa.database.model.susaimport.ImportConfiguration;
import com.calnolio.summa.database.model.susaimport.ImportConfigurationFolder;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountFrameworkServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.xml.ImportParseRuntimeException;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class AccountFrameworkServletImpl extends AbstractIMDBServlet implements AccountFrameworkServlet {
    @NotNull
    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public List<TreeDataNode> readAccountFrameworkList(long generalLedgerOID) {
        // Each configuration returned here is cast to AccountFramework in the loop, so any other
        // class in this list ends in a ClassCastException.
        List<? extends ImportConfiguration> allConfigurations = SummaRoot.current().getImportConfigurationManager().getAllConfigurations(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AccountFramework);
        
        List<TreeDataNode> accountFrameworkList = new ArrayList<TreeDataNode>();
        for (ImportConfiguration configuration : allConfigurations) {
            AccountFramework accountFramework = (AccountFramework) configuration;
            // Keeps only frameworks whose financial position model OID equals the given one; with
            // no match the result is an empty list, never null.
            if (generalLedgerOID == accountFramework.getFinancialPositionModelOID()) {
                accountFrameworkList.add(accountFramework.createTreeDataNode());
            }
        }
        
        return accountFrameworkList;
    }
    
    @Override
    @SneakyThrows
    public void executeWritingImportAccountFramework(String uploadKey, String filename, long parentFolderOID,
    		long financialPositionModelOID, Name name) throws ServerAccessException {
    	
    	try {
            // Both target objects are resolved before the upload is taken, so an unknown folder or
            // model OID fails with ServerAccessException while the uploaded file is still
            // registered under its key.
            AbstractFolder parentFolder = ((AbstractFolder)IdentifiableManager.current().getIdentifiable(parentFolderOID));
            FinancialPositionModel glimp = ((FinancialPositionModel)IdentifiableManager.current().getIdentifiable(financialPositionModelOID));
            // getAndRemoveFile consumes the entry, so a second call with the same key yields null
            // and ends in the IllegalStateException below.
            UploadFile uf = (UploadFile) ((LNFCSession)(this.getSession())).getUploadManager().getAndRemoveFile(uploadKey);
            if (uf == null) {
                throw new IllegalStateException("snh! No file for uploadKey found");
            }
            
            File file = uf.getFile();
            try {
                if (!file.exists() || !file.isFile()) {
                    throw new FileNotFoundException(file.getName());
                }
                
                try (InputStream is = new FileInputStream(file)) {
                    // A leading UTF-8 byte order mark is skipped before parsing, and
                    // getCompleteNext reads the whole first element, which is then treated as the
                    // document root.
                    XMLReader reader = new XMLReader(XMLUtil.createSkipUTF8BOMInputStream(is));
                    LNElement importedRoot = reader.getCompleteNext();
                    
                    // The root tag must be exactly AccountFramework, compared case-sensitively;
                    // any other file is refused with a user-facing message that names the client's
                    // filename, not the name of the server-side file.
                    if (!importedRoot.getName().equals("AccountFramework")) {
                        throw new IllegalUserActionException((Data)UIText.textDE("Die Datei '%1' enthält keinen Kontenrahmen!").param("%1", (Data)Text.safeValueOf(filename)).build());
                    } else {
                    	AccountFramework.importAccountFramework(importedRoot, parentFolder, glimp, name);    
                    }                
                }
            } catch (IOException e) {
                // I/O failures are wrapped unchecked, while parse failures in the next catch
                // become a user-facing message about the file format.
                throw new RuntimeException(e);
            } catch (ImportParseRuntimeException e) {
                throw new IllegalUserActionException((Data)UITextBlock.textDE("Die Datei '%1' kann nicht eingelesen werden.\nBitte überprüfen Sie das Dateiformat!").param("%1", (Data)Text.safeValueOf(filename)).build());
            }
                        
        } catch (IdentifiableNotFoundException e) {
            // Covers any IdentifiableNotFoundException raised anywhere in the outer try, not only
            // the two lookups at its start.
            throw new ServerAccessException(e);
        }
    }

	/**
	 * Builds a new AccountFramework for the model resolved from parentOID and places it under the
	 * ImportConfigurationFolder resolved from generalLedgerOID. The given Name must be a NameData
	 * instance or the cast throws ClassCastException. Nothing is returned.
	 */
	@Override
	public void createAccountFramework(long parentOID, long generalLedgerOID, Name accountFrameworkName) throws ServerAccessException {
        try {
        	FinancialPositionModel glimp = ((FinancialPositionModel)IdentifiableManager.current().getIdentifiable(parentOID));
            ImportConfigurationFolder taf = ((ImportConfigurationFolder)IdentifiableManager.current().getIdentifiable(generalLedgerOID));
            AccountFramework af = new AccountFramework(glimp);
            af.setName((NameData) accountFrameworkName);
            af.setParent(taf);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
	}
	
	/**
	 * Resolves the framework by OID and returns the String that its createXMLFile builds; an
	 * unknown OID becomes ServerAccessException.
	 */
	@Override
	public String executeReadingCreateXMLFile(long accountFrameworkOID) throws ServerAccessException {
        try {
            AccountFramework af = (AccountFramework)IdentifiableManager.current().getIdentifiable(accountFrameworkOID);
            return af.createXMLFile();        
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
	}
}
