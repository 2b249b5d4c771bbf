/*
 * Builds the detail-panel section for a voting. A general form at the top shows the type, the
 * name, the votes allowed per user and the open or closed status with an end link. Below it, a tab
 * manager holds a vote tab, a result tab and a description tab. The constructor lays out the
 * components, initDPSection binds them to the VotingDPSectionModel and registers listeners, and
 * activate and deactivate remember and restore the selected tab. The "VotingState" property
 * decides which of the vote and result tabs is shown and selected. The vote tab opens a dialog in
 * which the user distributes votes, and the result tab shows totals and a graph.
 */
package com.calnolio.adam.client.sections.voting;

import com.calnolio.adam.shared.AdamKeys;
import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNDialogPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.ui_data.ColorStore;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel section showing voting data.
 *
 */
public class VotingDPSection extends NonScrollingDPSection implements Usable.Callback
{

	/*
	 * COMPONENTS
	 */
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    /**
     * Bound to "VotingCount", the number of votes each user may cast; the range passed to the
     * field runs from 1 up to positive infinity.
     */
    private final PanelFormattedNumberField countField = new PanelFormattedNumberField(LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD,
            new FormattedNumber(0L, 0, false), 1.0, Double.POSITIVE_INFINITY);
    private final LNLabel stateLabel = LNLabel.createMessageLabel(UIText.NIL);
    private final LNHyperlink endLink = new LNHyperlink(UIText.DE("beenden"));
    /*
     * Layout components
     */
    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    /**
     * The tabs are field initializers, so they exist before the constructor hands them to
     * createTabManager in this same order.
     */
    private final DPSectionTab voteTab = new VoteTab(UIText.DE("Abstimmung"));
    private final DPSectionTab resultTab = new ResultTab(UIText.DE("Auswertung"));
    private final DPSectionTab descriptionTab = new DescriptionDPSectionTab("description", "name");
    private final DPSectionTabManager tabManager;
    /**
     * Tab selected at the last deactivate; activate only checks whether it is the description tab.
     */
    private DPSectionTab lastSelectedTab;

    public VotingDPSection()
    {
        // The tab manager must exist before buildLayout, which initialises its UI and embeds its
        // component.
        tabManager = createTabManager();
        buildLayout();
    }

    @NotNull
    @Override
    public Data getTitle()
    {
        return AdamKeys.Voting.TITLE;
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents()
    {
        return new DetailPanelTitleComponent[]{
                new TaskableDetailPanelTitleComponent(getDetailPanelContext(), this::getDPSectionModel),
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    public void activate()
    {
        tabManager.activate();
        // A user who left the section while on the description tab gets that tab back; otherwise
        // the tab follows the voting state, with the results shown when the voting is closed and
        // the voting tab when it is open.
        if (lastSelectedTab != null && lastSelectedTab == descriptionTab) {
            tabManager.setSelectedTab(descriptionTab);
        }else if (getDPSectionModel().isVotingClosed())
        {
            tabManager.setSelectedTab(resultTab);
        }
        else
        {
            tabManager.setSelectedTab(voteTab);
        }
    }

    @Override
    public void deactivate()
    {
        // Recorded before the manager is deactivated so that the next activate can restore the
        // description tab.
        lastSelectedTab = tabManager.getSelectedTab();
        tabManager.deactivate();
    }

    @Override
    public Class<VotingDPSectionModel> getDPSectionModelClass()
    {
        return VotingDPSectionModel.class;
    }

    @Override
    public void setUsableComponents(boolean usable)
    {
        super.setUsableComponents(usable);
        formPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean value)
    {
        // The end link receives the opposite of the requested value, while every other component
        // receives it unchanged; a request for true therefore yields false for endLink.
        if (component == endLink)
        {
            return !value;
        }

        return value;
    }

    @Override
    public VotingDPSectionModel getDPSectionModel()
    {
        return (VotingDPSectionModel) super.getDPSectionModel();
    }

    @Override
    public void initDPSection()
    {
        super.initDPSection();
        VotingDPSectionModel sectionModel = getDPSectionModel();
        // The tabs are initialised before the fields are bound, and each tab registers its own
        // listeners on the same section model.
        tabManager.initDPSection(this);
        typeLabel.setModelAndKey(sectionModel, "key_type", "oid");
        nameField.setModelAndKey(sectionModel, "name");
        countField.setModelAndKey(sectionModel, "VotingCount");
        endLink.addActionListener(endListener);
        // This listener receives every property change; stateListener itself filters for
        // "VotingState".
        getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(stateListener);
        // Applies the current state once, because the listener only reacts to later changes.
        updateState();
    }

    private void buildLayout()
    {
        // Prepares the tab manager's UI before its component is added as the fillable last row.
        tabManager.initUI();
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        formPanel.add(1, 0, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 1, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Stimmanzahl pro Benutzer:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 2, 2, 1, countField, FormPanel.WEST);
        formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Status:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 3, stateLabel, FormPanel.WEST);
        // Column 2 holds the end link next to the status label; it is the column that fills spare
        // width and the one allowed to crunch when space runs short.
        formPanel.add(2, 3, endLink, FormPanel.WEST);
        formPanel.setHorizontalGapBefore(endLink, FormGap.GAP_BETWEEN_COLUMNS);
        formPanel.addColToFillIfSpaceAvailable(2);
        formPanel.setColToCrunchIfNecessary(2, 50);
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        // The form panel forms a fixed row on top, and the tab area takes the remaining height.
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        layout.addRow(formPanel);
        layout.addFillableRow(tabManager.getUIComponent());
    }
    private DPSectionTabManager createTabManager()
    {
        return new DPSectionTabManager(voteTab, resultTab, descriptionTab);
    }
    
    private void updateState()
   {
        // True means closed, the same reading isVotingClosed uses; the cast unboxes the stored
        // Boolean.
        boolean state = (boolean)model.get("VotingState");
        stateLabel.setText(state ? UIText.DE("Geschlossen") : UIText.DE("Offen"));
        // Only one of the vote and result tabs is shown at a time, and the shown one is selected.
        // A state change therefore overrides the current tab choice, including the description
        // tab.
        voteTab.setShow(!state);
        resultTab.setShow(state);
        if (state)
        {
            tabManager.setSelectedTab(resultTab);
        }
        else
        {
            tabManager.setSelectedTab(voteTab);
        }
        // Once the voting is closed the end link is hidden, so a voting can only be ended from the
        // open state.
        endLink.setVisible(!state);
    }

    private final ActionListener endListener = event ->
    {
        // Only clicks on endLink are handled; closeVoting asks for confirmation before it contacts
        // the server.
        if (event.getSource() == endLink)
        {
            getDPSectionModel().closeVoting();
        }
    };

    private final PropertyChangeListener stateListener = event ->
    {
        if (event.getPropertyName().equals("VotingState"))
        {
            updateState();
        }
    };

    /**
     * Tab for open votings: it shows the options in CONFIG mode together with either a link that
     * opens the vote dialog or a status text saying the user has already voted.
     */
    private static class VoteTab extends DPSectionTab
    {
        private final VotingPanel votingPanel;
        private final LNHyperlink voteLink = new LNHyperlink(UIText.DE("Abstimmen"));
        private final LNLabel statusLabel = LNLabel.createEmptyText();

        private VotingDPSectionModel model;
        private UIContext context;

        VoteTab(Data title)
        {
            super(title);
            votingPanel = new VotingPanel(VotingPanel.VotingState.CONFIG);
        }

        @Override
        public boolean shouldSetUsable(Usable component, boolean value)
        {
            // Same inversion as in the section: voteLink receives the opposite of the requested
            // value.
            if (component == voteLink)
            {
                return !value;
            }

            return value;
        }

        @Override
        protected void initDPSection(DPSection section)
        {
            // Model and context are stored for updateStatus and for the vote link's action, which
            // reads them when clicked and not when the action is registered.
            model = ((VotingDPSectionModel) section.getDPSectionModel());
            this.context = section.getDetailPanelContext();
            votingPanel.bindModel((VotingDPSectionModel)section.getDPSectionModel(), section.getDetailPanelContext());
            // Re-evaluates the status whenever the set of users who have voted changes.
            section.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(event ->
            {
                if (event.getPropertyName().equals("VotingUsers"))
                {
                    updateStatus();
                }
            });
            updateStatus();
        }

        @Override
        protected void activate()
        {
        }

        @Override
        protected void deactivate()
        {
        }

        @Override
        protected void initUI()
        {
            voteLink.addActionListener(event ->
            {
                VoteDialog.showDialog(context, model);
            });

            FormLayout formLayout = getFormLayout();
            formLayout.add(0, 0, votingPanel, BOTH_FILL);
            // The vote link and the status label share cell (0,1); updateStatus makes only one of
            // them visible, the link before the user votes and the label afterwards.
            formLayout.add(0, 1, voteLink, FormAlignment.NORTHWEST);
            formLayout.add(0, 1, statusLabel, FormAlignment.NORTHWEST);
            formLayout.addColumnToFillIfSpaceAvailable(0);
            formLayout.addRowToFillIfSpaceAvailable(1);
            formLayout.setRowToCrunchIfNecessary(0, 50);
        }

        private void updateStatus()
        {
            // Once the user has voted, "VotingUsers" includes them, so the number of others is its
            // size minus one. With 2 users the text mentions one other person, with 5 users it
            // shows 4 others, and with the user alone the plain sentence is used. When the user
            // has not voted, the last branch still sets a text, but the label is hidden.
            boolean voted = model.hasVoted();
            voteLink.setVisible(!voted);
            if (voted && model.getVotingUsers().size() == 2)
            {
                statusLabel.setText(UIText.DE("Sie und jemand weiteres haben bereits an der Abstimmung teilgenommen."));
            }
            else if (voted && model.getVotingUsers().size() > 2)
            {
                statusLabel.setText(UIText.textDE("Sie und %1 Weitere haben bereits an der Abstimmung teilgenommen.")
                        .param("%1", model.getVotingUsers().size() - 1)
                        .build());
            }
            else
            {
                statusLabel.setText(UIText.DE("Sie haben bereits an der Abstimmung teilgenommen."));
            }
            statusLabel.setVisible(voted);
        }

        /**
         * Dialog content in which the user marks options in VOTE mode. It watches every model
         * property to refresh the remaining-vote text and must detach its listener and panel when
         * it closes; clearVotes does this on a successful commit and on cancel.
         */
        private static class VoteDialog
        {
            private final LNLabel statusLabel = LNLabel.createEmptyText();
            private final VotingPanel votingPanel = new VotingPanel(VotingPanel.VotingState.VOTE);
            private final VotingDPSectionModel model;

            private FormPanel formPanel = new FormPanel(true);
            private final LNPanel dialogPanel = LNDialogPanel.create();
            private final PropertyChangeListener statusListener = event -> updateStatus();

            /**
             * Each call builds a fresh dialog instance, so listeners and panel bindings belong to
             * that one dialog.
             */
            static void showDialog(UIContext context, VotingDPSectionModel model)
            {
                VoteDialog dialog = new VoteDialog(context, model);
                DialogBuilder
                        .forOKCancel(context)
                        .owner(context)
                        .title(UIText.DE("Abstimmen"))
                        .content(dialog.dialogPanel)
                        .okayButtonText(UIText.DE("Abstimmen"))
                        .onCommit(dialog::onCommit)
                        .onCancel(dialog::onCancel)
                        .create()
                        .show();
            }

            VoteDialog(UIContext context, VotingDPSectionModel model)
            {
                dialogPanel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));
                FormLayout layout = FormLayout.createEmbeddedDefault(dialogPanel);
                layout.add(0, 0, formPanel, FormLayout.BOTH_FILL);
                layout.addColumnToFillIfSpaceAvailable(0);
                layout.addRowToFillIfSpaceAvailable(0);
                this.model = model;
                // Registered here and removed in clearVotes; without the removal, each dialog that
                // had been opened would keep updating a discarded label.
                this.model.getPropertyChangeFacade().addPropertyChangeListener(statusListener);
                this.votingPanel.bindModel(model, context);
                getFormPanel().add(0, 0, votingPanel, FormAlignment.BOTH_FILL);
                getFormPanel().add(0, 1, statusLabel, FormAlignment.NORTHWEST);
                getFormPanel().addRowToFillIfSpaceAvailable(1);
                getFormPanel().addColToFillIfSpaceAvailable(0);
                getFormPanel().setRowToCrunchIfNecessary(0, 50);
                updateStatus();
            }

            private FormPanel getFormPanel()
            {
                return formPanel;
            }

            private void updateStatus()
            {
                // The wording follows the count: 0 gives the sentence with no votes left, 1 the
                // singular, and anything else, such as 3, the plural with the number inserted.
                int remaining = model.getRemainingVotes();
                final UIText statusText;
                if (remaining == 0)
                {
                    statusText = UIText.DE("Sie haben keine Stimme mehr übrig.");
                }
                else if (remaining == 1)
                {
                    statusText = UIText.DE("Sie haben noch eine Stimme übrig.");
                }
                else
                {
                    statusText = UIText.textDE("Sie haben noch %1 Stimmen übrig.")
                            .param("%1", remaining)
                            .build();
                }

                statusLabel.setText(statusText);
            }

            private void onCommit(Runnable callback)
            {
                // When sendVotes returns false because the user declined the warning, the dialog
                // stays open and keeps the current marks; otherwise the marks are cleared and the
                // commit callback runs.
                if (model.sendVotes())
                {
                    clearVotes();
                    callback.run();
                }
            }

            /**
             * Resets every option's voted flag so that marks do not carry over into
             * getRemainingVotes or the next dialog, then unbinds the panel and removes the
             * listener.
             */
            private void clearVotes()
            {
                for (VotingOptionContainer container : model.getVotingOptions())
                {
                    container.setVoted(false);
                }
                votingPanel.releaseModel();
                model.getPropertyChangeFacade().removePropertyChangeListener(statusListener);
            }

            private void onCancel(Runnable callback)
            {
                // Cancelling discards the marks the same way a commit does, but sends nothing.
                clearVotes();
                callback.run();
            }
        }

    }

    /**
     * Tab for closed votings: it shows the options in RESULT mode, a sentence with the total vote
     * count and a graph bound to the same model.
     */
    private static class ResultTab extends DPSectionTab
    {
        private final VotingPanel votingPanel;
        private final VotingResultGraphPanel resultGraph = new VotingResultGraphPanel();
        private final LNLabel summaryLabel = LNLabel.createEmptyText();

        private VotingDPSectionModel model;

        ResultTab(Data title)
        {
            super(title);
            votingPanel = new VotingPanel(VotingPanel.VotingState.RESULT);
        }

        @Override
        protected void initDPSection(DPSection section)
        {
            model = ((VotingDPSectionModel) section.getDPSectionModel());
            votingPanel.bindModel(model, section.getDetailPanelContext());
            resultGraph.bindModel(model);
            // Only "VotingOption" changes can alter the total, so the summary listens to that
            // property alone.
            model.getPropertyChangeFacade().addPropertyChangeListener("VotingOption", event -> updateSummary());
            updateSummary();
        }

        private void updateSummary()
        {
            // The total is the sum of every option's count, so counts of 2, 0 and 3 give 5 and the
            // plural sentence; totals of 0 and 1 have their own wording.
            int totalVoteCount = model.getTotalVoteCount();
            final UIText result;
            if (totalVoteCount == 0)
            {
                result = UIText.DE("Es wurde noch keine Stimme abgegeben.");
            }
            else if (totalVoteCount == 1)
            {
                result = UIText.DE("Insgesamt wurde eine Stimme abgegeben.");
            }
            else {
                result = UIText.textDE("Insgesamt wurden %1 Stimmen abgegeben.")
                        .param("%1", totalVoteCount)
                        .build();
            }

            summaryLabel.setText(result);
        }

        @Override
        protected void activate()
        {
        }

        @Override
        protected void deactivate()
        {
        }

        @Override
        protected void initUI()
        {
            FormLayout formLayout = getFormLayout();
            formLayout.add(0, 0, votingPanel, FormAlignment.BOTH_FILL);
            formLayout.add(0, 1, summaryLabel, FormAlignment.WEST);
            formLayout.add(0, 2, resultGraph, FormAlignment.BOTH_FILL);
            formLayout.addColumnToFillIfSpaceAvailable(0);
            // Row 2, the graph, takes the spare height and is the row allowed to crunch.
            formLayout.addRowToFillIfSpaceAvailable(2);
            formLayout.setRowToCrunchIfNecessary(2, 50);
        }

    }
}
