package com.calnolio.summa.client.misc.configurablepanel;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditor;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModelListener;
import com.calnolio.summa.client.widgets.accounteditor.BookingDataDetailAccountEditorModel;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a configurable panel that shows additional information on account keys (and account data) of
 * different aspects.
 */
public final class ConfigurablePanelProvider {

    // GUI objects
    private final InnerFormPanel panel;
    /**
     * Stays null unless buildLayout created it, which needs a non-NIL headline text and at least
     * one aspect with entries at layout time.
     */
    private LNLabel headline;
    private final AccountEditor accountEditor;

    private final List<AbstractConfigurableAspect> aspects;

    /**
     * Only controls the outer panel; the headline and the account editor follow the editor's
     * visible content.
     */
    private boolean showPanel;
    private boolean sectionInitialized;

    // model listener used for updating visibility of the account editor
    private final AccountEditorModelListener modelListener = new AccountEditorModelListener() {
        @Override
        public void valueChanged() {
            // Every value change in the editor model re-checks whether the headline and the editor
            // still have anything to show.
            updateVisibility();
        }

        // A model reset does not refresh visibility; only valueChanged does.
        @Override
        public void reset() {
            // do nothing
        }
    };

    public ConfigurablePanelProvider() {
        panel = new InnerFormPanel();
        accountEditor = new AccountEditor();
        aspects = new ArrayList<AbstractConfigurableAspect>();
        showPanel = true;
        sectionInitialized = false;
    }

    /**
     * Adds a new aspect to this configurable panel.
     * @param aspect the aspect to be added
     */
    public void addAspect(AbstractConfigurableAspect aspect) {
        // The aspect list is fixed once initDPSection has started, because layout and editor model
        // are built from it there.
        if (sectionInitialized) {
            throw new IllegalStateException("snh");
        }
        aspects.add(aspect);
    }

    /**
     * Initializes the configurable panel.
     *
     * @param dpModel
     *          the current datapool-model
     * @param viewConfig
     *          the current view-configuration
     * @param headlineText
     *          the headline to be displayed
     */
    public void initDPSection(PanelModel dpModel, ClarkAppFrameViewConfig viewConfig, @NotNull final UIText headlineText) {
        // Set first, so that an aspect calling addAspect during its own initialization fails.
        sectionInitialized = true;

        buildLayout(headlineText);

        // The parameter is not final, so the anonymous model below captures this final copy
        // instead.
        final PanelModel finalModel = dpModel;
        // Without a financial area, the financial position is taken from the circle tree.
        BookingDataDetailAccountEditorModel accountEditorModel = new BookingDataDetailAccountEditorModel(dpModel,
                BookingDataDetailAccountEditorModel.TransactionTypeColumnMode.SHOW_IF_NECESSARY) {
            @Override
            public boolean isLedger() {
                // When the model holds no "financialArea", the ledger flag comes from the
                // financial position of the "circleTree" container.
                if (null == (FinancialAreaTreeDataNode) finalModel.get("financialArea")) {
                    LegalConsolidationBECircleTreeContainer financialPositionNodeContainer =
                            (LegalConsolidationBECircleTreeContainer) finalModel.get("circleTree");
                    long financialPositionOID = financialPositionNodeContainer.getFinancialPositionOID();
                    return StatisticsUtil.isLedger(financialPositionOID);
                } else {
                    return super.isLedger();
                }
            }

            @Override
            public long getFinancialPositionOID() {
                // Same choice as in isLedger, so both methods always refer to the same financial
                // position.
                if (null == (FinancialAreaTreeDataNode) finalModel.get("financialArea")) {
                    LegalConsolidationBECircleTreeContainer financialPositionNodeContainer =
                            (LegalConsolidationBECircleTreeContainer) finalModel.get("circleTree");
                    return financialPositionNodeContainer.getFinancialPositionOID();
                } else {
                    return super.getFinancialPositionOID();
                }
            }
        };
        
        // Initialize all configured aspects
        for (AbstractConfigurableAspect aspect : aspects) {
            // Let corresponding section initialize itself
            aspect.initDPSection(dpModel);

            // Add additional panel model-keys of this aspect to the account editor model
            accountEditorModel.addAdditionalPanelModelKeys(aspect.getAdditionalPanelModelKeys());

            // Add all account-editor-entries of these aspect to the account editor model
            for (AccountEditorEntry entry : aspect.getAccountEditorEntries()) {
                // Entries are added aspect by aspect in the order the aspects were added.
                accountEditorModel.addEntry(entry);
            }
        }

        accountEditorModel.addEditorModelListener(modelListener);
        
        // Set last, so the editor receives a model that already holds every aspect's keys and
        // entries.
        accountEditor.setAccountEditorModelAndViewConfig(accountEditorModel, viewConfig);
    }

    /**
     * Activates the configurable panel.
     * This method should be called whenever the configurable panel-section becomes visible.
     */
    public void activate() {
        // Activates all configured aspects
        for (AbstractConfigurableAspect aspect : aspects) {
            aspect.activate();
        }

        // Update visibility of panel and account-editor
        updateVisibility();
    }

    /**
     * Deactivates the configurable panel.
     * This method should be called whenever the configurable panel-section is no more visible.
     */
    public void deactivate() {
        // Calls "deactivate" for all configured aspects
        for (AbstractConfigurableAspect aspect : aspects) {
            aspect.deactivate();
        }
    }

    /**
     * Returns the InnerFormPanel of this configurable panel.
     * Should be the only panel which is added to the parent GUI.
     * @return the InnerFormPanel of this configurable panel
     */
    public InnerFormPanel getPanel() {
        return panel;
    }

    public void setShow(boolean showPanel) {
        this.showPanel = showPanel;
        updateVisibility();
    }

    public void updateVisibility() {
        getPanel().setVisible(showPanel);
        // Headline and editor are hidden while the editor has no visible content, even if
        // showPanel is true.
        boolean hasContent = accountEditor.hasVisibleContent();
        // The headline may never have been created; see buildLayout.
        if (null != headline) {
            headline.setVisible(hasContent);
        }
        accountEditor.setVisible(hasContent);
    }



    /**
     * Called from buildLayout, which runs before any aspect's initDPSection, so it only sees
     * entries registered earlier, e.g. in the constructor or initGUI.
     */
    private boolean anyAspectHasEntries() {
        for (AbstractConfigurableAspect aspect : aspects) {
            if (aspect.hasAccountEditorEntries()) {
                return true;
            }
        }
        return false;
    }


    private void buildLayout(@NotNull final UIText headlineText) {
        // Create layout for panels
        FormLayout layout = FormLayout.createEmbeddedDefault(panel);
        int rowIndex = 0;
        // Ends as the component count of the widest aspect row; the account editor spans that many
        // columns.
        int maxColumnIndex = 0;

        // Add all GUI-components of the configured aspects
        for (AbstractConfigurableAspect aspect : aspects) {
            int columnIndex = 0;
            // initGUI runs here, once per call of initDPSection, before the aspect's components
            // are read.
            aspect.initGUI();
            if (aspect.hasGuiComponents()) {
                for (JComponent jc : aspect.getGuiComponents()) {
                    layout.add(columnIndex++, rowIndex, jc);
                    maxColumnIndex = Math.max(maxColumnIndex, columnIndex);
                }
                // An aspect without components takes no row. Example: aspects with 3, 0 and 2
                // components fill rows 0 and 1, maxColumnIndex is 3, the headline goes to row 2
                // and the editor to row 3 spanning 3 columns.
                rowIndex++;
            }

        }

        // Add headline and the additional account-editor entries on the last row
        if (anyAspectHasEntries()) {
            // headline for the account editor
            if (!headlineText.isNIL()) {
                headline = LNLabel.createInnerHeadline((Data) headlineText);

                // layout for the headline
                layout.add(0, rowIndex++, headline);
                layout.setVerticalGapBefore(headline, FormGap.GAP_BETWEEN_ROWS);
            }

            // layout for the account-editor
            layout.add(0, rowIndex, maxColumnIndex, 1, accountEditor);
            layout.setVerticalGapBefore(accountEditor, FormGap.DEFAULT_GAP);
        }
    }
}
