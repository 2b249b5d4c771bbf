/*
 * Builds the explorer-and-detail section for expense categories. It fetches the shared list data
 * model and wraps it in a tree view model that serves as both view model and control model of the
 * explorer. It then attaches the popup controller, a detail panel controller and a toolbar with a
 * show-all toggle. The view model and the button are kept in fields so the toggle's listener can
 * pass the button state into the model's show-all flag.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.communication.datamodel.ExpenseCategoryDataModelGenerator;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.locale.UILocaleNameSupport;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.shared.SummaPermissions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public class ExpenseCategorySectionGenerator implements SectionGenerator {

    /**
     * Stays null until generate runs; the listener checks for this.
     */
    private ExpenseCategoryTreeViewModel viewModel = null;
    private LNToggleButton showAllButton = null;

    public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) {

        DefaultExplorerDetailSection section =
                new DefaultExplorerDetailSection(config, new UILocaleNameSupport(sectionClass.getName()));
        
        ListDataModel dataModel =
                (ListDataModel) DataModelAccess.get(ExpenseCategoryDataModelGenerator.class);
        // Each call to generate overwrites both fields, so the listener drives the section that
        // was generated most recently.
        viewModel = new ExpenseCategoryTreeViewModel(section.getExplorerContext(), dataModel);

        section.getExplorer().setFormatModel(new NodeFormatModel());
        section.getExplorer().setViewModel(viewModel);
        // One object serves as both view model and control model.
        section.getExplorer().setControlModel(viewModel);

        ExpenseCategoryPopupController popupController = new ExpenseCategoryPopupController(viewModel, section.getUIContext());
        // The controller needs the view model for its root checks and is then registered back on
        // that same model.
        viewModel.setUserInteractionController(popupController);
        // Without the edit permission the model drops inactive categories even in show-all mode.
        viewModel.setCanShowDeactivated(SecurityManager.current().hasPermission(SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION));

        section.setDetailPanelController(new ExpenseCategoryDPSectionController());
        ExplorerDetailSectionToolBar toolBar =
                new ExplorerDetailSectionToolBar(section);
        section.setToolBar(toolBar);

        ToolBarGroup showGroup = toolBar.newGroup("showGroup");
        showAllButton = LNToggleButton.createToolbarToggleButton((Data) UIText.DE("Alle Spesenkategorien anzeigen"),
                Symbol.NIL, (Data) UIText.DE("Alle Spesenkategorien anzeigen"));
        showGroup.add(showAllButton);
        showAllButton.addActionListener(showAllListener);
        

        section.setKey(sectionClass.getKey());
        section.setSymbol(sectionClass.getSymbol());

        return section;
    }

    /**
     * The button's selected state becomes the model's show-all flag; when it is set, the exclusion
     * list is bypassed, and clearing it restores the filtered list.
     */
    private ActionListener showAllListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (viewModel != null) {
                viewModel.setShowAll(showAllButton.isSelected());
            }
        }
    };

}
