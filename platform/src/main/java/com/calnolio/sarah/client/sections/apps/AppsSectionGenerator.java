/*
 * Builds the explorer-plus-detail section of the apps workspace. The apps tree data model is
 * fetched from DataModelAccess and wrapped in an ExplorerTreeViewModel, which serves the explorer
 * as both view and control model. Node formatting, object-id navigation, the detail panel
 * controller, the toolbar, the key and the symbol are then set on the section, which is returned
 * fully wired.
 */
package com.calnolio.sarah.client.sections.apps;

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
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.app.AppsDataModelGenerator;

/**
 * The section of the apps workspace: the tree of the model's apps, with the detail panel sections the server names
 * for the chosen node.
 */
public final class AppsSectionGenerator implements SectionGenerator {

	@Override
	public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) {
		// The section class must be a ModelLocaleSectionClass, or the cast fails. Its workspace
		// element OID is given to the name support.
		DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config,
				new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));
		section.setKey(sectionClass.getKey());
		// The data model obtained for AppsDataModelGenerator must be a TreeDataModel, or the cast
		// fails.
		ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel((TreeDataModel) DataModelAccess.get(AppsDataModelGenerator.class),
				section.getExplorerContext());
		// The same object serves as the view model and the control model.
		section.getExplorer().setViewModel(viewModel);
		section.getExplorer().setControlModel(viewModel);
		section.getExplorer().setFormatModel(new NodeFormatModel());
		section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));
		section.setDetailPanelController(new TreeSectionDetailPanelController(-1L));
		section.setToolBar(new ExplorerDetailSectionToolBar(section));
		section.setSymbol(sectionClass.getSymbol());
		return section;
	}
}
