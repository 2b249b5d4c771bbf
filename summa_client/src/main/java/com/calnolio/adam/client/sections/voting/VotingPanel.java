package com.calnolio.adam.client.sections.voting;

import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;

/**
 * VotingDP panel.
 */
public class VotingPanel extends InnerFormPanel {

    private final PanelStringField votingInitialTextField = new PanelStringField();

    private final ListEditor optionEditor = new ListEditor();
    /** Voting option table's list editor model. */
    private AbstractPanelModelListEditorModel listEditorModel;

    /**
     * CONFIG edits the options and initial text, VOTE adds a voted checkbox, RESULT adds the vote
     * counts.
     */
    public enum VotingState{CONFIG, VOTE, RESULT}
    private final VotingState votingState;

    /**
     * Constructor.
     */
    public VotingPanel(final VotingState votingState) {
        super();
        this.votingState = votingState;
        buildLayout();
    }

    /**
     * Binds the panel to the model, i.e. the panel components are configured according to the model.
     *
     * @param pParentModel the section model
     * @param pContext the UI context
     */
    void bindModel(final VotingDPSectionModel pParentModel, final UIContext pContext) {
        // A new list editor model is built on every bind, with the panel's fixed voting state.
        listEditorModel = new VotingOptionListEditorModel(pParentModel, votingState);
        votingInitialTextField.setModelAndKey(pParentModel, "VotingInitialText");
        optionEditor.setModel(listEditorModel);
        // Rows can be added, removed or moved only while configuring.
        optionEditor.setAddAndRemoveAvailable(votingState == VotingState.CONFIG);
        optionEditor.setMoveAvailable(votingState == VotingState.CONFIG);
    }

    /**
     * Releases the section model, i.e. deregisters the property change listener of the list editor model.
     */
    void releaseModel() {
        // Valid only after bindModel; before that the model field is null.
        listEditorModel.deregisterPropertyChangeListener();
    }

    private void buildLayout() {
        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.create(this, false, false, false, false);
        setLayout(layout);

        layout.addRow(votingInitialTextField);
        layout.addCrunchableAndFillableRow(optionEditor, 50);
        // The initial text can be edited only in CONFIG.
        votingInitialTextField.setUsable(votingState == VotingState.CONFIG);
    }
}
