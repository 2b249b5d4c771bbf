/*
 * Builds the explorer/detail section for transaction types. It creates one tree view model from
 * the transaction-type handler's shared model and installs it as both the view model and the
 * control model of the section's explorer. Around it, it wires the menu controller, detail panel,
 * navigation, help ID and toolbar before returning the section.
 */
package com.calnolio.summa.client.sections.transactiontype.sectiongenerator;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.view.ViewModelSearchProvider;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeTreeViewModel;
import com.calnolio.summa.client.sections.transactiontype.controllers.TransactionTypeDetailPanelController;
import com.calnolio.summa.client.sections.transactiontype.controllers.TransactionTypeMenuController;

public final class TransactionTypeSectionGenerator implements SectionGenerator
{
  @Override
  public Section generate(SectionGeneratorConfig config, SectionClass sectionClass)
  {
    // The section class must be a ModelLocaleSectionClass, because its workspace element ID feeds
    // the name support; any other kind fails here with a ClassCastException.
    final DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));

    section.setKey(sectionClass.getKey());

    // The tree model wraps the model obtained from the handler's singleton and is created with
    // ShowLevel.EVERYTHING.
    final TransactionTypeTreeViewModel transactionTypeViewModel = TransactionTypeTreeViewModel.create(TransactionTypeHandler.getInstance().getTransactionTypeModel(), TransactionTypeTreeViewModel.ShowLevel.EVERYTHING, true, false);

    section.getExplorer().setFormatModel(new NodeFormatModel());
    section.getExplorer().setViewModel(transactionTypeViewModel);
    section.getExplorer().setControlModel(transactionTypeViewModel);
    // The menu controller is attached to the view model, not the explorer, and is handed the
    // section's explorer context.
    transactionTypeViewModel.setUserInteractionController(new TransactionTypeMenuController(transactionTypeViewModel, section.getExplorerContext()));
    section.getExplorer().setSelectionPolicy(3);
    section.setDetailPanelController(new TransactionTypeDetailPanelController());

    section.getExplorer().showLevels(4);

    section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));

    section.setHelpID(HelpID.create("TransactionTypeSection"));

    // Both the toolbar and its search provider receive this section after all its explorer
    // settings have been applied.
    section.setToolBar(new ExplorerDetailSectionToolBar(section, new ViewModelSearchProvider(section)));
    section.setSymbol(sectionClass.getSymbol());

    return section;
  }

}
