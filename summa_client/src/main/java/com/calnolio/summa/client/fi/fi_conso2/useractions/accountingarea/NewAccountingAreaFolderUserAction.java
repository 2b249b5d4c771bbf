/*
 * Creates an accounting area folder under the parent node. It sends the name and attribute map
 * stored under the base-class keys to AccountingAreaServlet, and the correction flag is passed as
 * the force-name argument.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import java.util.HashMap;
import java.util.Map;

public class NewAccountingAreaFolderUserAction extends AbstractDefaultNewConsolidatableUserAction {

	public NewAccountingAreaFolderUserAction(UIContext context, TreeDataNode parent) {
		super(context, AccountingAreaElementMetaData.ACCOUNTING_AREA_FOLDER.getLabelName(),
				AccountingAreaElementMetaData.ACCOUNTING_AREA_FOLDER.getLabelSymbol(), parent,
				AccountingAreaElementMetaData.ACCOUNTING_AREA_FOLDER.getLabelName());
	}

	@Override
	protected final ServerAccessRunnable getServletRunnable(boolean isCorrectionRequested) {
		// The values are read when the runnable is built, not when it runs, so values stored later
		// are not sent by this runnable.
		Map<String, Object> newElementData = new HashMap<String, Object>();
	       
        newElementData.put("name", getDialogValueFor(getConsolidatableNameKey()));
        newElementData.put("attributeValueMap", getDialogValueFor(getConsolidatableAttributesKey()));
        
        return () -> { 
       		AccountingAreaServlet servlet = ServletAccess.get(AccountingAreaServlet.class);
       		servlet.createAccountingAreaFolder(getParent().getObjectID(), newElementData, isCorrectionRequested /* ForceName */);
           };
    }

	@Override
	protected boolean isForceNameApplicable() {
		// Reports that forcing a name does not apply to folders.
		return false;
	}
}
