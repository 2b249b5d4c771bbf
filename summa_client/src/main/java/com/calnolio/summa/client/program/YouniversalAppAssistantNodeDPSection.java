package com.calnolio.summa.client.program;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.AssistantExecutionDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.AssistantNodeCreatedElementsDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.MessagesTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ScriptProgramElementDPSectionModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

/**
 * Section of an assistant whose program is an app of the platform. Its configuration (the assistant model of the app,
 * as bytes) is made by the app's own component in the configuration tab and committed with the panel data; the
 * assistant runs in the execution dialog of the assistants.
 */
public final class YouniversalAppAssistantNodeDPSection extends AbstractTaskableNodeDPSection {

	private final AssistantConfigurationTab configurationTab = new AssistantConfigurationTab();

	public YouniversalAppAssistantNodeDPSection() {
		super(UIText.DE("Ausführen"));
	}

	@Override
	public Class<ScriptProgramElementDPSectionModel> getDPSectionModelClass() {
		return ScriptProgramElementDPSectionModel.class;
	}

	@Override
	public Data getTitle() {
		return UIText.DE("Assistent");
	}

	@Override
	public boolean refreshPerDPSectionModelOnly() {
		return true;
	}

	@Override
	protected void completeInitDPSection() {
		addTypComponent();
		addNameComponent();
		addExecutionComponents();
	}

	@Override
	protected void completeActivate() {
	}

	@Override
	protected void completeDeactivate() {
	}

	/** Runs outside edit mode, once configured; the assistant has no children to run. */
	@Override
	protected boolean doShouldSetExecutionHyperlinkUsable(boolean editing) {
		return !editing && isValidConfiguration();
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		return new DPSectionTabManager(configurationTab, new DPSectionTab[]{new MessagesTab(), new AssistantNodeCreatedElementsDPSectionTab(),
				new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
	}

	@Override
	protected void executeAction() {
		AssistantExecutionDialogCreator.showDialog(getDetailPanelContext(), (NameData) model.get("name"),
				(TreeDataNode) context.getCurrentExplorerNode(), getStateCommunicator(), false);
	}
}
