/*
 * A detail-panel tab that shows one locale's text in a scrollable string area bound to the section
 * model under that locale's key. The German deviant variant carries a property key and listens to
 * it while active; a plain translation tab has no key and only displays and edits text. When the
 * watched flag changes, the tab is shown or hidden, and the German entry is either seeded from the
 * model's "OriginalText" or cleared. initDPSection must run before activate and deactivate, since
 * both use the stored section model. Editing requires both the caller's consent and the current
 * user's translation permission for the locale.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.beans.PropertyChangeListener;

import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tab to display and allow editing of the german/other language text.
 * The german tab can also display a deviant german text; its visibility follows the
 * "DeviantGermanText" flag of the section model.
 */
final class DeviantTextTab extends DPSectionTab {

    /**
     * Assigned in initDPSection; activate, deactivate and updateDeviantState dereference it, so
     * they depend on initDPSection having run first.
     */
    private DPSectionModel dpSectionModel;

    /**
     * Changes coming from the model pass true, so toggling the flag also rewrites the German text;
     * the initial sync in activate passes false.
     */
    private final PropertyChangeListener modelChangeListener = event -> updateDeviantState(true);

    private final PanelStringArea textArea = new PanelStringArea();

    private final UILocale locale;

    /**
     * Null for translation tabs; then no listener is registered and this class never changes the
     * tab's visibility.
     */
    private final String deviantPropertyKey;

    // ------------------------------------------------------------------------
    // Constructor

    private DeviantTextTab(final UILocale locale, @Nullable final String deviantPropertyKey) {
        // The tab title is the locale's name as shown in the translation section.
        super(Text.safeValueOf(TranslationUtil.getNameInTranslationSection(locale)));
        this.locale = locale;
        this.deviantPropertyKey = deviantPropertyKey;
    }

    /**
     * @return a new instance of a DeviantTextTab for the german deviant edit view
     */
    static DeviantTextTab createGermanDeviantTab() {
        return new DeviantTextTab(UILocale.German, "DeviantGermanText");
    }

    /**
     * @return a new instance of a DeviantTextTab for a translation edit view
     */
    static DeviantTextTab forLocale(final UILocale locale) {
        return new DeviantTextTab(locale, null);
    }

    @Override
    public void setUsable(final boolean usable) {
        // Both conditions must hold: a usable request without the locale's translation permission
        // still disables the tab and the text area.
        boolean allowed = usable && com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.createLanguageTranslationPermission(this.locale.getKey()));
        super.setUsable(allowed);

        this.textArea.setUsable(allowed);
    }

    @NotNull
    protected Symbol getSymbol() {
        // Empty text shows the locale symbol alone; any text adds a tip image in front, marking
        // locales that already have text.
        return StringUtil.isEmpty(this.textArea.getText()) ? this.locale.getSymbol() : Symbol.createMultiSymbol(new Symbol[]{Symbol.IMAGE_TIP_16, this.locale.getSymbol()});
    }

    protected void initDPSection(final DPSection dpSection) {
        this.dpSectionModel = dpSection.getDPSectionModel();
        // The text area reads and writes the model entry keyed by the locale key, for example the
        // German key for the deviant tab.
        this.textArea.setModelAndKey(dpSection.getDPSectionModel(), this.locale.getKey());
    }

    protected void activate() {
        if (this.deviantPropertyKey != null) {
            // Added here and removed in deactivate with the same key and listener instance, so the
            // listener only fires while the tab is active.
            this.dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener(this.deviantPropertyKey, this.modelChangeListener);

            // Passing false only syncs visibility on activation and leaves the model text
            // untouched.
            updateDeviantState(false);
        }

        updateTab();
    }

    protected void deactivate() {
        if (this.deviantPropertyKey != null) {
            this.dpSectionModel.getPropertyChangeFacade().removePropertyChangeListener(this.deviantPropertyKey, this.modelChangeListener);
        }
    }

    protected void initUI() {
        FormLayout layout = this.getContentPanelLayout();

        // The single cell at 0,0 fills both directions, and the grow calls below let it take up
        // any extra space.
        layout.add(0, 0, LNScrollPane.create(this.textArea), FormAlignment.BOTH_FILL);

        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);
    }

    String getLocaleKey() {
        return this.locale.getKey();
    }

    // ------------------------------------------------------------------------
    // Private Methods


    private void updateDeviantState(boolean writeToModel) {
        Boolean deviantGerman = (Boolean)this.dpSectionModel.get("DeviantGermanText");

        // the tab should always be visible, when no state is set
        boolean deviantGermanSet = deviantGerman == null || deviantGerman;
        // Worked cases: null or TRUE shows the tab, FALSE hides it.
        setShow(deviantGermanSet);

        if (writeToModel) {
            if (deviantGermanSet) {
                // Seeds the German deviant text with the current original text, then brings this
                // tab to the front so it can be edited.
                this.dpSectionModel.set(UILocale.German.getKey(), this.dpSectionModel.get("OriginalText"));
                makeActiveTab();
            } else {
                // An unchecked flag clears the German entry to an empty string rather than null.
                this.dpSectionModel.set(UILocale.German.getKey(), "");
            }
        }
    }
}
