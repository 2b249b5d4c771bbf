/*
 * Opens a non-modal window that lists memos for a given filter in an explorer, with a detail panel
 * beside it. show builds the section via createSection, hands it the filter through its view
 * model, and then wraps it in a dialog that has no cancel button. The explorer maps each memo
 * entry to its contact. The detail panel controller turns the selected object into detail-section
 * classes loaded by name.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.MemoFilterContainer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MemoReportDialog extends DefaultExplorerDetailSectionDialogCreator {

    static void show(@NotNull UIContext context, @NotNull AppFrameViewConfig config, @NotNull MemoFilterContainer container) {
        // createSection always returns a MemoReportSection, so the cast that follows holds; the
        // filter is set before the dialog is shown.
        DefaultExplorerDetailSection section = createSection(context, config);
        ((MemoReportViewModel.MemoReportSection) section).getViewModel().setFilter(container);
        DefaultExplorerDetailSectionDialogCreator.newBuilder(context.getXWindow(), new MemoReportDialog(context), UIText.DE("Memos"))
                .notModal()
                .setSection(section)
                .setPreferredSize(800, 550)
                .cancelButtonHidden()
                .createAndShow();
    }

    private static DefaultExplorerDetailSection createSection(@NotNull UIContext context, @NotNull AppFrameViewConfig config) {
        SectionGeneratorConfig sectionConfig = new SectionGeneratorConfig(context.getXWindow(), context.getUiContainer(),
                config);
        DefaultExplorerDetailSection section = new MemoReportViewModel.MemoReportSection(sectionConfig);
        // Because memo entries resolve to their contact, the explorer's current node is the
        // contact rather than the memo item.
        section.getExplorer().setCurrentExplorerNodeDelegator(new MemoContactNodeDelegator());
        // The section opens with the detail panel hidden and the divider at 190.
        section.setDetailPanelVisible(false);
        section.setDividerLocation(190);
        section.setDetailPanelController(new MemoDetailPanelController());
        return section;
    }

    private MemoReportDialog(@NotNull UIContext context) {
        super(context);
    }


    private static class MemoDetailPanelController extends AbstractDetailPanelController {

        @Override
        public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object currentObject) {
            IdentifiableView view = (IdentifiableView) currentObject;
            // With no selected object, the method returns null rather than an empty list.
            if (view == null) { return null; }

            DPSectionJavaClassNameInfo dpsectionJavaClassNames = TreeSectionDetailPanelController.
                    getDpsectionJavaClassNames(view);

            // A view for which no class-name info is found also yields null.
            if (dpsectionJavaClassNames == null) { return null; }

            return this.loadClasses(dpsectionJavaClassNames.getClassNames());
        }

        @Nullable
        private List<Class<? extends DPSection>> loadClasses(String[] classNameArray) {
            if (classNameArray == null) { return null; }

            List<Class<? extends DPSection>> classList = new ArrayList<>(classNameArray.length);
            for (String className : classNameArray) {
                try {
                    // A name that cannot be loaded is logged and skipped, so the list can be
                    // shorter than the array; for example, three names with one missing give two
                    // classes.
                    classList.add(((Class<? extends DPSection>) Class.forName(className)));
                } catch (ClassNotFoundException e) {
                    Logger.fatal((Data) Text.NIL, e);
                }
            }
            return classList;
        }

    }

    /** Resolves a memo entry to its contact for the explorer. */
    private static class MemoContactNodeDelegator implements Explorer.CurrentExplorerNodeDelegator {

        @Override
        public Object getCurrentExplorerNode(Object o) {
            if (o instanceof MemoReportViewModel.MemoItem) {
                return ((MemoReportViewModel.MemoItem) o).getContainer().getContact();
            }
            // Any object that is not a memo item passes through unchanged.
            return o;
        }
    }
}
