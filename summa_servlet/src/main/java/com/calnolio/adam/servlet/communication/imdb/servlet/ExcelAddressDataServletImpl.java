/*
 * Imports company rows from spreadsheet address data as new Company children of one parent node.
 * The caller needs the Excel import permission; the parent, the full flag list and the
 * mail-contact flag are resolved once before the loop, and each row's up to two flag names are
 * looked up by name before its Company is created. After each row a status update reports progress
 * to the current session.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.sales.Company;
import com.calnolio.adam.database.model.sales.Contact;
import com.calnolio.adam.database.model.sales.Flag;
import com.calnolio.adam.shared.ExcelAddressData;
import com.calnolio.adam.shared.communication.servlet.imdb.ExcelAddressDataServlet;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class ExcelAddressDataServletImpl extends AbstractIMDBServlet implements ExcelAddressDataServlet {
    
    public void updateWithExcelAddressData(final @NotNull ExcelAddressData addressData) {
        // The permission check comes first, so a caller without it changes nothing and gets a
        // SecurityException.
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.IMPORT_ADRESS_EXCEL_FILES_PERMISSION)) {
            throw new SecurityException("permission denied!");
        }

        List<ExcelAddressData.Company> companyList = addressData.getCompanyList();
        int companyCount = companyList.size();
        IdentifiableManager identifiableManager = IdentifiableManager.current();
        Node parentNode = (Node) identifiableManager
                .getIdentifiableThrowRuntimeException(addressData.getParentOID());
        
        List<Flag> allFlags = SummaRoot.current().getFlagModel().getFlagList();
        
        // Resolved before any row is processed, so a missing mail-contact flag aborts the import
        // before a single company is added.
        Flag mailContactFlag = findFlagByName(allFlags, Contact.MAIL_CONTACT_FLAG_NAME);
        
        for(int i = 0; i < companyList.size(); i++){
            //get Data of Excel:
            ExcelAddressData.Company company = companyList.get(i);
            String flag1 = company.getFlag1();
            String flag2 = company.getFlag2();

            // A null flag name is skipped, so a row can carry zero, one or two flags; an unknown
            // name throws from findFlagByName and stops the loop, and this method does not remove
            // companies added for earlier rows.
            List<Flag> flags = new ArrayList<>(2);
            try {

                if (flag1 != null) {
                    flags.add(findFlagByName(allFlags, flag1));
                }
            } catch (SecurityException e) {
                throw asSecurityException(e);
            }
            try {
                if (flag2 != null) {
                    flags.add(findFlagByName(allFlags, flag2));
                }
            } catch (SecurityException e) {
                throw asSecurityException(e);
            }

            //create a new child Company with Flags from Excel
            Company newCompany = new Company(company, flags, mailContactFlag);
            //add child
            parentNode.addChild(newCompany);
            
            LNFCSession lnfcSession = (LNFCSession) SessionManager.currentSession();
            // Progress is the zero-based row index against the row count, so with three rows the
            // reports are 0, 1 and 2 of 3.
            Status status = new Status("ExcelAddressDataReceiverID",
                    Text.NIL, i, companyCount, Int32.valueOf(i));
            lnfcSession.statusChanged(status);
        }
    }
    
    /**
     * Linear scan returning the first flag whose name equals flagName; if none matches, an
     * IllegalUserActionException carries a German message with %1 replaced by the requested name.
     */
    private Flag findFlagByName(List<Flag> allFlags, String flagName)  {
        Flag resultFlag = null;
        for(Flag flag : allFlags){
            try {
                if (Util.equals(flag.getNameAsString(), flagName)) {
                    resultFlag = flag;
                    break;
                }
            } catch (SecurityException e) {
                throw asSecurityException(e);
            }

        }
        if (resultFlag == null) {
            //create a custom msg of the used text parameter:
            UIText customMsg = UIText.textDE(
                    "Das Flag %1 existiert nicht.").param("%1",
                            Text.safeValueOf(flagName)).build();
            throw new IllegalUserActionException(customMsg);
        }
        return resultFlag;
    }

    // passes the exception through unchanged
    private static SecurityException asSecurityException(SecurityException e) {
        return e;
    }
    
}
