/*
 * Builds the counter booking rules section by wiring a CounterBookingRulesViewModel into a
 * JournalTreeViewModel. That tree model then serves as the explorer model, the control model, the
 * source of the format model and the holder of the popup controller. The constructor attaches a
 * toolbar, a header panel, a navigation controller and a detail panel controller, and these share
 * the same app frame view config. When the section is selected or the journal changes,
 * updateErrorState checks the delegate class of the configured journal consolidatable and shows or
 * disables the explorer error text. For printing, getHeader builds a new header from the section
 * name, time level and financial area.
 */
package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.summa.client.sections.journal.AbstractJournalSection;
import com.calnolio.summa.client.sections.journal.JournalDPSectionController;
import com.calnolio.summa.client.sections.journal.JournalExplorerDimensionPanel;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Section in which the counter booking rules can be configured.
 */
public final class CounterBookingRulesSection extends AbstractJournalSection {

    /**
     * Created in the constructor and shared with the tree view model, the popup controller, the
     * detail panel controller and, through the package-private getter, the toolbar.
     */
    private final CounterBookingRulesViewModel viewModel;
    /**
     * Wraps viewModel and drives the explorer; journalChanged calls its update.
     */
    private final JournalTreeViewModel journalTreeViewModel;
    /**
     * Cast from the generator's view config; updateErrorState reads the journal consolidatable
     * from it.
     */
    private final ClarkAppFrameViewConfig appFrameViewConfig;

    /**
     * Creates a new counter booking rules section.
     *
     * @param sectionGeneratorConfig the section generator configuration
     * @param key                    the key to identify the section
     * @param initialPerspective     the data whose display string becomes the section name
     * @param sectionSymbol          the section symbol
     * @param modelID                the ID of the model that is represented by this section
     */
    public CounterBookingRulesSection(final SectionGeneratorConfig sectionGeneratorConfig, final String key, @NotNull
                                      final Data initialPerspective, @NotNull final Symbol sectionSymbol,
                                      final long modelID) {
        // Locale names are resolved against the model given by modelID.
        super(sectionGeneratorConfig, new ModelLocaleNameSupport(modelID));

        // initialize section
        this.setKey(key);
        this.setName(DisplayDataFormatContextManager.toDisplayString(initialPerspective));
        this.setSymbol(sectionSymbol);

        // create view model
        this.viewModel = new CounterBookingRulesViewModel(getEDSContext());
        // Must come after viewModel is assigned, because the tree view model is created for that
        // view model.
        this.journalTreeViewModel = JournalTreeViewModel.createForSection(getEDSContext(), this.viewModel);
        // Throws ClassCastException if the generator config holds another AppFrameViewConfig type;
        // the toolbar, header panel and navigation controller all rely on this type.
        this.appFrameViewConfig = (ClarkAppFrameViewConfig) sectionGeneratorConfig.getAppFrameViewConfig();
        // The explorer sorts the journal tree with the counter booking rules comparator.
        this.setExplorerViewModel(new SortedExplorerViewModel<>(this.journalTreeViewModel,
                                                                CounterBookingRulesTreeViewModel.
                                                                        counterBookingRulesTreeViewModelComparator));

        // set help ID
        this.setHelpID(HelpID.create("CounterBookingRulesSection"));

        // create explorer model
        this.getExplorer().setFormatModel(this.journalTreeViewModel.createJournalFormatModel());
        this.getExplorer().setControlModel(this.journalTreeViewModel);
        this.getExplorer().setRootVisiblePersistent(true);
        this.getExplorer().setRootVisible(false);

        // toolbar
        this.setToolBar(new CounterBookingRulesToolbar(this, this.appFrameViewConfig));

        // explorer header panel
        this.getExplorer().setExplorerHeaderPanel(JournalExplorerDimensionPanel.
                createWithoutGroupWorkspace(this.appFrameViewConfig));

        // custom navigation controller
        this.getExplorer().setNavigationController(new CounterBookingRulesNavigationController(
                this, this.appFrameViewConfig, this.journalTreeViewModel));

        // user interaction controller for popup menu
        final CounterBookingRulesPopupController userInteractionController =
                new CounterBookingRulesPopupController(getUIContext(), viewModel, journalTreeViewModel);
        // Popup menu actions on tree nodes go through this controller, which holds both the view
        // model and the tree model.
        this.journalTreeViewModel.setUserInteractionController(userInteractionController);

        // mark this section as single-dimension section
        this.setDimensionGrid(null);
        // The detail panel is driven by the same view model as the tree.
        this.setDetailPanelController(new JournalDPSectionController(this.viewModel));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void journalChanged() {
        // The error state is refreshed before the tree reloads, so a journal that fails the
        // delegate class check shows its error text along with the new tree.
        this.updateErrorState();
        this.journalTreeViewModel.update();
    }

    /**
     * Returns this section as panel.
     */
    public LNPanel getPanel() {
        return this;
    }

    /**
     * Method is called when the section is made the current section.
     */
    @Override
    public void selected() {
        // Superclass handling runs first, and then the error text is recomputed so that it matches
        // the current journal consolidatable on each selection.
        super.selected();
        this.updateErrorState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HeaderFooter getHeader() {
        // A new header is built on every call, so it reflects the view model's current time level
        // and financial area.
        return this.createHeaderFooter();
    }

    /**
     * Package-private so the toolbar in this package can read the financial area and time level
     * and get the expansion controller.
     */
    CounterBookingRulesViewModel getCounterBookingRulesViewModel() {
        return this.viewModel;
    }

    private void updateErrorState() {
        // The cast assumes the config holds a ConsolidatableElementTreeDataNode at this point.
        final ConsolidatableElementTreeDataNode consolidatable =
                (ConsolidatableElementTreeDataNode) this.appFrameViewConfig.getJournalConsolidatable();

        // True only when the delegate class name exactly equals one of these five fully qualified
        // class names; any other name fails the check, including the name of a subclass.
        final boolean validElement =
                consolidatable.getDelegateClass().
                        equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")
                        || consolidatable.getDelegateClass().
                        equals("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea")
                        || consolidatable.getDelegateClass().
                        equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")
                        || consolidatable.getDelegateClass().
                        equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit")
                        || consolidatable.getDelegateClass().
                        equals("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit");

        if (!validElement) {
            // A delegate class outside the five names puts this text into the explorer's error
            // area.
            this.getExplorer().setErrorText(UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
        } else {
            // A passing check switches the error text off instead of replacing its content.
            this.getExplorer().setErrorTextEnabled(false);
        }
    }

    private HeaderFooter createHeaderFooter() {
        final HeaderFooter result = new HeaderFooter(true);
        // Both values come from toString, so the header shows whatever text those objects render.
        final String accountingAreaDisplayValue = getCounterBookingRulesViewModel().getFinancialArea().toString();
        final String timeLevelDisplayValue = getCounterBookingRulesViewModel().getTimeLevel().toString();
        // Left
        StringHeaderFooterPart part = new StringHeaderFooterPart(getSectionName());
        part.setFont(LookAndFeel.FONT_PRINT_HEADER);
        result.setLeftComponent(part);
        // Right
        part = new StringHeaderFooterPart(Text.valueOf(timeLevelDisplayValue + ", " + accountingAreaDisplayValue));
        part.setFont(LookAndFeel.FONT_PRINT_HEADER);
        result.setRightComponent(part);
        return result;
    }
}
