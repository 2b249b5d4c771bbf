package com.calnolio.summa.client.sections.journal;

import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerHeaderPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels;
import com.calnolio.summa.shared.SummaPermissions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Explorer header panel for the account overview, showing two radio buttons (all accounts, only accounts with
 * postings) and an organisation element selection field.
 */
public class AccountOverviewExplorerDimensionPanel extends AbstractExplorerHeaderPanel {

    /** The current summa view configuration */
    private ClarkAppFrameViewConfig viewConfig;

    /** If the user is allowed to see the "show not booked accounts" preference */
    private boolean notBookedAccountsVisible;

    /** The organisation element selection field */
    private OrganisationElementSelectionField organisationElementField;

    /** Panel containing the radio buttons */
    private InnerFormPanel radioPanel;

    /** Show all accounts */
    private LNRadioButton allAccountsButton;

    /** Show only accounts with postings */
    private LNRadioButton bookedAccountsButton;

    /**
     * Creates a new instance
     * 
     * @param viewConfig view config
     */
    public AccountOverviewExplorerDimensionPanel(ClarkAppFrameViewConfig viewConfig) {

        // The permission is read only once, here. Without it, the radio panel is never laid out
        // and the view config listener is never registered.
        this.notBookedAccountsVisible = com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS);

        this.viewConfig = viewConfig;

        allAccountsButton = new LNRadioButton((Data) UIText.DE("alle Konten"));
        bookedAccountsButton = new LNRadioButton((Data) UIText.DE("nur Konten mit Buchungen"));
        // The group keeps exactly one of the two buttons selected at a time.
        ButtonGroup group = new ButtonGroup();
        group.add(allAccountsButton);
        group.add(bookedAccountsButton);

        // Both buttons share one listener. Field initializers run before this constructor body, so
        // showTypeListener is already set here.
        allAccountsButton.getPropertyChangeFacade()
                .addPropertyChangeListener("property/selection", showTypeListener);
        bookedAccountsButton.getPropertyChangeFacade()
                .addPropertyChangeListener("property/selection", showTypeListener);

        radioPanel = new InnerFormPanel();
        radioPanel.setOpaque(false);
        FormLayout formLayout = FormLayout.createNoGap(radioPanel);
        formLayout.add(0, 0, allAccountsButton);
        formLayout.add(1, 0, bookedAccountsButton);
        formLayout.setHorizontalGapBefore(bookedAccountsButton, FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS);

        ClarkViewConfigurationSelectionModels.ConsolidatableSelectionModel formSelectionModel =
                new ClarkViewConfigurationSelectionModels.ConsolidatableSelectionModel(ClarkViewConfigurationSelectionModels.ConsolidatableSelectionModel.TYPE_ACCOUNTOVERVIEW_CONSOLIDATABLE, viewConfig);

        organisationElementField = new OrganisationElementSelectionField();
        organisationElementField.setToolTipText((Data) UIText.textGlobal("%1 %2")
                .param("%1", (Data) UIText.DE("Organisationselement"))
                .param("%2", LNKeyStroke.FOCUS_CONSOLIDATBLE.getTextInBrackets())
                .build());
        organisationElementField.initSelectionField(OrganisationElementSelectionFieldConfig.ALL_BUT_FOLDER_FILTERED,
                formSelectionModel, false);
        // This is the same keystroke that the tooltip shows in brackets.
        LNKeyStrokeManager.addFocusAccelerator(organisationElementField, LNKeyStroke.FOCUS_CONSOLIDATBLE);

        // The radio buttons are at least as tall as the selection field, so the header row lines
        // up.
        allAccountsButton.setMinimumHeightLike(organisationElementField);
        bookedAccountsButton.setMinimumHeightLike(organisationElementField);

        initUI();
    }

    /** Registers the view config listener and activates the selection field. */
    public void activate() {
        // This pulls the current show type into the buttons on every activation, since changes
        // made while inactive were not heard.
        if (notBookedAccountsVisible) {
            viewConfig.getPropertyChangeFacade()
                    .addPropertyChangeListener("accountOverviewAccountShowType",
                            viewConfigListener);

            updateSelectionState();
        }

        if (organisationElementField != null) {
            organisationElementField.activate();
        }
    }

    /** Removes the view config listener and deactivates the selection field. */
    public void deactivate() {
        // This mirrors activate: the listener is removed only under the same permission it was
        // added with.
        if (notBookedAccountsVisible) {
            viewConfig.getPropertyChangeFacade()
                    .removePropertyChangeListener("accountOverviewAccountShowType",
                            viewConfigListener);
        }

        if (organisationElementField != null) {
            organisationElementField.deactivate();
        }
    }

    /** Adds the radio panel and the selection field to the layout. */
    protected void addComponents(HorizontalFormFlowLayout horizontalFlowLayout) {
        if (notBookedAccountsVisible) {
            horizontalFlowLayout.addColumn(radioPanel, HorizontalFormFlowLayout.HORIZONTAL_FILL);
        }

        if (organisationElementField != null) {
            horizontalFlowLayout.addColumn(organisationElementField, HorizontalFormFlowLayout.HORIZONTAL_FILL);
        }
    }

    /** Updates the selection state */
    private void updateSelectionState() {
        // show type 1: all accounts
        boolean showAllAccounts = viewConfig.getAccountOverviewAccountShowType() == 1;

        // Show type 1 selects all accounts, and any other value, for example 2, selects only
        // booked accounts. This can fire showTypeListener, which writes the matching type back.
        allAccountsButton.setSelected(showAllAccounts);
        bookedAccountsButton.setSelected(!showAllAccounts);

        if (organisationElementField != null) {
            // The organisation element field can only be used when showing booked accounts. With
            // show type 1 it is disabled.
            organisationElementField.setUsable(!showAllAccounts);
        }
    }

    /** property change listener for the account show type radio buttons */
    private PropertyChangeListener showTypeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            // Because of the button group, all accounts not selected means booked accounts are
            // selected. One click can change both buttons, so the same type may be written twice.
            boolean allAccountsSelected = allAccountsButton.isSelected();
            // 1: all accounts, 2: only accounts with postings
            viewConfig.setAccountOverviewAccountShowType(allAccountsSelected ? (byte) 1
                    : (byte) 2);
        }
    };

    /** property change listener for view config changes */
    private PropertyChangeListener viewConfigListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            // Any change to the show type in the view config brings the buttons and the field back
            // in sync.
            updateSelectionState();
        }
    };
}
