/*
 * Sets up the sales tax journal section: a SalesTaxViewModel is wrapped in a JournalTreeViewModel
 * that serves as the explorer's view and control model and is shared with the navigation and popup
 * controllers. The toolbar, header dimension panel and detail panel controller are attached in the
 * constructor. On journal change and on selection it refreshes an error text that shows unless the
 * journal's consolidatable element has one of three delegate classes; a journal change also
 * reloads the tree. For printing it builds a header with the section name on the left and time
 * level and financial area on the right.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.locale.UILocaleNameSupport;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.client.sections.journal.AbstractJournalSection;
import com.calnolio.summa.client.sections.journal.JournalDPSectionController;
import com.calnolio.summa.client.sections.journal.JournalExplorerDimensionPanel;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public final class SalesTaxSection extends AbstractJournalSection {

    private final SalesTaxViewModel salesTaxViewModel;
    private final JournalTreeViewModel journalTreeViewModel;
    private final ClarkAppFrameViewConfig appFrameConfig;

    public SalesTaxSection(SectionGeneratorConfig config, String sectionKey, @NotNull NameData nameData, @NotNull Symbol symbol) {
        super(config, new UILocaleNameSupport(nameData));
        setKey(sectionKey);
        setName(DisplayDataFormatContextManager.toDisplayString(nameData));
        setSymbol(symbol);

        salesTaxViewModel = new SalesTaxViewModel();
        // One tree model is built around the sales tax view model and reused below as explorer
        // model, control model and input for the navigation and popup controllers.
        journalTreeViewModel = JournalTreeViewModel.createForSection(getEDSContext(), salesTaxViewModel);
        setExplorerViewModel(journalTreeViewModel);

        appFrameConfig = (ClarkAppFrameViewConfig) config.getAppFrameViewConfig();

        getExplorer().setFormatModel(new NodeFormatModel());
        getExplorer().setControlModel(journalTreeViewModel);
        // The root row is shown; the popup controller offers New, paste and sort only when that
        // root is the current node.
        getExplorer().setRootVisible(true);
        setToolBar(new SalesTaxToolbar(this, appFrameConfig));

        getExplorer().setExplorerHeaderPanel(JournalExplorerDimensionPanel.createWithoutGroupWorkspace(appFrameConfig));

        getExplorer().setNavigationController(new SalesTaxNavigationController(this, appFrameConfig, journalTreeViewModel));
        // The popup controller is attached to the tree model, not to the explorer, and reads the
        // journal root from this model.
        journalTreeViewModel.setUserInteractionController(new SalesTaxPopupController(getUIContext(), journalTreeViewModel));

        setDimensionGrid(null);
        setDetailPanelController(new JournalDPSectionController(salesTaxViewModel));
    }

    @Override
    public void journalChanged() {
        // Refreshes the error text for the new journal and then reloads the tree.
        updateErrorText();
        journalTreeViewModel.update();
    }

    public LNPanel getPanel() {
        return this;
    }

    @Override
    public void selected() {
        super.selected();
        // The error text is re-evaluated after the base class's selection handling.
        updateErrorText();
    }

    @Override
    public HeaderFooter getHeader() {
        return createHeader();
    }

    SalesTaxViewModel getSalesTaxViewModel() {
        return salesTaxViewModel;
    }

    private void updateErrorText() {
        // The consolidatable is cast without a check, and a null element or delegate class throws
        // NullPointerException on the equals calls.
        final ConsolidatableElementTreeDataNode journalConsolidatable = (ConsolidatableElementTreeDataNode) appFrameConfig.getJournalConsolidatable();
        final boolean consolidationAreaSelected = journalConsolidatable.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")
                || journalConsolidatable.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea")
                || journalConsolidatable.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea");

        // For any other delegate class the explorer shows the error text; for the three listed
        // ones error-text display is switched off.
        if (!consolidationAreaSelected) {
            getExplorer().setErrorText(UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
        } else {
            getExplorer().setErrorTextEnabled(false);
        }
    }

    private HeaderFooter createHeader() {
        final HeaderFooter header = new HeaderFooter(true);

        // Both names come from toString of the view model's financial area and time level and are
        // printed as "time level, area".
        final String consolidationAreaName = getSalesTaxViewModel().getFinancialArea().toString();
        final String timeLevelName = getSalesTaxViewModel().getTimeLevel().toString();

        final StringHeaderFooterPart sectionNameHeader = new StringHeaderFooterPart(getSectionName());
        sectionNameHeader.setFont(LookAndFeel.FONT_PRINT_HEADER);
        header.setLeftComponent(sectionNameHeader);

        final StringHeaderFooterPart timeLevelAndConsolidationAreaHeader = new StringHeaderFooterPart(Text.valueOf(timeLevelName + ", " + consolidationAreaName));
        timeLevelAndConsolidationAreaHeader.setFont(LookAndFeel.FONT_PRINT_HEADER);
        header.setRightComponent(timeLevelAndConsolidationAreaHeader);
        return header;
    }

}
