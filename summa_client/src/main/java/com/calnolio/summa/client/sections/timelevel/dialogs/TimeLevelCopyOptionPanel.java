/*
 * Shows three mutually exclusive radio buttons, each carrying a TimeLevelCopyOption, and keeps the
 * chosen option in selectedOption. buildPanel groups and lays out the buttons, registers a
 * selection listener on each and then selects the first one. getSelectedOption ties the result to
 * visibility: while the panel is hidden it reports NONE, so the owning dialog decides whether
 * copying applies just by showing or hiding the panel.
 */
package com.calnolio.summa.client.sections.timelevel.dialogs;

import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.TimeLevelCopyOption;

import java.beans.PropertyChangeEvent;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Option panel that indicates which elements shall be copied when a new
 * planning time level is initialized
 */
final class TimeLevelCopyOptionPanel extends InnerFormPanel {

    /**
     * Only onSelectionChanged writes this field, so it stays null until that listener has run.
     */
    private TimeLevelCopyOption selectedOption;

    private final LNLabel caption = LNLabel.createCaption(UIText.DE(
            "Welche Bestandteile der Vorlage sollen übernommen werden?"));

    private final CopyOptionRadioButton allOptionButton = new CopyOptionRadioButton(
            UIText.DE("Plan-Daten, Planungsassistenten und Buchungsregeln"), TimeLevelCopyOption.ALL);

    private final CopyOptionRadioButton wizardsAndRulesButton = new CopyOptionRadioButton(
            UIText.DE("Planungsassistenten und Buchungsregeln"),
            TimeLevelCopyOption.PLANNING_WIZARDS_AND_ACCOUNTING_RULES);

    private final CopyOptionRadioButton rulesOnlyButton = new CopyOptionRadioButton(
            UIText.DE("Nur Buchungsregeln"), TimeLevelCopyOption.ONLY_ACCOUNTING_RULES);

    void buildPanel() {
        // The ButtonGroup lets only one of the three buttons be selected at a time.
        ButtonGroup group = new ButtonGroup();

        group.add(allOptionButton);
        group.add(wizardsAndRulesButton);
        group.add(rulesOnlyButton);

        FormLayout layout = FormLayout.createEmbeddedDefault(this);
        layout.add(0, 0, caption, FormAlignment.HORIZONTAL_FILL);
        layout.add(0, 1, allOptionButton, FormAlignment.HORIZONTAL_FILL);
        layout.add(0, 2, wizardsAndRulesButton, FormAlignment.HORIZONTAL_FILL);
        layout.add(0, 3, rulesOnlyButton, FormAlignment.HORIZONTAL_FILL);
        layout.setVerticalGapBefore(wizardsAndRulesButton, FormGap.MINOR_GAP);
        layout.setVerticalGapBefore(rulesOnlyButton, FormGap.MINOR_GAP);

        // The listeners are registered before the initial setSelected, so the selection of the
        // first button can be recorded in selectedOption.
        registerListeners();

        allOptionButton.setSelected(true);
    }

    @NotNull
    TimeLevelCopyOption getSelectedOption() {
        // A hidden panel means no template was chosen in the owning dialog, so NONE is returned
        // whatever the last radio selection was.
        return isVisible() ? selectedOption : TimeLevelCopyOption.NONE;
    }

    private void registerListeners() {
        allOptionButton.getPropertyChangeFacade().addPropertyChangeListener(
                "property/selection", this::onSelectionChanged);
        wizardsAndRulesButton.getPropertyChangeFacade().addPropertyChangeListener(
                "property/selection", this::onSelectionChanged);
        rulesOnlyButton.getPropertyChangeFacade().addPropertyChangeListener(
                "property/selection", this::onSelectionChanged);
    }

    /**
     * All three buttons share this handler and tell it apart through the event source. A selected
     * button stores its own option, and one reported as not selected resets the field to ALL.
     */
    private void onSelectionChanged(PropertyChangeEvent evt) {
        CopyOptionRadioButton button = (CopyOptionRadioButton) evt.getSource();
        selectedOption = button.isSelected() ? button.getCopyOption() : TimeLevelCopyOption.ALL;
    }

    /**
     * The radio button holds the option it stands for, so the shared listener can read that option
     * straight from the event source.
     */
    private static final class CopyOptionRadioButton extends LNRadioButton {
        private final TimeLevelCopyOption copyOption;

        private CopyOptionRadioButton(@NotNull UIText text, @NotNull TimeLevelCopyOption copyOption) {
            super(text);
            this.copyOption = copyOption;
        }

        @NotNull
        private TimeLevelCopyOption getCopyOption() {
            return copyOption;
        }
    }
}
