/*
 * Explorer and detail section that lists source code string containers. The constructor wires one
 * shared ColumnSettings into the explorer model, the sorted view, the format model and the
 * interaction controller. While selected, the section listens to TranslationManager and passes its
 * notifications on to the explorer model.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

public class TranslationSection extends DefaultExplorerDetailSection implements TranslationManager.TranslationManagerListener {

    private TranslationExplorerViewModel explorerModel;


    /**
     * Called only through Generator. The section class must be a ModelLocaleSectionClass and the
     * view config a ClarkAppFrameViewConfig, or the casts throw ClassCastException.
     */
    private TranslationSection(SectionGeneratorConfig config, SectionClass sc) {
        super(config, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sc).getWorkspaceElementOID()));
        ColumnSettings columnSettings = new ColumnSettings((ClarkAppFrameViewConfig) config.getAppFrameViewConfig());
        explorerModel = new TranslationExplorerViewModel(getExplorerContext(), columnSettings);
        // The sorted model wraps the explorer model and becomes the view model. The unsorted
        // explorer model stays the control model.
        SortedExplorerViewModel viewModel = new SortedExplorerViewModel(explorerModel, columnSettings.getSortSettings());
        this.getExplorer().setViewModel(viewModel);
        this.getExplorer().setFormatModel(new TranslationTreeTableFormatModel(columnSettings));
        this.getExplorer().setControlModel(explorerModel);
        this.getExplorer().setAddCopyCutPasteToPopupMenu(false);
        this.getExplorer().setRootVisible(false);
        explorerModel.setUserInteractionController(
                new TranslationTableInteractionController(getExplorerContext(), columnSettings));
        this.setDetailPanelController(new SourceCodeStringDetailPanelController());
        this.getExplorer().setNavigationController(new TranslationSectionNavigationController(this));

        this.setKey(sc.getKey());
        this.setSymbol(sc.getSymbol());
        this.setToolBar(new TranslationDetailSectionToolBar(this, config));
    }

    @Override
    public void selected() {
        // Rebuilds before listening, so changes made while the section was deselected show up at
        // once.
        super.selected();
        this.structureChanged();
        TranslationManager.getInstance().addListener(this);
    }

    @Override
    public void deselected() {
        super.deselected();
        // Once deselected, the section gets no manager notifications until it is selected again.
        TranslationManager.getInstance().removeListener(this);
    }

    public ColumnSettings getColumnSettings() {
        return explorerModel.getColumnSettings();
    }

    @Override
    public void structureChanged() {
        explorerModel.rebuildStructure();
    }

    @Override
    public void dataChanged(SourceCodeStringContainer changed) {
        explorerModel.onStringContainerChanged(changed);
    }

    /**
     * The only way to create a section, since the constructor is private.
     */
    public static class Generator implements SectionGenerator {

        public Section generate(SectionGeneratorConfig config, SectionClass sc) {
            return new TranslationSection(config, sc);
        }
    }
}
