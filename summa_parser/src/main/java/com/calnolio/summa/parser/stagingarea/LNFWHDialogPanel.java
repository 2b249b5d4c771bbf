package com.calnolio.summa.parser.stagingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.parser.util.DefaultImportDialogPanel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.DataUtils;
import ln.base_data.other.UUID;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The import dialog of a staging area import whose ETL processes are scripts: the default import
 * settings, and one ETL process context per ETL process, all of one run (execution instance).
 */
class LNFWHDialogPanel implements ContextListDialogPanel {

	private final DefaultImportDialogPanel importDialogPanel;
	private final List<LNFWHJDBCParserETLProcessContext> etlProcessContexts = new ArrayList<>();

	/**
	 * @param importContext the import to continue (its run is kept); null for a new one
	 * @param systemVariableType how the processes are run (the executing mode they are told)
	 * @throws ImportValidationException if the parameters stored for a process don't fit it
	 */
	LNFWHDialogPanel(@NotNull DefaultImportDialogPanel importDialogPanel, @Nullable LNFWHJDBCParserImportContext importContext,
			@NotNull List<IdentifiableView> etlProcessNodes, @NotNull SystemVariableType systemVariableType)
			throws ImportValidationException {
		this.importDialogPanel = importDialogPanel;
		UUID executionInstanceUUID = importContext == null ? DataUtils.createUUID() : importContext.getExecutionInstanceUUID();
		for (IdentifiableView node : etlProcessNodes) {
			etlProcessContexts.add(new LNFWHJDBCParserETLProcessContext(node.getObjectID(), node.getNameData(), systemVariableType,
					executionInstanceUUID, importContext));
		}
	}

	@Override
	public LNPanel getJPanel() {
		return importDialogPanel;
	}

	@Override
	public void activate() {
		importDialogPanel.activate();
	}

	@Override
	public void deactivate() {
		importDialogPanel.deactivate();
	}

	/** The contexts themselves, not a copy. */
	@Override
	public List<LNFWHJDBCParserETLProcessContext> getETLProcessContextList() {
		return etlProcessContexts;
	}
}
