package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.common.ide.dashboard.AbstractIDEDashboardDataProvider;
import com.calnolio.common.ide.external.IDEExternalAccessManager;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.structure.ProjectNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.program.IDEProgramTask;

import calnolio.api.dashboard.fidataaccess.DataProvider;

/**
 * What the programs of an assistant run get from the dialog that runs them: their data, the access to the model, the
 * runtime environment and the panel they show in.
 */
public interface AssistantExecutionEnvironment extends IDEProgramTask.RuntimeEnvironmentProvider {

	/** The data the program of the app reads, for the view it runs on; the lock is held while it runs. */
	AbstractIDEDashboardDataProvider createDataProvider(AppContainer container, IdentifiableView view, ProjectNode projectNode,
			IDEExternalAccessManager externalAccessManager, Lock lock) throws ServerAccessException;

	/** Shows the execution panel of the program (if it has one) in the dialog. */
	void loadExecutionPanel(IdentifiableView view, IDEProgram program, DataProvider dataProvider);

	IDEExternalAccessManager getExternalAccessManager();
}
