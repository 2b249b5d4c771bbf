package com.calnolio.summa.client.misc.configurablepanel;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * Combines various interface-elements to make up a configurable section. This class provides default-implementations
 * for the configurable interface-elements. Clients can overwrite these methods as needed.
 */
public abstract class AbstractConfigurableAspect {

    /**
     * Filled by addGuiComponent; the registration order becomes the column order of this aspect's
     * row in the panel.
     */
    private final List<JComponent> guiComponents;
    /**
     * Filled by addAccountEditorEntry; the provider passes these to the account editor model in
     * this order.
     */
    private final List<AccountEditorEntry> accountEditorEntries;

    public AbstractConfigurableAspect() {
        this.guiComponents = new ArrayList<JComponent>();
        this.accountEditorEntries = new ArrayList<AccountEditorEntry>();
    }

    //////////////////////////
    // Interface elements to be implemented by client //
    //////////////////////////
    
    /**
     * Initialize GUI components that are supposed to be displayed in the panel.
     * Use method {@link #addGuiComponent} to register components.
     */
    protected void initGUI() {
        // to be implemented by client
    }

    /**
     * Initialize the switches that are used for this section and are to be displayed in the account editor
     * below the GUI components.
     * Use method {@link #addAccountEditorEntry(AccountEditorEntry)} to register them.
     * @param model the panel-model of this window
     */
    protected void initDPSection(PanelModel model) {
        // to be implemented by client
    }

    /**
     * Init method that is called when section becomes displayed / active.
     */
    protected void activate() {
        // to be implemented by client
    }

    /**
     * Exit method that is called when section becomes hidden / inactive.
     */
    protected void deactivate() {
        // to be implemented by client
    }

    /**
     * Can be used if additional panel model-keys must be added to the account editor model.
     * The keys are passed to
     * {@link com.calnolio.summa.client.widgets.accounteditor.BookingDataDetailAccountEditorModel#addAdditionalPanelModelKeys(String[])}.
     * @return array of the additional panel model-keys to be added
     */
    protected String[] getAdditionalPanelModelKeys() {
        // Returns an empty array rather than null, so the provider can pass the result straight to
        // the account editor model.
        return new String[]{};
    }

    //////////////////////////
    // Interface elements to be used by client //
    //////////////////////////

    /**
     * Sets all gui-components visible or hidden.
     * @param visible whether to set these components visible or hidden
     */
    protected final void setGuiComponentsVisibility(final boolean visible) {
        // Only components registered through addGuiComponent are affected.
        for (JComponent jc : guiComponents) {
            jc.setVisible(visible);
        }
    }

    /**
     * Provides an immutable list with all gui-components that were added in the method {@link #initGUI()}.
     * @return an immutable list with all gui-components that were added in the method {@link #initGUI()}
     */
    protected final Collection<JComponent> getGuiComponents() {
        // A read-only view of the live list, so components added later still show up in it.
        return Collections.unmodifiableList(guiComponents);
    }

    /**
     * Adds this gui-component to this configurable section.
     * This method should be called in method {@link #initGUI()}.
     * @param component the gui-component to be added
     */
    protected final void addGuiComponent(final JComponent component) {
        guiComponents.add(component);
    }

    /**
     * Returns whether this aspect has any gui-components.
     * @return whether this aspect has any gui-components
     */
    final boolean hasGuiComponents() {
        // The provider gives an aspect a layout row only when this is true.
        return !guiComponents.isEmpty();
    }

    /**
     * Adds an additional entry to the account editor that belongs to this configurable panel.
     * @param entry an additional entry to the account editor
     */
    protected final void addAccountEditorEntry(final AccountEditorEntry entry) {
        accountEditorEntries.add(entry);
    }

    /**
     * Provides an immutable list with all account editor entries that were added in the method
     * {@link #initDPSection(PanelModel)}.
     * @return immutable list with all account editor entries that were added in the method
     *         {@link #initDPSection(PanelModel)}
     */
    final List<AccountEditorEntry> getAccountEditorEntries() {
        // A read-only view of the live list; the provider reads it right after calling
        // initDPSection on this aspect.
        return Collections.unmodifiableList(accountEditorEntries);
    }

    /**
     * Returns whether this aspect has added any entries to the account editor.
     * @return whether this aspect has added any entries to the account editor
     */
    final boolean hasAccountEditorEntries() {
        return !accountEditorEntries.isEmpty();
    }

}
