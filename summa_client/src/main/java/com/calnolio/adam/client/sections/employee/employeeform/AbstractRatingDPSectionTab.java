/*
 * Builds a scrolling tab of rating boxes grouped by category, taking the category list and each
 * category's entry IDs from the section model. initDPSection must run first: it stores the model
 * and context and places the scroll pane. Each activate fills the inner panel with the subclass's
 * top rows, a summary label and one collapsible sub-panel per category, then activates every box.
 * deactivate tears all of it down, so the next activate rebuilds from current model data. updateBy
 * shows or hides the employee and supervisor halves of each box by phase, and rewrites the summary
 * to say what is hidden for the current role.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.ratebox.LNRateBox;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.LNGridBagLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ScrollPaneConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

abstract class AbstractRatingDPSectionTab extends AbstractEmployeeFormDPSectionTab {

    /**
     * Filled only by activate and emptied by deactivate; updateBy touches only the boxes present
     * when it runs.
     */
    private Set<LNRateBox> rateBoxes = new HashSet<>();

    /**
     * Created once and re-added on every activate, so the text from the last updateBy carries over
     * between activations.
     */
    private LNLabel summaryLabel = LNLabel.createCaption();
    private LNScrollPane scrollPane;
    private InnerFormPanel innerPanel;
    private UIContext uiContext;
    private final String categoryKey;
    private final String keyPrefix;
    private DPSectionModel sectionModel;

    public AbstractRatingDPSectionTab(@NotNull Data name, String categoryKey, String keyPrefix) {
        super(name);
        this.categoryKey = categoryKey;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public void updateBy(TalkType talkType, EmployeeRole role, Phase phase, PhaseState phaseState, boolean proxyMode) {
        // Since && binds tighter than ||, employee data shows from the TEAM_L phase onward, or in
        // proxy mode once the EMPLOYEE phase is FINISHED. EMPLOYEE/FINISHED without proxy mode
        // stays hidden.
        boolean employeeDataVisible = phase.isEqualOrLater(Phase.TEAM_L) || proxyMode && phase == Phase.EMPLOYEE && phaseState == PhaseState.FINISHED;
        // Supervisor data shows from SIGN onward, during TALK once its state has reached
        // WORK_IN_PROGRESS, or in proxy mode once TEAM_L is FINISHED.
        boolean superVisorDataVisible = phase.isEqualOrLater(Phase.SIGN)
                || phase == Phase.TALK && phaseState.isEqualOrLater(PhaseState.WORK_IN_PROGRESS)
                || proxyMode && phase == Phase.TEAM_L && phaseState == PhaseState.FINISHED;

        for (LNRateBox rateBox : rateBoxes) {
            rateBox.setEmployeeDataGeneralVisible(employeeDataVisible);
            rateBox.setSuperVisorDataGeneralVisible(superVisorDataVisible);
        }

        // The summary starts with the role's description, and one sentence is appended for each
        // data group that is hidden.
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create(role.getDescriptionMessage());

        // No note is added for the role that owns the hidden data: an employee is not told their
        // own data is hidden, and neither kind of supervisor is told this about supervisor data.
        if (!employeeDataVisible && role != EmployeeRole.EMPLOYEE) {
            builder.appendSpace();
            builder.append(DE("Die Mitarbeiterdaten sind für Dich in der aktuellen Phase " +
                                    "ausgeblendet."));
        }
        if (!superVisorDataVisible && role != EmployeeRole.FOUR_EYES_SUPERVISOR && role != EmployeeRole.SUPERVISOR) {
            builder.appendSpace();
            builder.append(DE("Die Führungskraft-Daten sind für Dich in der aktuellen Phase " +
                                    "ausgeblendet."));
        }

        summaryLabel.setText(builder.toUITextBlock());
    }

    @Override
    protected void initUI() {
        // empty
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        // Both values are needed later by activate and addCategoryPanel.
        this.sectionModel = dpSection.getDPSectionModel();
        this.uiContext = dpSection.getDetailPanelContext();
        innerPanel = new InnerFormPanel();
        scrollPane = LNScrollPane.createForInnerFormPanel(innerPanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        getContentPanelLayout().add(0, 0, scrollPane, FormAlignment.BOTH_FILL);
        getContentPanelLayout().addRowToFillIfSpaceAvailable(0);
        getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
    }

    @Override
    protected void activate() {
        // getInnerLayout reads the layout back from innerPanel, so a fresh one is set up here on
        // every activation, before any row is added.
        FormLayout.createEmbeddedDefault(innerPanel);

        // Unchecked cast. A null value under categoryKey would throw at size() below.
        List<TreeDataNode> entryCategories = (List<TreeDataNode>) sectionModel.get(categoryKey);

        if (entryCategories.size() == 0) {
            getInnerLayout().add(0, 0, LNLabel.createMessageLabel(getNoCategoryText()), FormAlignment.BOTH_FILL);
            getInnerLayout().addColumnToFillIfSpaceAvailable(0);
        } else {
            // prepareUI returns the first free row. With the team-leader tab, the info label takes
            // row 0 and prepareUI returns 1, so the summary goes on row 1 and the categories start
            // at row 2.
            int row = prepareUI(getInnerLayout());

            getInnerLayout().add(0, row++, summaryLabel);
            // One controller is passed to every rate box in every category.
            LNGridBagLayout.ColumnWidthController widthController = new LNGridBagLayout.ColumnWidthController();
            for (TreeDataNode entryCategory : entryCategories) {
                addCategoryPanel(entryCategory, row++, widthController);
            }

            getInnerLayout().addColumnToFillIfSpaceAvailable(0);
        }
        // Boxes are activated only after all category panels are laid out.
        for (LNRateBox rateBox : rateBoxes) {
            rateBox.activate();
        }
    }

    /**
     * Message shown in place of the category panels when the model holds an empty category list.
     */
    @NotNull
    protected abstract UIText getNoCategoryText();

    /**
     * Adds subclass rows from row 0 of the given layout and returns the index of the next free
     * row.
     */
    protected abstract int prepareUI(FormLayout layout);

    private FormLayout getInnerLayout() {
        return (FormLayout) innerPanel.getLayout();
    }

    /**
     * Entry IDs are read under keyPrefix + "formEntryClass_" + category ID. For example, prefix
     * "teamLeader_" and category 7 give "teamLeader_formEntryClass_7". Each box is then bound to
     * keyPrefix + entry ID, e.g. "teamLeader_42".
     */
    private void addCategoryPanel(TreeDataNode entryCategory, int row, LNGridBagLayout.ColumnWidthController widthController) {
        final List<Long> entries = (List<Long>) sectionModel.get(keyPrefix + "formEntryClass_" + entryCategory.getObjectID());

        final FormPanel formPanel = new FormPanel(entryCategory.getNameData(), false);
        final FormLayout layout = formPanel.getFormLayout();
        // The category's object ID serves as the toggle key of the collapsible panel.
        formPanel.enableToggling(Long.toString(entryCategory.getObjectID()));
        formPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);

        int categoryRow = 0;

        for (Long entryId : entries) {
            final LNRateBox rateBox = new LNRateBox(uiContext, widthController);
            rateBox.setModelAndKey(sectionModel, keyPrefix + entryId);
            layout.add(0, categoryRow++, rateBox, FormAlignment.BOTH_FILL);
            rateBoxes.add(rateBox);
        }

        // The column fill is set only when the panel has rows; an empty category still gets its
        // panel header.
        if (!entries.isEmpty()) {
            layout.addColumnToFillIfSpaceAvailable(0);
        }
        getInnerLayout().add(0, row, formPanel, FormAlignment.HORIZONTAL_FILL);
    }

    @Override
    protected void deactivate() {
        // Each box is deactivated and cleared before the set is dropped, so none keep working with
        // the model after the tab closes.
        for (LNRateBox rateBox : rateBoxes) {
            rateBox.deactivate();
            rateBox.clear();
        }
        rateBoxes.clear();
        // Both the panel's components and the layout's entries are removed. The next activate then
        // installs a new layout and starts again from row 0.
        innerPanel.removeAll();
        getInnerLayout().removeAllComponents();
    }

}
