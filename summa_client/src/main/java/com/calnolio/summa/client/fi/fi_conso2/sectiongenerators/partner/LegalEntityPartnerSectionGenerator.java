/*
 * Builds the explorer-plus-detail section for legal-entity partners. A tree data model fetched
 * through DataModelAccess is wrapped in an ExplorerTreeViewModel. A sorted wrapper of that view
 * model is what the explorer shows. Popup, detail panel, navigation, help ID, search toolbar and
 * symbol are then set on a single DefaultExplorerDetailSection before it is returned.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.partner;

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
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;

public final class LegalEntityPartnerSectionGenerator implements SectionGenerator {

   @Override
   public Section generate(SectionGeneratorConfig sectionGeneratorConfig, SectionClass sectionClass) throws InsufficientSectionAccessException {
      // The cast requires a ModelLocaleSectionClass, because its workspace element OID feeds the
      // name support; any other SectionClass fails here with a ClassCastException.
      ModelLocaleSectionClass modelLocaleSectionClass = (ModelLocaleSectionClass) sectionClass;

      DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(sectionGeneratorConfig, new ModelLocaleNameSupport(modelLocaleSectionClass.getWorkspaceElementOID()));
      section.setKey(sectionClass.getKey());

      TreeDataModel dataModel = DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class);
      // The view model needs the section's explorer context, so the section has to be created
      // before this step.
      ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(dataModel, section.getExplorerContext());
      SortedExplorerViewModel sortedViewModel = new SortedExplorerViewModel(viewModel);

      // The explorer displays the sorted wrapper, while the unsorted view model below acts as the
      // control model and owns the popup controller.
      section.getExplorer().setViewModel(sortedViewModel);
      section.getExplorer().setControlModel(viewModel);
      viewModel.setUserInteractionController(new LegalEntityPartnerPopupController(section.getExplorerContext(), viewModel));
      section.getExplorer().setFormatModel(new NodeFormatModel());
      section.setDetailPanelController(new LegalEntityPartnerDetailPanelController());
      section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));
      section.setHelpID(HelpID.create("LegalEntityPartnerSection"));

      // Search from the toolbar is scoped to this section and uses the fixed OID search parameter
      // 4200.
      section.setToolBar(new ExplorerDetailSectionToolBar(section, new SectionSearchProvider(section,
            new SectionSearchProvider.OIDSearchParameterProvider(4200L))));
      section.setSymbol(sectionClass.getSymbol());

      return section;
   }
}
