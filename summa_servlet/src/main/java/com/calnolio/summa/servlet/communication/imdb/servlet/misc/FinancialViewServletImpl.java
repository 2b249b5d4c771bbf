/*
 * Connects client calls about financial view configurations to persistent model objects. It
 * updates an existing configuration from a container, creates a new one in a folder, and reads
 * whether a folder element is public. Each method looks up the OID, casts it to the expected model
 * type and hands the work on. When a lookup throws IdentifiableNotFoundException, it is rethrown
 * as a ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.financial.viewconfig.FinancialViewConfigFolderElement;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfig;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfigFolder;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialViewServlet;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;

public class FinancialViewServletImpl extends AbstractIMDBServlet implements FinancialViewServlet {

	/**
	 * The persistent configuration applies the container's contents itself; this method only finds
	 * it.
	 */
	@Override
	public void updateByContainer(long financialViewConfigOID,
			FinancialViewConfig financialViewConfig) throws ServerAccessException {
		try {
			PersistentFinancialViewConfig persistentFinancialViewConfig = (PersistentFinancialViewConfig) IdentifiableManager.current()
			.getIdentifiable(financialViewConfigOID);
			persistentFinancialViewConfig.updateByContainer(financialViewConfig);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * The OID must name a folder. The new configuration is built from the container and attached
	 * to the folder with setParent.
	 */
	@Override
	public void createFinancialViewConfig(long parentOID,
			FinancialViewConfig financialViewConfig) throws ServerAccessException {

		try {
			PersistentFinancialViewConfigFolder parent = (PersistentFinancialViewConfigFolder)
					IdentifiableManager.current().getIdentifiable(parentOID);

			new PersistentFinancialViewConfig(financialViewConfig).setParent(parent);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Any FinancialViewConfigFolderElement is accepted, whether folder or configuration, and its
	 * own isPublic answer is returned.
	 */
	@Override
	public boolean readIsPublic(long financialViewConfigFolderElementOID) throws ServerAccessException {
		try {
			FinancialViewConfigFolderElement element = (FinancialViewConfigFolderElement) IdentifiableManager.current().getIdentifiable(financialViewConfigFolderElementOID);
			return element.isPublic();
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}
}
