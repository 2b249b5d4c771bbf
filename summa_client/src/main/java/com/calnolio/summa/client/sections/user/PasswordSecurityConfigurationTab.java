/*
 * Builds a form that edits a password policy held in a PasswordSecurityConfigurationModel, binding
 * each widget to one model key so that edits go straight into the model. The constructor binds the
 * widgets, lays them out, runs updateMinCharRange and updateVisibility once for the initial state,
 * and then registers one listener on five keys. That listener keeps the dependent values
 * consistent, recomputes the minimum-length bound, shows or hides the sub-panels and re-packs the
 * window. The owner reads the result through getPasswordSecurityConfiguration and should call
 * confirmPolicyChange before applying it.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.ShowHelpTopicUserAction;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelNaturalFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.user.shared.datamodel.CharacterCategory;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_util.Util;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Panel for the password security configuration.
 */
public class PasswordSecurityConfigurationTab extends FormPanel {
    private final MultiLineLabel introLabel = new MultiLineLabel(UIText.DE(
        "Sofern die Authentifizierung via Kennwort in der Datenbank erfolgt, "
            + "gelten die folgenden Anforderungen an die Kennwortsicherheit:"));

    /**
     * Shared by every widget binding; the constructor's listener both reads and writes it, so
     * values shown in the form can change without direct user input.
     */
    private final PasswordSecurityConfigurationModel policyModel;

    /**
     * Accepts 3 to 100 characters; updateMinCharRange raises the lower bound to 4 when enough
     * character categories are required.
     */
    private final PanelNaturalFormattedNumberField minCharField = new PanelNaturalFormattedNumberField(
        LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD, 3, 100);
    private final ListEditor characterCategoryEditor;
    private final LNRadioButton useAllCategoriesButton = new LNRadioButton(
        UIText.DE("Alle Zeichenkategorien müssen im Kennwort vertreten sein"));
    private final LNRadioButton minCategoriesButton = new LNRadioButton(
        UIText.DE("Anzahl an Zeichenkategorien, die im Kennwort vertreten sein müssen:"));
    /**
     * The upper bound given here is only the initial one, because updateVisibility narrows it to
     * the size of the category list.
     */
    private final PanelNaturalFormattedNumberField minCategoriesField = new PanelNaturalFormattedNumberField(
        LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD, 1, Integer.MAX_VALUE);
    private final PanelCheckBox namePartsCheckBox = new PanelCheckBox(
        UIText.DE("Vor-, Nach- oder Benutzername dürfen nicht Bestandteil des Kennwortes sein"));
    private final PanelCheckBox periodicChangeCheckBox;
    private final ListSelectionField periodicityField = new ListSelectionField();
    private final PanelNaturalFormattedNumberField changeIntervalField = new PanelNaturalFormattedNumberField(
        LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD, 1, Integer.MAX_VALUE);
    private final PanelCheckBox reuseCheckBox;
    /**
     * Zero is allowed, unlike the other count fields, which start at 1.
     */
    private final PanelNaturalFormattedNumberField oldPasswordCountField = new PanelNaturalFormattedNumberField(
        LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD, 0, Integer.MAX_VALUE);

    /**
     * Bound to the key forgotLoginDataConfirmationCodeValidDuration; the value must be at least 1,
     * and it is the only field here whose maximum is Long.MAX_VALUE.
     */
    private final PanelNaturalFormattedNumberField codeValidityField = new PanelNaturalFormattedNumberField(
            LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD, 1, Long.MAX_VALUE);

    /**
     * The three inner panels are shown or hidden by updateVisibility according to the current
     * model values.
     */
    private final InnerFormPanel categoryPanel;
    private final InnerFormPanel periodicityPanel;
    private final InnerFormPanel reusePanel;

    public PasswordSecurityConfigurationTab(final PasswordSecurityConfigurationModel policyModel, final @NotNull UIContext uiContext) {
        super(UIText.NIL, true);

        categoryPanel = new InnerFormPanel();
        periodicityPanel = new InnerFormPanel();
        reusePanel = new InnerFormPanel();

        periodicChangeCheckBox = new PanelCheckBox(
            UIText.DE("Kennwort muss regelmäßig geändert werden"));
        reuseCheckBox = new PanelCheckBox(
            UIText.DE("Zuletzt verwendete Kennwörter dürfen nicht wiederverwendet werden"));

        introLabel.setFakePreferredSize(true, false);

        this.policyModel = policyModel;

        minCharField.setModelAndKey(this.policyModel, "minChar");

        // Each row of the category list is edited with a tree selection field that offers every
        // CharacterCategory constant, in a popup of 300 by 150.
        LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        SimpleTreeSelectionField field = new CharacterCategoryTreeField(Arrays.asList(CharacterCategory.values()));
        field.setPopupSizeController(new DefaultPopupSizeController(300, 150));
        format.setCellEditor(field);

        characterCategoryEditor = new ListEditor();
        characterCategoryEditor.setModel(new SimplePanelModelListEditorModel(this.policyModel, "characterCategoryList",
            UIText.DE("Zeichenkategorien"), format));
        // After an edit in the list the enclosing window, if there is one, is packed again so the
        // changed number of rows fits.
        characterCategoryEditor.addListViewModelEditorListener(
            () -> Optional.ofNullable(getXWindowOrNull()).ifPresent(XWindow::pack));

        // Both radio models write the same key: this one stores true and the other stores false.
        // Grouping the buttons lets only one of them be selected at a time.
        PanelRadioButtonModel useAllCategoriesButtonModel = new PanelRadioButtonModel(this.policyModel,
            "useAllCategories", true);
        useAllCategoriesButton.setModel(useAllCategoriesButtonModel);

        PanelRadioButtonModel minCategoriesButtonModel = new PanelRadioButtonModel(this.policyModel,
            "useAllCategories", false);
        minCategoriesButton.setModel(minCategoriesButtonModel);

        LNSwingUtilities.groupRadioButtons(useAllCategoriesButton, minCategoriesButton);

        minCategoriesField.setModelAndKey(this.policyModel, "minCategories");

        namePartsCheckBox.setModelAndKey(this.policyModel, "namePartsNotAllowed");
        periodicChangeCheckBox.setModelAndKey(this.policyModel, "changePasswordPeriodically");
        PanelComboBoxModel periodicityModel = new PanelComboBoxModel(this.policyModel, "periodicityBase");
        periodicityModel.setItemList(PeriodicityType.values());
        periodicityField.setModel(periodicityModel);
        periodicityField.activate();
        changeIntervalField.setModelAndKey(this.policyModel, "changeInterval");

        reuseCheckBox.setModelAndKey(this.policyModel, "passwordReuseNotAllowed");
        oldPasswordCountField.setModelAndKey(this.policyModel, "numberOfOldPasswords");

        codeValidityField.setModelAndKey(this.policyModel, "forgotLoginDataConfirmationCodeValidDuration");

        // The layout is built first and the derived state computed afterwards, because the
        // listener registered below only reacts to later changes.
        buildLayout(uiContext);

        updateMinCharRange();
        updateVisibility();

        // Keeps the category settings consistent. With one category or none, useAllCategories is
        // forced to true and minCategories to 1. Otherwise, while a minimum count is in use, that
        // count is clamped to the list size. For example, shrinking the list from 4 to 3 with
        // minCategories 4 sets minCategories to 3.
        PropertyChangeListener listener = event -> {
            if (Util.equals(event.getPropertyName(), "characterCategoryList")) {
                final int count = policyModel.<List<?>>get("characterCategoryList").size();
                if (count <= 1) {
                    policyModel.set("useAllCategories", true);
                    policyModel.set("minCategories", new NaturalFormattedNumber(1L, false));
                } else if (!policyModel.<Boolean>get("useAllCategories")
                    && policyModel.<Number>get("minCategories").intValue() > count) {
                    policyModel.set("minCategories", new NaturalFormattedNumber(count, false));
                }
            }
            // The minimum password length depends only on these three keys, so the range is
            // recomputed only for them.
            if (Util.equals(event.getPropertyName(), "characterCategoryList")
                || Util.equals(event.getPropertyName(), "minCategories")
                || Util.equals(event.getPropertyName(), "useAllCategories")) {
                updateMinCharRange();
            }
            // Visibility and the minCategories maximum are refreshed on every registered key.
            updateVisibility();
            // Only these two keys toggle a whole sub-panel, which changes the preferred size of
            // the window.
            if (Util.equals(event.getPropertyName(), "changePasswordPeriodically")
                || Util.equals(event.getPropertyName(), "passwordReuseNotAllowed")) {
                Optional.ofNullable(getXWindowOrNull()).ifPresent(XWindow::pack);
            }
        };
        // The same listener is registered once per key; it tells the events apart by property
        // name.
        this.policyModel.getPropertyChangeFacade().addPropertyChangeListener("characterCategoryList", listener);
        this.policyModel.getPropertyChangeFacade().addPropertyChangeListener("changePasswordPeriodically", listener);
        this.policyModel.getPropertyChangeFacade().addPropertyChangeListener("passwordReuseNotAllowed", listener);
        this.policyModel.getPropertyChangeFacade().addPropertyChangeListener("useAllCategories", listener);
        this.policyModel.getPropertyChangeFacade().addPropertyChangeListener("minCategories", listener);
    }

    PasswordSecurityConfiguration getPasswordSecurityConfiguration() {
        return policyModel.getPasswordSecurityConfiguration();
    }

    /**
     * Returns true without a dialog when the model reports no password type change. Otherwise it
     * returns the user's yes or no answer to a warning that every user's password will expire.
     */
    boolean confirmPolicyChange() {
        if (policyModel.isPasswordTypeChanged()) {
            return LNOptionPane.showYesNoDialog(this,
                UIText.DE("Kennwortrichtlinien ändern"),
                UITextBlock.DE("Durch die vorgenommenen Änderungen an den Kennwortrichtlinien "
                    + "laufen die Kennwörter aller Benutzer automatisch ab.\n"
                    + "Wollen Sie fortfahren?"));
        } else {
            return true;
        }
    }

    /**
     * Column 0 holds captions, column 1 holds the editors and column 3 holds the help button; row
     * is advanced after each completed row.
     */
    private void buildLayout(final @NotNull UIContext uiContext) {
        int row = 0;
        add(0, row, 2, 1, introLabel, FormAlignment.HORIZONTAL_FILL);
        add(3, row++, new ShowHelpTopicUserAction(uiContext, HelpID.create("PasswordSecurityConfigurationTab"),
            false).createToolbarButton());

        add(0, row, LNLabel.createCaption(UIText.DE("Mindestanzahl Zeichen:")), FormAlignment.LABEL_WEST);
        add(1, row++, minCharField);

        add(0, row, LNLabel.createCaption(UIText.DE("Kennwortkomplexität:")), FormAlignment.LABEL_WEST);
        add(1, row++, characterCategoryEditor);

        // The category panel places the all-categories button across two columns, with the count
        // button and its field on the row below.
        FormLayout panelLayout = FormLayout.createEmbeddedDefault(categoryPanel);
        panelLayout.add(0, 0, 2, 1, useAllCategoriesButton);
        panelLayout.add(0, 1, minCategoriesButton);
        panelLayout.add(1, 1, minCategoriesField);
        panelLayout.setVerticalGapBefore(minCategoriesField, FormGap.MINOR_GAP);
        add(1, row++, categoryPanel);

        add(1, row++, namePartsCheckBox);

        add(0, row, LNLabel.createCaption(UIText.DE("Maximales Kennwortalter:")), FormAlignment.LABEL_WEST);
        add(1, row++, periodicChangeCheckBox);

        int intRow = 0;
        panelLayout = FormLayout.createEmbeddedDefault(periodicityPanel);
        panelLayout.add(0, intRow, new LNLabel(UIText.DE("Basis:")), FormAlignment.LABEL_WEST);
        panelLayout.add(1, intRow++, periodicityField);
        panelLayout.add(0, intRow, new LNLabel(UIText.DE("Intervall:")), FormAlignment.LABEL_WEST);
        panelLayout.add(1, intRow, changeIntervalField);
        add(1, row++, periodicityPanel);

        add(0, row, LNLabel.createCaption(UIText.DE("Kennwortwiederverwendung:")), FormAlignment.LABEL_WEST);
        add(1, row++, reuseCheckBox);
        intRow = 0;
        panelLayout = FormLayout.createEmbeddedDefault(reusePanel);
        panelLayout.add(0, intRow, new LNLabel(UIText.DE("Anzahl Kennwörter:")), FormAlignment.LABEL_WEST);
        panelLayout.add(1, intRow++, oldPasswordCountField);
        add(1, row++, reusePanel);
    }

    /**
     * The category panel is shown only when more than one category is listed, and the
     * minCategories field can never exceed the list size. That field is editable only while the
     * count option, not the all-categories option, is chosen.
     */
    private void updateVisibility() {
        List<?> characterCategoryList = policyModel.get("characterCategoryList");
        categoryPanel.setVisible(characterCategoryList.size() > 1);
        minCategoriesField.setMaxValue(characterCategoryList.size());
        periodicityPanel.setVisible(policyModel.<Boolean>get("changePasswordPeriodically"));
        reusePanel.setVisible(policyModel.<Boolean>get("passwordReuseNotAllowed"));
        minCategoriesField.setUsable(!policyModel.<Boolean>get("useAllCategories"));
    }

    /**
     * Raises the length floor when more than three categories must appear. For example, with
     * useAllCategories true, 5 listed categories and minChar 3, the floor becomes 4 and minChar is
     * set to 5. With three or fewer categories, or when a count of 3 or less is chosen, the floor
     * stays 3 and minChar is left unchanged.
     */
    private void updateMinCharRange() {
        final int numberOfMinCat = policyModel.<List<?>>get("characterCategoryList").size();
        final int minChar = policyModel.<Number>get("minChar").intValue();
        if (policyModel.<Boolean>get("useAllCategories")
            || policyModel.<Number>get("minCategories").intValue() > 3) {
            if (numberOfMinCat > 3) {
                minCharField.setMinValue(4.0);
                if (minChar < numberOfMinCat) {
                    policyModel.set("minChar", new NaturalFormattedNumber(numberOfMinCat, false));
                }
            } else {
                minCharField.setMinValue(3.0);
            }
        } else {
            minCharField.setMinValue(3.0);
        }
    }

    /**
     * A tree selection field with an empty validator and a root labelled "root", filled with the
     * given elements.
     */
    private static final class CharacterCategoryTreeField extends SimpleTreeSelectionField {
        private CharacterCategoryTreeField(List<?> elements) {
            super(new SelectionFieldValidator.EmptyValidator(), "root", false);
            initSelectionField(elements);
        }
    }
}
