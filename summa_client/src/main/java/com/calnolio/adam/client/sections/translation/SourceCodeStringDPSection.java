/*
 * Detail panel section for one source code string. A top form shows the read-only original text
 * with a copy button and three checkboxes bound to model fields. Below it, a tab manager holds a
 * German deviant-text tab, one tab per foreign translatable locale, an incident report tab and the
 * description tab. initDPSection creates the tab manager, so it must run before activate or
 * deactivate. shouldSetUsable is the form's callback that narrows usability per child according to
 * permissions. The copy button writes the original text into the model key of the selected
 * deviant-text tab.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.panelwidgets.PanelCheckBoxModel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayDeque;
import java.util.Deque;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

public final class SourceCodeStringDPSection extends NonScrollingDPSection {

    /**
     * Gives the form this::shouldSetUsable, so each child's usability goes through that method.
     */
    private final FormPanel form = new FormPanel(UIText.DE("Original"), true, this::shouldSetUsable);
    private final PanelStringArea originalTextArea = new PanelStringArea();

    private final LNButton copyButton =
            LNButton.createToolbarButton(Text.NIL, Symbol.COPY_16, UIText.DE("Originaltext in Übersetzung übernehmen"));

    private final DescriptionDPSectionTab descriptionTab =
            new DescriptionDPSectionTab("Description", SourceCodeStringDPSectionModel.ORIGINAL_TEXT_FIELD);

    private final LNScrollPane scrollPane = LNScrollPane.create(originalTextArea);
    private final LNCheckBox necessaryCheckBox = new LNCheckBox(UIText.DE("Muss nicht übersetzt werden"));
    private final LNCheckBox deviantGermanCheckBox =
            new LNCheckBox(TranslationUtil.DEVIANT_GERMAN_TRANSLATION_LABEL);
    private final LNCheckBox applyToSourceCheckBox = new LNCheckBox(UIText.DE("Korrektur im Quelltext ausführen"));

    private DPSectionTabManager tabManager;

    /**
     * Evaluated once, when the section is constructed, from the permission for the German locale
     * key.
     */
    private final boolean germanPermitted =
            com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.createLanguageTranslationPermission(UILocale.German.getKey()));

    public SourceCodeStringDPSection() {
        super();
    }

    @Override
    public Class getDPSectionModelClass() {
        return SourceCodeStringDPSectionModel.class;
    }

    /**
     * tabManager stays null until layoutComponents runs, hence the guard.
     */
    @Override
    public void setUsableComponents(boolean usable) {
        form.setUsable(usable);
        if (tabManager != null)
            tabManager.setUsable(usable);
    }

    @Override
    public void initDPSection() {
        // layoutComponents creates tabManager, so it must run first; tabManager.initDPSection
        // comes last, after the fields are bound.
        layoutComponents();
        originalTextArea.setModelAndKey(model, SourceCodeStringDPSectionModel.ORIGINAL_TEXT_FIELD);

        necessaryCheckBox.setModel(
                new PanelCheckBoxModel(model, SourceCodeStringDPSectionModel.TRANSLATION_NECESSARY_FIELD, false, true));
        deviantGermanCheckBox.setModel(
                new PanelCheckBoxModel(model, SourceCodeStringDPSectionModel.DEVIANT_GERMAN_FIELD, true, false));
        applyToSourceCheckBox.setModel(
                new PanelCheckBoxModel(model, SourceCodeStringDPSectionModel.APPLY_TO_SOURCE_FIELD, true, false));

        // Keeps the apply-to-source checkbox visible only while the deviant German flag is set;
        // the call below sets the initial state.
        model.getPropertyChangeFacade().addPropertyChangeListener(SourceCodeStringDPSectionModel.DEVIANT_GERMAN_FIELD,
                evt -> updateApplyToSourceVisibility());

        updateApplyToSourceVisibility();

        tabManager.initDPSection(this);
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Details");
    }

    @Override
    public void activate() {
        // Relies on initDPSection having created tabManager.
        tabManager.activate();
    }

    @Override
    public void deactivate() {
        tabManager.deactivate();
    }

    public boolean shouldSetUsable(Usable child, boolean initialUsable) {
        // The description tab also needs the translation administration permission; the scroll
        // pane is never usable; the two German checkboxes need the German permission. Every other
        // child keeps its requested state.
        if (child == descriptionTab)
            return initialUsable &&
                    com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION);
        if (child == scrollPane)
            return false;
        if (child == deviantGermanCheckBox || child == applyToSourceCheckBox)
            return initialUsable && germanPermitted;
        return initialUsable;
    }

    private void layoutComponents() {
        form.enableToggling("SourceCodeStringDPSection");
        originalTextArea.setEditable(false);
        // If no foreign locale's key matches this value, no tab is selected explicitly below.
        final String selectedLocaleKey = ((SourceCodeStringDPSectionModel) model).getSelectedLocaleKey();
        DeviantTextTab selectedTab = null;

        final Deque<DPSectionTab> tabs = new ArrayDeque<>();
        // The German tab goes first so that removeFirst hands it over as the leading tab. With
        // English and French, the rest are English, French, incident report and description.
        tabs.add(DeviantTextTab.createGermanDeviantTab());

        for (final UILocale locale : TranslationUtil.getForeignTranslatableUILocales()) {
            final DeviantTextTab newTab = DeviantTextTab.forLocale(locale);
            tabs.add(newTab);
            if (Util.equals(selectedLocaleKey, locale.getKey()))
                selectedTab = newTab;
        }
        tabs.add(new IncidentReportTab());
        tabs.add(descriptionTab);

        tabManager = new DPSectionTabManager(tabs.removeFirst(), tabs.toArray(new DPSectionTab[tabs.size()]));
        tabManager.initUI();
        if (selectedTab != null)
            tabManager.setSelectedTab(selectedTab);

        final InnerFormPanel labelAndButtonPanel = new InnerFormPanel();
        // The text area's scroll pane takes the spare width, and the copy button stays at the top
        // beside it.
        final HorizontalFormFlowLayout horizontalPanel = HorizontalFormFlowLayout.createEmbeddedDefault(labelAndButtonPanel);
        horizontalPanel.addFillableColumn(scrollPane, FormAlignment.BOTH_FILL);
        horizontalPanel.addColumn(copyButton, FormAlignment.NORTH);

        form.add(0, 0, labelAndButtonPanel, FormAlignment.BOTH_FILL);
        form.add(0, 1, necessaryCheckBox);
        form.add(0, 3, deviantGermanCheckBox);
        form.add(0, 4, applyToSourceCheckBox);
        form.addRowToFillIfSpaceAvailable(0);
        form.addColToFillIfSpaceAvailable(0);

        final VerticalFormFlowLayout dpSectionFlowLayout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        dpSectionFlowLayout.addRow(form);
        dpSectionFlowLayout.addFillableRow(tabManager.getUIComponent());
        dpSectionFlowLayout.setCrunchableRow(tabManager.getUIComponent(), 30);

        // tabListener is a field initialiser, so it is already set when this runs, even though it
        // is declared below.
        copyButton.addActionListener(tabListener);
    }

    private final ActionListener tabListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Only deviant-text tabs take a copy; the value is stored under the tab's locale key,
            // the key the model uses for that locale's translation.
            final DPSectionTab selectedTab = tabManager.getSelectedTab();
            if (selectedTab instanceof DeviantTextTab) {
                final String localeKey = ((DeviantTextTab) selectedTab).getLocaleKey();
                model.set(localeKey, model.get(SourceCodeStringDPSectionModel.ORIGINAL_TEXT_FIELD));
            }
        }
    };

    private void updateApplyToSourceVisibility() {
        // The value is unboxed, so DEVIANT_GERMAN_FIELD must hold a Boolean here; a null value
        // throws NullPointerException.
        final boolean deviantGerman = (boolean) model.getValue(SourceCodeStringDPSectionModel.DEVIANT_GERMAN_FIELD);
        applyToSourceCheckBox.setVisible(deviantGerman);
    }

}
