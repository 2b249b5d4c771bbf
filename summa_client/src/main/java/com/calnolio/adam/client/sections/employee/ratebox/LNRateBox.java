/*
 * A Swing panel for one rating category on five points, from "--" to "++". Each point has a
 * four-state check box that marks the employee's rating, the supervisor's rating or both, with a
 * small statistics caption under it, plus a read-only explanation, a toggleable statistics panel
 * and one comment editor for each side. An LNRateBoxModel holds the data: every model change runs
 * refresh, which redraws the marks, the texts and the visibility. Clicks go back to the model
 * through onRatingSelected. activate and deactivate must be called in pairs, because they add and
 * remove the listeners on the shared DPSectionModel and on the view config.
 */
package com.calnolio.adam.client.sections.employee.ratebox;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSection;
import com.calnolio.adam.client.sections.employee.EmployeeFormDPSectionModel;
import com.calnolio.adam.shared.employee.CategoryRatingStatistics;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.LNGridBagLayout;
import com.calnolio.lisa.widgets.layout.LayoutUtil;
import com.calnolio.lisa.widgets.util.LNMultiCheckBox;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.ui_scaling.api.UIScaleContextAware;
import com.calnolio.ui_scaling.dto.UIScaleContext;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_data.RoundingMethods;
import ln.ui_data.font.FontSize;

import org.jetbrains.annotations.NotNull;

public class LNRateBox extends InnerFormPanel implements Usable, Usable.Callback, DPSectionModel.CommitAbortListener, UIScaleContextAware {
    private final UIContext uiContext;

    private LNRateBoxModel model;

    /**
     * Fill colour given only to the three middle boxes (indices 1 to 3) in buildLayout.
     */
    private Color backgroundColor = LookAndFeel.COLOR_BACKGROUND_YELLOW;

    public enum CheckValue { NONE, EMPLOYEE, TEAMLEADER, BOTH }

    private EmbeddedHTMLEditor explanationEditor;
    private final ChangeOnlyMediaDocumentSource descriptionSource;
    /**
     * Choices each LNMultiCheckBox cycles through, in the same order as the CheckValue constants;
     * NONE is also its default.
     */
    private final Object[] checkValues = new Object[] {CheckValue.NONE, CheckValue.EMPLOYEE, CheckValue.TEAMLEADER, CheckValue.BOTH};
    private final LNLabel titleLabel;

    private final InnerFormPanel ratingsPanel = new InnerFormPanel();
    /**
     * One box per rating point. The index is the rating value stored in the model, so 0 is "--"
     * and 4 is "++".
     */
    private final LNMultiCheckBox[] checkBoxes = new LNMultiCheckBox[5];
    /**
     * Caption under each box, filled in refresh from CategoryRatingStatistics.getRatingString(i)
     * and hidden when the statistics are empty.
     */
    private final JLabel[] statisticLabels = new JLabel[5];

    private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeLabel;
    private final NameAndSymbolPanelLabel<UserTreeDataNode> supervisorLabel;

    private final EditableHTMLEditor employeeCommentEditor;
    private final EditableHTMLEditor supervisorCommentEditor;

    private InnerFormPanel employeePanel;
    private InnerFormPanel supervisorPanel;

    private EmbeddedHTMLEditor statisticsEditor;
    private final ChangeOnlyMediaDocumentSource statisticsSource;

    private LNMultiCheckBox.SelectionChangedListener selectionListener = this::onRatingSelected;

    private final FormPanel commentsPanel;

    private boolean usable;

    /**
     * Replaced and re-added in setModel, so only the current model triggers refresh.
     */
    private final LNRateBoxModel.RateBoxModelListener modelListener = this::refresh;

    private final PropertyChangeListener explanationsListener;
    /**
     * Lets other roles see the supervisor or employee side; the roles named in
     * isSuperVisorDataVisible and isEmployeeDataVisible see their own side regardless.
     */
    private boolean superVisorDataGeneralVisible = false;
    private boolean employeeDataGeneralVisible = false;

    public LNRateBox(UIContext uiContext, LNGridBagLayout.ColumnWidthController ratingBoxColumnWidthController) {
        // The sources and editors are built before buildLayout, and buildLayout runs before
        // setModel, because the refresh started by setModel writes into the boxes, labels and
        // sources. employeeCommentSource and supervisorCommentSource are field initializers, so
        // they already exist when the editors use them.
        this.descriptionSource = new ChangeOnlyMediaDocumentSource();
        this.descriptionSource.setMediaDocument(MediaDocument.fromString("", false));
        this.statisticsSource = new ChangeOnlyMediaDocumentSource();
        this.commentsPanel = new FormPanel(UIText.DE("Kommentare"), false);
        this.titleLabel = LNLabel.createCaption();
        this.uiContext = uiContext;
        this.explanationEditor = new EmbeddedHTMLEditor(uiContext, descriptionSource, new ReadOnlyHTMLEditorConfig());
        this.statisticsEditor = new EmbeddedHTMLEditor(uiContext, statisticsSource, new ReadOnlyHTMLEditorConfig());
        this.employeeLabel = new NameAndSymbolPanelLabel<UserTreeDataNode>(
                n -> Text.valueOf(n.getLoginName() + ":"), n -> (Data) null, () -> UIText.DE("Mitarbeiter:")
        ).caption();
        this.supervisorLabel = new NameAndSymbolPanelLabel<UserTreeDataNode>(
                n -> Text.valueOf(n.getLoginName() + ":"), n -> (Data) null, () -> UIText.DE("Führungskraft:")
        ).caption();
        this.employeeCommentEditor = EditableHTMLEditor.createNonScrollable(uiContext, employeeCommentSource, new DefaultSarahHTMLEditorConfig());
        this.supervisorCommentEditor = EditableHTMLEditor.createNonScrollable(uiContext, supervisorCommentSource, new DefaultSarahHTMLEditorConfig());

        FormLayout.ColumnWidthController columnWidthController = new FormLayout.ColumnWidthController();
        // Both rows share one column width controller, so the employee and supervisor labels get
        // the same width and their editors line up.
        this.employeePanel = createEditorRow(employeeLabel, employeeCommentEditor, columnWidthController);
        this.supervisorPanel = createEditorRow(supervisorLabel, supervisorCommentEditor, columnWidthController);

        buildLayout(ratingBoxColumnWidthController);

        //Set dummy model
        this.setModel(new LNRateBoxModel());
        // Follows the view-config property named in activate; the new value must be a Boolean, or
        // the cast fails.
        this.explanationsListener = e -> {
            this.explanationEditor.setVisible((Boolean) e.getNewValue());
        };
    }

    @Override
    public void uiScaleContextChanged(UIScaleContext context) {
        super.uiScaleContextChanged(context);
    }

    /**
     * Any edit the user makes flags the section as changed, which other DPSectionModel listeners
     * can see.
     */
    DefaultSarahMediaDocumentSource employeeCommentSource = new DefaultSarahMediaDocumentSource() {
        @Override
        public void changedByEditor(MediaDocumentSource.EditorCallback callback) {
            super.changedByEditor(callback);
            LNRateBox.this.model.getDPSectionModel().propHasChanged().set(true);
        }
    };
    DefaultSarahMediaDocumentSource supervisorCommentSource = new DefaultSarahMediaDocumentSource() {
        @Override
        public void changedByEditor(MediaDocumentSource.EditorCallback callback) {
            super.changedByEditor(callback);
            LNRateBox.this.model.getDPSectionModel().propHasChanged().set(true);
        }
    };

    /**
     * Called as a CommitAbortListener of the section model once activate has run. Event 3 copies
     * the editor texts into the model, and event 1 loads the model's comments back into the
     * editors, dropping unsaved edits; every other event is ignored.
     */
    public void handle(byte event) {
        MediaDocument employeeDoc;
        MediaDocument supervisorDoc;
        switch (event) {
            case 3:
                employeeDoc = employeeCommentSource.getMediaDocument();
                supervisorDoc = supervisorCommentSource.getMediaDocument();

                model.setEmployeeComment(employeeDoc);
                model.setSupervisorComment(supervisorDoc);
                break;
            case 1:
                employeeCommentSource.setMediaDocument(model.getEmployeeComment());
                supervisorCommentSource.setMediaDocument(model.getSupervisorComment());
                break;
            default:
                //nothing to do, ignore all other events
        }
    }

    /**
     * Supervisor text is hidden from any role without read access. SUPERVISOR and
     * FOUR_EYES_SUPERVISOR always see it; other roles depend on the general flag.
     */
    public boolean isSuperVisorDataVisible() {
        if(!model.getRole().hasReadAccess())
            return false;
        if(model.getRole() == EmployeeRole.SUPERVISOR)
            return true;
        if(model.getRole() == EmployeeRole.FOUR_EYES_SUPERVISOR)
            return true;
        return superVisorDataGeneralVisible;
    }

    /**
     * Same rule for the employee side, where only EMPLOYEE sees it regardless of the flag.
     */
    public boolean isEmployeeDataVisible() {
        if(!model.getRole().hasReadAccess())
            return false;
        if(model.getRole() == EmployeeRole.EMPLOYEE)
            return true;
        return employeeDataGeneralVisible;
    }

    /**
     * refresh runs only when the flag really changes, so repeated calls cost nothing.
     */
    public void setSuperVisorDataGeneralVisible(boolean superVisorDataGeneralVisible) {
        if(this.superVisorDataGeneralVisible != superVisorDataGeneralVisible) {
            this.superVisorDataGeneralVisible = superVisorDataGeneralVisible;
            refresh();
        }
    }

    public void setEmployeeDataGeneralVisible(boolean employeeDataGeneralVisible) {
        if(this.employeeDataGeneralVisible != employeeDataGeneralVisible) {
            this.employeeDataGeneralVisible = employeeDataGeneralVisible;
            refresh();
        }
    }

    public boolean isShowPleaseWaitMessage() {
        return false;
    }

    /**
     * Listener registration, mirrored by deactivate. The explanation visibility is read once here,
     * since the listener only reports later changes.
     */
    public void activate() {
        DPSectionModel dpSectionModel = getModel().getDPSectionModel();
        employeeCommentSource.activate(dpSectionModel);
        supervisorCommentSource.activate(dpSectionModel);
        dpSectionModel.addCommitAbortListener(this);

        uiContext.getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener("employeeFormShowExplanations", explanationsListener);
        explanationEditor.setVisible(((ClarkAppFrameViewConfig) uiContext.getAppFrameViewConfig()).isShowEmployeeFormExplanations());
    }

    public void deactivate() {
        DPSectionModel dpSectionModel = getModel().getDPSectionModel();
        dpSectionModel.removeCommitAbortListener(this);
        employeeCommentSource.deactivate(dpSectionModel);
        supervisorCommentSource.deactivate(dpSectionModel);
        // Also detaches the model from its section model, so after deactivate, setModelAndKey is
        // needed to bind it again.
        getModel().deregisterDPSectionModelListener();
        uiContext.getAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener("employeeFormShowExplanations", explanationsListener);
    }

    /**
     * Unbinds only the two name labels; the model and editors keep their content.
     */
    public void clear() {
        employeeLabel.setModelAndKey(null, "employee");
        supervisorLabel.setModelAndKey(null, "teamLeader");
    }

    /**
     * The stored flag is only one input. isUsable can still return false in late phases. Each
     * comment panel is enabled for its owning role or for holders of the HR permission, and the
     * boxes only for roles where isEditor is true.
     */
    @Override
    public void setUsable(boolean usable) {
        this.usable = usable;
        LNSwingUtilities.updateUsability(this, this, isUsable());
        LNSwingUtilities.updateUsability(employeePanel, null,
                        (model.getRole() == EmployeeRole.EMPLOYEE || com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) && isUsable()
        );
        LNSwingUtilities.updateUsability(supervisorPanel, null,
                        (model.getRole() == EmployeeRole.SUPERVISOR || com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) && isUsable()
        );
        for(LNMultiCheckBox checkBox: checkBoxes) {
            checkBox.setUsable(isUsable() && model.getRole().isEditor());
        }
    }

    /**
     * Checked for each child as usability is passed down. A comment editor is enabled for its own
     * role, or in a regular rating when the section model is HR, the phase is between EMPLOYEE and
     * TALK and the phase state is FINISHED. All other children take the requested value unchanged.
     */
    @Override
    public boolean shouldSetUsable(Usable child, boolean usable) {
        boolean isTeamLeaderAndComplete = this.model.isRegularEmployeeRating() &&
                EmployeeFormDPSectionModel.isHR(this.model.getDPSectionModel()) &&
                this.model.getPhase().between(Phase.EMPLOYEE, Phase.TALK) &&
                this.model.getPhaseState() == PhaseState.FINISHED;

        if(child == employeeCommentEditor) {
            return usable && (this.model.getRole() == EmployeeRole.EMPLOYEE || isTeamLeaderAndComplete);
        } else if (child == supervisorCommentEditor) {
            return usable && (this.model.getRole() == EmployeeRole.SUPERVISOR || isTeamLeaderAndComplete);
        }
        return usable;
    }

    /**
     * Regular ratings lock once the phase reaches SIGN, and also when the phase state is FINISHED
     * unless the section model is HR; && binds tighter than ||. Example: phase before SIGN, state
     * FINISHED, not HR gives false; the same case with HR falls through to the stored flag.
     */
    @Override
    public boolean isUsable() {
        if(this.model.isRegularEmployeeRating() &&
                (this.model.getPhase().isEqualOrLater(Phase.SIGN) ||
                this.model.getPhaseState() == PhaseState.FINISHED &&
                !EmployeeFormDPSectionModel.isHR(this.model.getDPSectionModel()))) {
            return false;
        }
        return usable;
    }

    /**
     * The supervisor label is bound only for regular employee ratings; otherwise it keeps whatever
     * binding it had.
     */
    public void setModelAndKey(DPSectionModel model, String key) {
        this.model.bindSectionModel(model, key);
        employeeLabel.setModelAndKey(model, "employee");
        if(this.model.isRegularEmployeeRating()) {
            supervisorLabel.setModelAndKey(model, "teamLeader");
        }
    }

    public LNRateBoxModel getModel() {
        return model;
    }

    /**
     * Removing the listener from the old model first keeps a replaced model from still driving
     * this panel.
     */
    public void setModel(LNRateBoxModel model) {
        if(this.model != null) {
            this.model.removeRateBoxModelListener(modelListener);
        }
        this.model = model;
        this.model.addRateBoxModelListener(modelListener);
        refresh();
    }

    /**
     * Rebuilds the whole view from the model; each step is driven only by model data and the
     * visibility flags.
     */
    private void refresh() {
        titleLabel.setText(UIText.textDE("%1:").param("%1", model.getTitle()).build());
        descriptionSource.setMediaDocument(model.getDescription());

        int employeeRating = model.getEmployeeRating();
        int supervisorRating = model.getSupervisorRating();
        CategoryRatingStatistics statistics = model.getStatistics();

        commentsPanel.setVisible(!statistics.isEmpty());
        statisticsSource.setMediaDocument(statistics.getMediaDocument());

        // Every box is cleared first, so a rating that moved leaves no old mark behind. The false
        // argument is passed to every setSelectedItem call here.
        for(int i=0; i<checkBoxes.length; ++i) {
            checkBoxes[i].setSelectedItem(CheckValue.NONE, false);
            statisticLabels[i].setVisible(!statistics.isEmpty());
            statisticLabels[i].setText(statistics.getRatingString(i));
        }

        // Ratings below zero leave their box empty. Example: employee 2 and supervisor 2 mark box
        // 2 BOTH; employee 1 and supervisor 3 mark box 1 EMPLOYEE and box 3 TEAMLEADER; employee
        // -1 and supervisor 4 mark only box 4.
        if(employeeRating == supervisorRating && employeeRating != -1) {
            checkBoxes[employeeRating].setSelectedItem(CheckValue.BOTH, false);
        } else {
            if(employeeRating >= 0) {
                checkBoxes[employeeRating].setSelectedItem(CheckValue.EMPLOYEE, false);
            }
            if(supervisorRating >= 0) {
                checkBoxes[supervisorRating].setSelectedItem(CheckValue.TEAMLEADER, false);
            }
        }

        employeeCommentSource.setMediaDocument(model.getEmployeeComment());
        supervisorCommentSource.setMediaDocument(model.getSupervisorComment());

        employeePanel.setVisible(isEmployeeDataVisible());
        supervisorPanel.setVisible(isSuperVisorDataVisible());

        // Same enabling rule as setUsable, repeated so a role change from the model takes effect
        // without a new setUsable call.
        LNSwingUtilities.updateUsability(employeePanel, null,
                        (model.getRole() == EmployeeRole.EMPLOYEE || com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) && isUsable()
        );
        LNSwingUtilities.updateUsability(supervisorPanel, null,
                        (model.getRole() == EmployeeRole.SUPERVISOR || com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) && isUsable()
        );
        repaint();
    }

    /**
     * Builds the rating strip first, then places the title, the strip, the explanation and the
     * three panels on this panel, using the column width controller passed in for column 0.
     */
    private void buildLayout(LNGridBagLayout.ColumnWidthController ratingBoxColumnWidthController) {
        LNGridBagLayout layout;
        layout = new LNGridBagLayout(ratingsPanel, new Insets(2,0,0,0), LayoutUtil.INSETS_0_0_0_0, 0, 2);

        //Create checkboxes
        for(int i=0; i<checkBoxes.length; ++i) {
            CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
            checkBoxes[i] = new LNMultiCheckBox(checkValues, CheckValue.NONE, checkBoxRenderer);
            if(i >= 1 && i <= 3) {
                checkBoxRenderer.setBackgroundColor(backgroundColor);
            }
            checkBoxes[i].setSelectionListener(selectionListener);

            // Placeholder captions until the first refresh sets each label's text: even indices
            // start with their own number, odd ones with Text.NIL.
            statisticLabels[i] = createStatisticCaption(i%2 == 0 ? (Data) Int32.valueOf(i) : (Data) Text.NIL);
        }

        // The three rating groups share this controller, so their symbol, box and statistic rows
        // have the same heights and line up across groups.
        LNGridBagLayout.RowHeightController rowHeightController = new LNGridBagLayout.RowHeightController();

        // Three groups: box 0 alone, boxes 1 to 3 together, box 4 alone.
        layout.add(0, 1, createRatingRow(0, rowHeightController), (byte) 3);
        layout.add(1, 1, createRatingRow(1, rowHeightController), (byte) 3);
        layout.add(4, 1, createRatingRow(4, rowHeightController), (byte) 3);

        // Outer gaps are scaled through uiScaleContext, so they grow with the UI scale.
        layout = new LNGridBagLayout(this, uiScaleContext.scaleValue(50), uiScaleContext.scaleValue(5));
        layout.setColumnWidthController(0, ratingBoxColumnWidthController);

        layout.add(0, 0, titleLabel, (byte) 4);
        layout.add(1, 0, ratingsPanel, (byte) 3, new Insets(0,0,5,0));
        layout.add(2, 0, explanationEditor, (byte) 9);

        commentsPanel.enableToggling("rated_comments");
        commentsPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
        commentsPanel.add(0, 0, statisticsEditor, FormAlignment.BOTH_FILL);
        commentsPanel.addColToFillIfSpaceAvailable(0);

        layout.add(1, 1, 3, 1, commentsPanel, (byte) 9);
        layout.add(1, 2, 2, 1, employeePanel, (byte) 9);
        layout.add(1, 3, 2, 1, supervisorPanel, (byte) 9);
        // Spare height goes to the comments and editor rows, and spare width to column 2.
        layout.addRowToFillIfSpaceAvailable(commentsPanel);
        layout.addRowToFillIfSpaceAvailable(employeePanel);
        layout.addRowToFillIfSpaceAvailable(supervisorPanel);
        layout.addColumnToFillIfSpaceAvailable(2);
    }

    /**
     * Each group is a grid: symbols in row 0, boxes in row 1, statistic labels in row 2. Index 1
     * is the only value that builds a three-column group, covering boxes 1, 2 and 3; any other
     * index makes a single column for that box.
     */
    private JComponent createRatingRow(int minusValueIndex, LNGridBagLayout.RowHeightController rowHeightController) {
        InnerFormPanel formPanel = new InnerFormPanel();
        LNGridBagLayout layout = new LNGridBagLayout(formPanel, 0, 0);
        layout.setRowHeightController(0, rowHeightController);
        layout.setRowHeightController(1, rowHeightController);
        if(minusValueIndex == 1) {
            Insets statsInsets = new Insets(0,0,0,0);
            layout.add(0, 0, createStatisticCaption(ratingSymbol(minusValueIndex)), (byte) 6, statsInsets);
            layout.add(1, 0, createStatisticCaption(ratingSymbol(minusValueIndex+1)), (byte) 6, statsInsets);
            layout.add(2, 0, createStatisticCaption(ratingSymbol(minusValueIndex+2)), (byte) 6, statsInsets);

            layout.add(0, 1, checkBoxes[minusValueIndex], (byte) 6, statsInsets);
            layout.add(1, 1, checkBoxes[minusValueIndex+1], (byte) 6, statsInsets);
            layout.add(2, 1, checkBoxes[minusValueIndex+2], (byte) 6, statsInsets);

            layout.add(0, 2, statisticLabels[minusValueIndex], (byte) 6, statsInsets);
            layout.add(1, 2, statisticLabels[minusValueIndex+1], (byte) 6, statsInsets);
            layout.add(2, 2, statisticLabels[minusValueIndex+2], (byte) 6, statsInsets);
        } else {
            layout.add(0, 0, createStatisticCaption(ratingSymbol(minusValueIndex)), (byte) 6);
            layout.add(0, 1, checkBoxes[minusValueIndex], (byte) 6);
            layout.add(0, 2, statisticLabels[minusValueIndex], (byte) 6);
        }
        return formPanel;
    }

    @NotNull
    private LNLabel createStatisticCaption(@NotNull Data text) {
        LNLabel label = LNLabel.createCaption(text);
        Font font = label.getFont();
        double scale = 0.6;
        FontSize newSize = FontSize.valueOf(RoundingMethods.roundUp(font.getSize() * scale));
        label.setFont(label.getLNFont().deriveFont(newSize));

        return label;
    }

    private InnerFormPanel createEditorRow(JComponent label, JComponent editor, FormLayout.ColumnWidthController columnWidthController) {
        InnerFormPanel supportPanel = new InnerFormPanel();
        FormLayout supportLayout = FormLayout.createEmbeddedDefault(supportPanel);
        supportLayout.setColumnWidthController(0, columnWidthController);
        supportLayout.add(0, 0, label, FormAlignment.LABEL_WEST);
        // The minimum size keeps the editor from collapsing. Extra row and column space goes to
        // it, not to the label.
        editor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        supportLayout.add(1, 0, editor, FormAlignment.BOTH_FILL);
        supportLayout.addColumnToFillIfSpaceAvailable(editor);
        supportLayout.addRowToFillIfSpaceAvailable(editor);

        return supportPanel;
    }

    /**
     * The clicked box is found by identity. Its index becomes the employee rating for EMPLOYEE or
     * the supervisor rating for SUPERVISOR, and other roles change nothing. Both comment documents
     * are saved first and put back afterwards. If a rating change starts refresh, which reloads
     * the sources from the model, unsaved editor text is then restored.
     */
    private void onRatingSelected(LNMultiCheckBox checkBox) {
        MediaDocument comment1 = employeeCommentSource.getMediaDocument();
        MediaDocument comment2 = supervisorCommentSource.getMediaDocument();
        int i=0;
        for(LNMultiCheckBox checkBox0: checkBoxes) {
            if(checkBox0 == checkBox) {
                if(model.getRole() == EmployeeRole.EMPLOYEE) {
                    model.setEmployeeRating(i);
                    checkBox.setSelectedItem(CheckValue.EMPLOYEE, false);
                } else if(model.getRole() == EmployeeRole.SUPERVISOR) {
                    model.setSupervisorRating(i);
                    // A supervisor choosing the employee's value shows BOTH, but only if employee
                    // data is visible. Example: employee rating 3, supervisor clicks box 3 gives
                    // BOTH; click box 2 instead and it shows TEAMLEADER.
                    if(model.getEmployeeRating() == i && isEmployeeDataVisible()) {
                        checkBox.setSelectedItem(CheckValue.BOTH, false);
                    } else {
                        checkBox.setSelectedItem(CheckValue.TEAMLEADER, false);
                    }
                }
            }
            ++i;
        }
        employeeCommentSource.setMediaDocument(comment1);
        supervisorCommentSource.setMediaDocument(comment2);
    }

    @NotNull
    private static Data ratingSymbol(int i) {
        switch (i) {
            case 0:
                return Text.valueOf("-- ");
            case 1:
                return Text.valueOf("- ");
            case 2:
                return UIText.DE("EW");
            case 3:
                return Text.valueOf("+");
            case 4:
                return Text.valueOf("++");
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Skips the update when the new document equals the current one (Util.equals), so refresh does
     * not push an unchanged document to its editor again.
     */
    private static class ChangeOnlyMediaDocumentSource extends SimpleMediaDocumentSource {
        @Override
        public void setMediaDocument(MediaDocument mediaDocument) {
            if(!Util.equals(getMediaDocument(), mediaDocument)) {
                super.setMediaDocument(mediaDocument);
            }
        }
    }

    /**
     * Paints one box: a filled square of scaled size 11, a light gray border, and then a cross
     * when a colour is chosen. A mark only gets a colour when the viewer may see its side.
     */
    private class CheckBoxRenderer implements LNMultiCheckBox.ContentRenderer {
        private Color backgroundColor = null;
        private int size = 11;

        public void paintContent(Graphics g, Object value, boolean isUsable, UIScaleContext context) {
            Graphics2D g2 = (Graphics2D) g;
            Color symbolColor = null;
            if(backgroundColor != null) {
                g2.setColor(backgroundColor);
                g2.fillRect(1, 1, context.scaleValue(size)-1, context.scaleValue(size)-1);
            } else {
                g2.setColor(Color.white);
                g2.fillRect(1, 1, context.scaleValue(size)-1, context.scaleValue(size)-1);
            }
            g2.setColor(Color.lightGray);
            g2.drawRect(0, 0, context.scaleValue(size), context.scaleValue(size));
            // EMPLOYEE draws blue and TEAMLEADER red, each only when its side is visible. BOTH
            // draws blue if employee data is visible, else red if supervisor data is visible, else
            // nothing. NONE never gets a colour.
            if(Util.equals(value, CheckValue.EMPLOYEE) && isEmployeeDataVisible()) {
                symbolColor = LookAndFeel.COLOR_FOREGROUND_BLUE;
            } else if(Util.equals(value, CheckValue.TEAMLEADER) && isSuperVisorDataVisible()) {
                symbolColor = LookAndFeel.COLOR_FOREGROUND_RED;
            } else if(Util.equals(value, CheckValue.BOTH)) {
                if(!isEmployeeDataVisible()) {
                    symbolColor = isSuperVisorDataVisible() ? LookAndFeel.COLOR_FOREGROUND_RED : null;
                } else {
                    symbolColor = LookAndFeel.COLOR_FOREGROUND_BLUE;
                }
            }

            if(symbolColor == null) {
                return;
            }

            // Disabled boxes keep their mark, lightened twice so it looks faded.
            if(!isUsable) {
                symbolColor = symbolColor.brighter().brighter();
            }
            if(!Util.equals(value, CheckValue.NONE)) {
                drawSymbol(g2, symbolColor);
            }
        }

        void setBackgroundColor(Color color) {
            this.backgroundColor = color;
        }

        /**
         * Two pairs of lines, each pair offset by one pixel, draw a thicker cross. Positions are
         * scaled through the panel's uiScaleContext, not the context passed to paintContent.
         */
        void drawSymbol(Graphics2D g2, Color color) {
            g2.setColor(color);
            g2.drawLine(uiScaleContext.scaleValue(3)-1, uiScaleContext.scaleValue(3), uiScaleContext.scaleValue(9)+1, uiScaleContext.scaleValue(9));
            g2.drawLine(uiScaleContext.scaleValue(3), uiScaleContext.scaleValue(3), uiScaleContext.scaleValue(9), uiScaleContext.scaleValue(9));
            g2.drawLine(uiScaleContext.scaleValue(9), uiScaleContext.scaleValue(3), uiScaleContext.scaleValue(3), uiScaleContext.scaleValue(9));
            g2.drawLine(uiScaleContext.scaleValue(9)+1, uiScaleContext.scaleValue(3), uiScaleContext.scaleValue(3)-1, uiScaleContext.scaleValue(9));
        }
    }
}
