/*
 * Builds the explorer detail section for time levels. After a permission check for the time level
 * tree dimension, it creates a DefaultExplorerDetailSection and wires its explorer to a tree view
 * model over the time level data model. It then attaches the popup, navigation, help, toolbar and
 * detail panel parts.
 */
package com.calnolio.summa.client.sections.timelevel.sectiongenerator;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.timelevel.TimeLevelDetailPanelController;
import com.calnolio.summa.client.sections.timelevel.TimeLevelPopupController;
import com.calnolio.summa.client.sections.timelevel.TimeLevelToolbar;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;

/**
 * Section generator for Time Level View section
 */
public final class TimeLevelSectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig config, SectionClass sectionClass)
            throws InsufficientSectionAccessException {
        // This check comes before anything is constructed, so if it throws, no section object is
        // built.
        SectionGenerators.checkImplicitSectionAccessPermissions(sectionClass.getName(),
                TreeDimension.TIME_LEVEL);

        // The section class must be a ModelLocaleSectionClass, because its workspace element oid
        // feeds the name support; any other class fails with a ClassCastException.
        final DefaultExplorerDetailSection res = new DefaultExplorerDetailSection(config,
                new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));
        res.setKey(sectionClass.getKey());

        // Create view model
        ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(
                DataModelAccess.get(TimeLevelDataModelGenerator.class), res.getExplorerContext());
        // One ExplorerTreeViewModel serves as both view model and control model, so display and
        // user control of the tree share the same state.
        res.getExplorer().setFormatModel(new NodeFormatModel());
        res.getExplorer().setViewModel(viewModel);
        res.getExplorer().setControlModel(viewModel);
        res.getExplorer().setSelectionPolicy(3);

        // The popup controller gets the same view model the explorer shows, so its actions work on
        // the displayed tree.
        viewModel.setUserInteractionController(new TimeLevelPopupController(res.getUIContext(), viewModel));

        // Set navigation controller
        res.getExplorer().setNavigationController(new ObjectIDNavigationController(res));

        // Set help
        res.setHelpID(HelpID.create("TimeLevelSection"));

        // Create toolbar
        res.setToolBar(new TimeLevelToolbar(res));

        // Set detail panel controller
        res.setDetailPanelController(new TimeLevelDetailPanelController());

        // Key and symbol are both copied from the section class, so the generated section matches
        // its class entry.
        res.setSymbol(sectionClass.getSymbol());

        return res;
    }
}
