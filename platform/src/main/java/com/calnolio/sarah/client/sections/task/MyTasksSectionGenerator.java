/*
 * Builds an explorer-detail section whose tree shows the tree data model of one generator class,
 * read once for the workspace element the section class names. The same class is passed both as
 * the model to fetch and inside its parameter, together with the workspace element OID. Subclasses
 * change only getDataModelGenerator to show other data, as MyWatchesSectionGenerator does with the
 * watched tasks.
 */
package com.calnolio.sarah.client.sections.task;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.task.UserTasksDataModelGenerator;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;

import org.jetbrains.annotations.NotNull;

/**
 * The section of the "my tasks" workspace: the tasks assigned to the current user, with the detail panel
 * sections the server names for the chosen task.
 */
public class MyTasksSectionGenerator implements SectionGenerator {

	@Override
	public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) {
		// The section class must be a ModelLocaleSectionClass, or the cast throws
		// ClassCastException; its OID feeds both the section's name support and the data model
		// parameter.
		long workspaceElementOID = ((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID();
		DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(workspaceElementOID));
		section.setKey(sectionClass.getKey());
		// getDataModelGenerator is called twice here, so an override must return the same class on
		// each call or the parameter would name another generator than the one fetched.
		TreeDataModel dataModel = DataModelAccess.get(getDataModelGenerator(),
				new ObjectDataModelGeneratorParameter(getDataModelGenerator(), workspaceElementOID));
		ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(dataModel, section.getExplorerContext());
		// One ExplorerTreeViewModel serves as both view model and control model, so what the tree
		// shows and how it is controlled come from the same data model.
		section.getExplorer().setViewModel(viewModel);
		section.getExplorer().setControlModel(viewModel);
		section.getExplorer().setFormatModel(new NodeFormatModel());
		section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));
		section.setDetailPanelController(new TreeSectionDetailPanelController(-1L));
		section.setToolBar(new ExplorerDetailSectionToolBar(section));
		section.setSymbol(sectionClass.getSymbol());
		return section;
	}

	/** The generator of the tasks shown. */
	@NotNull
	protected Class<? extends DataModelGenerator> getDataModelGenerator() {
		// The single point subclasses override; the returned class decides the data model read in
		// generate.
		return UserTasksDataModelGenerator.class;
	}
}
