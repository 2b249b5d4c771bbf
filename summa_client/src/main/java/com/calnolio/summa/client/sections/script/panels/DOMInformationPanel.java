package com.calnolio.summa.client.sections.script.panels;

import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.password.PasswordConfiguration;

import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Panel showing general information of DOMs
 */
public class DOMInformationPanel extends FormPanel {

    private PanelModel model;
    private final PanelLabel lastChangedLabel = new PanelLabel();
    private final PanelLabel checksumLabel = new PanelLabel();
    private final LNLabel compatibilityLabel = LNLabel.createEmptyText();
    private final LNLabel passwordLabel = LNLabel.createEmptyText();
    private final String compatibilityKey;
    private final String lastChangedKey;
    private final String checksumKey;
    private final String passwordKey;
    /**
     * A single listener instance is registered for both the compatibility key and the password
     * key.
     */
    private PropertyChangeListener changeListener = e -> update();

    /**
     * Creates a new instance of this panel.
     *
     * @param title the title of this panel.
     * @param compatibilityKey the key in the model holding the script compatibility
     * @param lastChangedKey the key in the model holding the date of last script change
     * @param checksumKey the key in the model holding the script check sum
     * @param passwordKey the key in the model holding the script password configuration
     * @param model the model to show information from, must not be null.
     */
    public DOMInformationPanel(@NotNull Data title, String compatibilityKey, String lastChangedKey, String checksumKey,
            String passwordKey, PanelModel model) {
        super(title, true);
        this.compatibilityKey = compatibilityKey;
        this.lastChangedKey = lastChangedKey;
        this.checksumKey = checksumKey;
        this.passwordKey = passwordKey;
        // This call must come after the key fields are assigned, because binding and the first
        // update read them.
        bindModel(model);
    }

    /**
     * updates password string ("yes" / "no") and compatibility string
     */
    public void update() {
        // "Ja" appears only for DEFINED; null or any other configuration shows "Nein".
        PasswordConfiguration pwdConfig =
            (PasswordConfiguration) this.model.get(passwordKey);
        passwordLabel.setText(
            pwdConfig == PasswordConfiguration.DEFINED ? UIText.DE("Ja") : UIText.DE("Nein"));
        if (compatibilityKey != null) {
            // When a compatibility key is given, the model must hold a non-null value under it,
            // because toString is called on that value.
            compatibilityLabel.setText(Text.safeValueOf(model.get(compatibilityKey).toString()));
        } else {
            compatibilityLabel.setText(Text.safeValueOf("n/a"));
        }
    }

    /**
     * Binds a given model to this information panel.
     *
     * @param model the model to bind to, must not be null
     */
    private void bindModel(PanelModel model) {
        this.model = model;
        lastChangedLabel.setModelAndKey(this.model, this.lastChangedKey);
        checksumLabel.setModelAndKey(this.model, this.checksumKey);
        // Only compatibility and password need listeners. The last-changed and checksum labels are
        // bound to the model directly.
        this.model.getPropertyChangeFacade()
            .addPropertyChangeListener(this.compatibilityKey, changeListener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener(this.passwordKey,
            changeListener);
        // Listeners fire only on later changes, so the labels are filled once here before the
        // layout is built.
        update();
        buildLayout();
    }

    private void buildLayout() {
        // Captions go in column 0 and values in column 1, one row per item.
        FormLayout form = FormLayout.createDefault(this);
        form.add(0, 0, LNLabel.createCaption(UIText.DE("Kompatibilität:")), FormLayout.LABEL_WEST);
        form.add(1, 0, compatibilityLabel);
        form.add(0, 1, LNLabel.createCaption(UIText.DE("Letzte Änderung:")), FormLayout.LABEL_WEST);
        form.add(1, 1, lastChangedLabel);
        form.add(0, 2, LNLabel.createCaption(UIText.DE("Prüfsumme:")), FormLayout.LABEL_WEST);
        form.add(1, 2, checksumLabel);
        form.add(0, 3, LNLabel.createCaption(UIText.DE("Kennwortschutz:")), FormLayout.LABEL_WEST);
        form.add(1, 3, passwordLabel);
    }

}
