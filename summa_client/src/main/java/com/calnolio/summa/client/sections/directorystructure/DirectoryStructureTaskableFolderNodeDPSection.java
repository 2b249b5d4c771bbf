/*
 * Builds the detail-panel form for a folder node that can run all of its subordinate elements. The
 * form holds type and name rows, a symbol chooser and a row-format chooser bound to the model keys
 * "symbol" and "rowFormatID", and then the base class's execution controls. Below the form sit
 * tabs for execution configuration, subordinate elements and a description. When the execute
 * action fires, executeAction reads the model's "continueExecutionOnError" flag and "name" and
 * passes them, with the current explorer node, to an assistant dialog that receives a change-event
 * updater for that node.
 */
package com.calnolio.summa.client.sections.directorystructure;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.AssistantExecutionDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ChangeEventStateUpdater;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ExecutionConfigurationDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.SubordinateElementsDPSectionTab;
import com.calnolio.summa.client.program.AbstractTaskableNodeDPSection;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

/**
 * Detailpanel-Sektion zum Anzeigen/Ändern der Eigenschaften eines ausführbaren Ordners.
 */
public final class DirectoryStructureTaskableFolderNodeDPSection extends AbstractTaskableNodeDPSection {
	/**
	 * Bound to the model property "symbol". It is created in completeInitDPSection, so it stays
	 * null until the section has been initialised.
	 */
	private SymbolChooser symbolChooser;
	private RowFormatChooser rowFormatChooser;
	
	/**
	 * Instanziiert eine neue Detailpanel-Sektion
	 */
	public DirectoryStructureTaskableFolderNodeDPSection() {
		// Hands the base class the German UI text "run all subordinate elements".
		super((Data) UIText.DE("Alle untergeordneten Elemente ausführen"));
	}

	/**
	 * @return Klasse des Models
	 */
	public Class getDPSectionModelClass() {
		// Names the model class paired with this section. The keys bound and read here ("symbol",
		// "rowFormatID", "name", "continueExecutionOnError") are looked up on that model.
		return DirectoryStructureTaskableFolderNodeDPSectionModel.class;
	}
	
	@Nullable
	public HelpID getHelpID() {
		// The help ID is a fixed string, so it must match the key under which the help content is
		// registered.
		return HelpID.create("DirectoryStructureTaskableFolderDPSection");
	}
	
	@Override
	protected void completeInitDPSection() {
		// Rows are added in call order: type, name, symbol, formatting, then the execution
		// components. Reordering these calls reorders the form.
		addTypComponent();
		
		addNameComponent();
		
		// Selections are written to and read from the model under the property name "symbol".
		symbolChooser = new SymbolChooser((byte) 3,
			getDPSectionModel(), "symbol");
		addLabelWithComponentRow((Data) UIText.DE("Symbol:"),
			symbolChooser, FormAlignment.HORIZONTAL_FILL);
		
		rowFormatChooser = new RowFormatChooser(getDPSectionModel(),
			"rowFormatID");
		addLabelWithComponentRow((Data) UIText.DE("Formatierung:"),
			rowFormatChooser, FormAlignment.HORIZONTAL_FILL);

		// Execution controls come last, below the appearance rows.
		addExecutionComponents();
	}

	/**
	 * The activate and deactivate hooks have nothing extra to do here.
	 */
	@Override
	protected void completeActivate() {
	}

	@Override
	protected void completeDeactivate() {
	}
	
	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		// The execution-configuration tab is passed separately from the array of further tabs.
		// That array holds the subordinate-elements tab and a description tab bound to
		// "descriptionMediaDocument" and "name".
		return new DPSectionTabManager(
			new ExecutionConfigurationDPSectionTab(),
			new DPSectionTab[]{new SubordinateElementsDPSectionTab(),
			new DescriptionDPSectionTab("descriptionMediaDocument",
				"name")});
	}

	@Override
	protected void executeAction() {
		// Both values are read when the action runs, so the dialog sees the values the model holds
		// at that moment.
		Boolean continueExecutionOnError = (Boolean)model.get("continueExecutionOnError");
		NameData nodeName = (NameData)model.get("name");
		
		// The current explorer node is cast to TreeDataNode, so a node of another type raises a
		// ClassCastException here. The ChangeEventStateUpdater gets the same node and the section
		// context.
		AssistantExecutionDialogCreator.showDialog(getDetailPanelContext(), nodeName,
			((TreeDataNode)context.getCurrentExplorerNode()), getStateCommunicator(),
			continueExecutionOnError, new ChangeEventStateUpdater(
				context.getCurrentExplorerNode(), context));
	}
}
