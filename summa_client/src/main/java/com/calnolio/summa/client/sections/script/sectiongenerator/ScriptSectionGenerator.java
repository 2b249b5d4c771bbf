/*
 * Assembles the explorer-and-detail section for scripts. It creates the section, fetches the
 * script tree data model and wraps it in an explorer view model. A sorted wrapper of that model
 * drives the display, while the unsorted model serves as the control model and backs the popup
 * controller. It then attaches the detail panel controller, object-ID navigation, help ID, a
 * search toolbar and the symbol of the section class.
 */
package com.calnolio.summa.client.sections.script.sectiongenerator;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.script.controllers.ScriptDetailPanelController;
import com.calnolio.summa.client.sections.script.controllers.ScriptPopupController;
import com.calnolio.summa.shared.communication.datamodel.ScriptSectionDataModelGenerator;

/**
 * Script section generator.
 */
public final class ScriptSectionGenerator implements SectionGenerator {

	@Override
	public Section generate(final SectionGeneratorConfig config, final SectionClass sectionClass) throws InsufficientSectionAccessException {
		// The cast requires a ModelLocaleSectionClass, and its workspace element OID feeds the
		// localized name support. Any other SectionClass throws a ClassCastException.
		final DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));
		section.setKey(sectionClass.getKey());

		// Fetches the model registered for the script data model generator and casts it to
		// TreeDataModel.
		final TreeDataModel treeDataModel = (TreeDataModel) DataModelAccess.get(ScriptSectionDataModelGenerator.class);
		final ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(treeDataModel, section.getExplorerContext());

		final SortedExplorerViewModel sortedView = new SortedExplorerViewModel(viewModel);
		section.getExplorer().setViewModel(sortedView);

		// Control and popup handling use the unsorted view model, while only the display goes
		// through the sorted wrapper.
		section.getExplorer().setControlModel(viewModel);
		viewModel.setUserInteractionController(new ScriptPopupController(section.getExplorerContext(), viewModel));

		section.getExplorer().setFormatModel(new NodeFormatModel());

		section.setDetailPanelController(new ScriptDetailPanelController());
		section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));
		section.setHelpID(HelpID.create("ScriptSection"));
		// The search is restricted to OID 4750, the same OID the script general panel handles with
		// script permissions.
		section.setToolBar(new ExplorerDetailSectionToolBar(section, new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(4750L))));
		section.setSymbol(sectionClass.getSymbol());
		return section;
	}
}
