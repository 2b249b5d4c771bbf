package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSection;
import com.calnolio.adam.client.sections.employee.PanelModelMediaDocumentSource;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel that shows an explanation, an optional headline and the texts of the employee and the supervisor.<br>
 * <br>
 * The content depends on the role of the current user and the phase and state of the formular. Should that change the
 * panel will perform according adjustments of the content-labels and -editors when the {@link #updateBy} method is called.
 * <br><br>
 * This panel extends upon {@link RoleAwarePanel} that provides the visibility flags to the subclasses.
 */
abstract class EmployeeEvaluationPanel extends RoleAwarePanel {

    /** number of the row where the next component can be inserted. */
    private int nextRow = 0;
    /** optional headline label. */
    @Nullable
    private final LNLabel headlineLabel;

    /**
     * Caption shows the login name followed by a colon, e.g. login "abc" gives "abc:".
     */
    private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeLabel = new NameAndSymbolPanelLabel<UserTreeDataNode>(
            u -> Text.valueOf(u.getLoginName() + ":")
    ).caption();
    private final NameAndSymbolPanelLabel<UserTreeDataNode> teamLeaderLabel = new NameAndSymbolPanelLabel<UserTreeDataNode>(
            u -> Text.valueOf(u.getLoginName() + ":")
    ).caption();
    private EditableHTMLEditor employeeEditor;
    private EditableHTMLEditor teamLeaderEditor;
    private ExplanationsComponent explanations;

    /** Current phase of the formular. */
    protected Phase phase;
    /** State of the current phase. */
    protected PhaseState phaseState;

    /**
     * Default constructor.
     * @param model panel model that groups all text sections and other fields like a date
     * @param headlineKeyText UIText to create a title for this block. If NIL no headline is created
     * @param explanationsKeyText document that is displayed in an explanation panel
     */
    protected EmployeeEvaluationPanel(PanelModel model, DetailPanelContext context,
              @NotNull Data data, String key, @NotNull UIText headlineKeyText, MediaDocument explanationsKeyText) {
        super(data, true, model, context, key);
        this.explanations = new ExplanationsComponent(context, explanationsKeyText);

        // Labels use the unprefixed model keys "employee" and "teamLeader", unlike the editors,
        // which use key-prefixed names.
        this.employeeLabel.setModelAndKey(model, "employee");
        this.teamLeaderLabel.setModelAndKey(model, "teamLeader");

        // A NIL text yields no headline; every later use checks headlineLabel for null.
        this.headlineLabel = headlineKeyText.isNIL() ? null : LNLabel.createInnerHeadline(headlineKeyText);
    }

    @Override
    public void updateBy(EmployeeRole role, Phase phase, PhaseState phaseState, boolean isHR) {
        // Stored before super.updateBy, which may call visibilityChanged, so overriding code
        // called from there and setUsable both see the new phase.
        this.phase = phase;
        this.phaseState = phaseState;

        // Any visibility change touches the editors, so initGUI must have run before the first
        // updateBy.
        super.updateBy(role, phase, phaseState, isHR);

        // Each setter below may call visibilityChanged again, so one updateBy can refresh
        // visibility up to three times.
        if (isHR) {
            // HR sees the employee text outside the phases INIT to EMPLOYEE, and within EMPLOYEE
            // once it is FINISHED; the supervisor text follows the same rule up to TEAM_L.
            setEmployeeDataGeneralVisible(!phase.between(Phase.INIT, Phase.EMPLOYEE) || (phase == Phase.EMPLOYEE && phaseState == PhaseState.FINISHED));
            setSuperVisorDataGeneralVisible(!phase.between(Phase.INIT, Phase.TEAM_L) || (phase == Phase.TEAM_L && phaseState == PhaseState.FINISHED));
        } else {
            // Other users see the employee text from TEAM_L on, and the supervisor text from SIGN
            // on or during TALK once work is in progress.
            setEmployeeDataGeneralVisible(phase.isEqualOrLater(Phase.TEAM_L));
            setSuperVisorDataGeneralVisible(phase.isEqualOrLater(Phase.SIGN) || (phase == Phase.TALK && phaseState.isEqualOrLater(PhaseState.WORK_IN_PROGRESS)));
        }
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);

        // HR may edit either text when the phase state is FINISHED or the phase is TALK.
        boolean hrAccess = isHR && (phaseState == PhaseState.FINISHED || phase == Phase.TALK);

        // The editors exist only after initGUI; role and HR flag come from the last updateBy.
        employeeEditor.setUsable(usable && (role == EmployeeRole.EMPLOYEE || hrAccess));
        teamLeaderEditor.setUsable(usable && (role == EmployeeRole.SUPERVISOR || hrAccess));
    }

    public void activate() {
        explanations.activate();
    }

    public void deactivate() {
        explanations.deactivate();
    }

    /**
     * Subclasses can provide custom components that have to be displayed at he top of the panel.
     * @return the components in the order they should be displayed
     */
    protected List<Component> getTopComponents() {
        return Collections.emptyList();
    }

    /**
     * Initializes the GUI.
     */
    protected void initGUI() {
        // Row order: explanations, top components, optional headline, employee row, supervisor
        // row; addBottomComponent appends further rows after these.
        FormLayout layout = FormLayout.createDefault(this);

        layout.add(0, nextRow++, 2, 1, explanations, HORIZONTAL_FILL);

        for (Component component : getTopComponents()) {
            layout.add(0, nextRow++, 2, 1, component, HORIZONTAL_FILL);
        }

        if (headlineLabel != null) {
            layout.add(0, nextRow++, 2, 1, headlineLabel, HORIZONTAL_FILL);
        }

        employeeEditor = EditableHTMLEditor.createNonScrollable(context, new PanelModelMediaDocumentSource(model, key("employee")), new DefaultSarahHTMLEditorConfig());
        employeeEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        layout.add(0, nextRow, employeeLabel, LABEL_WEST);
        layout.add(1, nextRow, employeeEditor, BOTH_FILL);
        nextRow++;

        // Stored under key("teamL"), while the matching label uses "teamLeader".
        teamLeaderEditor = EditableHTMLEditor.createNonScrollable(context, new PanelModelMediaDocumentSource(model, key("teamL")), new DefaultSarahHTMLEditorConfig());
        teamLeaderEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        layout.add(0, nextRow, teamLeaderLabel, LABEL_WEST);
        layout.add(1, nextRow, teamLeaderEditor, BOTH_FILL);
        nextRow++;

        layout.addColumnToFillIfSpaceAvailable(1);
        layout.setColumnToCrunchIfNecessary(1, 100);
    }

    @Override
    protected void visibilityChanged() {
        employeeLabel.setVisible(isEmployeeDataVisible());
        employeeEditor.setVisible(isEmployeeDataVisible());

        teamLeaderLabel.setVisible(isSuperVisorDataVisible());
        teamLeaderEditor.setVisible(isSuperVisorDataVisible());

        if (headlineLabel != null) {
            // The headline is hidden when neither text is visible, so no empty block remains.
            headlineLabel.setVisible(isEmployeeDataVisible() || isSuperVisorDataVisible());
        }
    }

    /**
     * Add a new LabelComponent pair to the layout of this panel.
     * @param label for the component
     * @param component placed in the second column
     */
    protected void addBottomComponent(LNLabel label, Component component) {
        // Relies on the FormLayout installed by initGUI and on nextRow pointing past its rows;
        // call only after initGUI.
        FormLayout layout = (FormLayout) this.getLayout();
        layout.add(0, nextRow, label, LABEL_WEST);
        layout.add(1, nextRow, component, BOTH_FILL);
        nextRow++;
    }
}
