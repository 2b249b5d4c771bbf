/*
 * Lets the user edit a filter condition as formula text and derives from it the list of variable
 * delegates, which is shown in a read-only list editor. The text is kept in the section model
 * under "devCondition" and the list under "devVariableDelegatesList". applyCondition is the single
 * path that turns the text into a new list, and it is reached from the apply button, from focus
 * loss and from commitEditing. Changes of the observed property clear delegates that the selected
 * filter type no longer offers and redraw the list. Changes of "devCondition" are copied back into
 * the text area. The fields model and variableEditorModel stay null until initForEditor runs.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.DevVariableDelegate;
import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.formula.cup.FormulaFormatter;
import com.calnolio.lisa.util.formula.cup.FormulaParseException;
import com.calnolio.lisa.util.formula.cup.FormulaParserProxy;
import com.calnolio.lisa.util.formula.cup.nodes.IfFunctionNode;
import com.calnolio.lisa.util.formula.cup.nodes.ParseTreeNode;
import com.calnolio.lisa.util.formula.cup.nodes.VariableNode;
import com.calnolio.lisa.widgets.Commitable;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.base_util.Tree;

/**
 * Panel for editing a back log filter condition together with the variables used in it.
 */
public class DevBackLogFilterPanel extends InnerFormPanel implements Usable {

    /**
     * Implements Commitable so that commitEditing and abortEditing store or restore its text under
     * "devCondition".
     */
    private final ConditionTextArea conditionArea = new ConditionTextArea();
    /**
     * Runs applyCondition when clicked; setUsable hides it instead of disabling it.
     */
    private final LNButton applyButton = LNButton.createToolbarButton(Text.NIL, Symbol.COMMIT_16,
            UIText.DE("Formel \u00fcbernehmen"));
    /**
     * Adding, removing, moving and printing are turned off in initVariableEditor, so its entries
     * come only from applyCondition.
     */
    private final ListEditor variableEditor = new ListEditor();

    private DPSectionModel model;
    private String propertyName;
    private DevVariableDelegateListEditorModel variableEditorModel;

    private boolean usable = true; // initially true: components handle change in setUsable

    /**
     * Runs on every change of the observed property. When a filter type is set, delegates the
     * current filter no longer offers are cleared. The variable list is
     * refreshed in both cases.
     */
    private PropertyChangeListener propertyListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The instanceof test also fails on null, so removeInvalidDelegates, which casts this
            // value to FilterType, runs only when a filter type is set.
            if (model.get("devBackLogFilter") instanceof FilterType) {
                removeInvalidDelegates();}
            // Fired whether or not anything was cleared, so the list redraws after every change of
            // the observed property.
            variableEditorModel.fireModelChanged();
        }
    };

    private class ConditionTextArea extends LNTextArea implements Commitable {

        private static final String CONDITION_KEY = "devCondition";

        private PanelModel panelModel;

        /**
         * Must be called before initEditor, which reads the initial text from this model.
         */
        private void setModel(PanelModel panelModel) {
            this.panelModel = panelModel;
        }

        private void initEditor() {
            setLineWrap(false);
            setFakePreferredSize(false, false);
            setText((String) panelModel.get(CONDITION_KEY));
            // Revalidating on every insert, removal or attribute change lets the enclosing scroll
            // pane pick up the area's new preferred size as the text grows or shrinks.
            getDocument().addDocumentListener(new DocumentListener() { // this is for text area resizing
                @Override
                public void insertUpdate(DocumentEvent e) {
                    LNSwingUtilities.validateAndRepaint(ConditionTextArea.this);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    LNSwingUtilities.validateAndRepaint(ConditionTextArea.this);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    LNSwingUtilities.validateAndRepaint(ConditionTextArea.this);
                }
            });
        }

        @Override
        public void commitEditing() {
            // applyCondition stores the formatted text under this key even when parsing fails;
            // only a parsable condition reaches this set.
            if (applyCondition(panelModel)) {
                panelModel.set(CONDITION_KEY, getText());
            }
        }

        @Override
        public void abortEditing() {
            // Restores the stored condition, which can be an unparsable text, because
            // applyCondition writes "devCondition" before it parses.
            setText((String) panelModel.get(CONDITION_KEY));
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // Reports one pixel less than the preferred width as the viewport size; the height is
            // the preferred height.
            Dimension pss = super.getPreferredSize();
            pss.width--;
            return pss;
        }
    }

    /**
     * Configures the filter panel in the edit mode. The model must
     * provide a property change facade.
     *
     * @param sectionModel  The section model
     * @param propertyName  The property whose changes are observed
     */
    public void initForEditor(DPSectionModel sectionModel, String propertyName){
        // Both listeners below and the editor model depend on this field, so it is assigned first.
        this.model = sectionModel;
        this.propertyName = propertyName;
        // Only changes of propertyName reach propertyListener; the filter type itself is always
        // read from "devBackLogFilter".
        this.model.getPropertyChangeFacade().addPropertyChangeListener(propertyName, propertyListener);

        // condition area
        conditionArea.setModel(sectionModel);
        // Runs after setModel because it reads the initial text from the model.
        conditionArea.initEditor();

        // apply button and condition area
        applyButton.addActionListener(e -> {
            try {
                // On success focus moves to the variable list; on a parse failure nothing is shown
                // here, unlike on focus loss.
                if (applyCondition(sectionModel)) {
                    variableEditor.requestFocus();
                }
            } catch (FormulaParseException fpe) {
                throw wrapParseError(fpe);
            }
        });
        conditionArea.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // Temporary focus losses, such as switching windows, and losses from clearing the
                // global focus owner are skipped, so only a real move to another component applies
                // the condition and may show the error dialog.
                if (!e.isTemporary() && e.getCause() != FocusEvent.Cause.CLEAR_GLOBAL_FOCUS_OWNER) {
                    if (!applyCondition(sectionModel)) {
                        showInvalidConditionError();
                    }
                }
            }
        });

        // formula variable area
        initVariableEditor();

        // layout
        buildLayout();

        // Keeps the text area in step whenever the model reports a change of "devCondition".
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("devCondition",
                evt -> conditionArea.setText((String) sectionModel.get("devCondition")));
    }
    
    @Override
    public void setUsable(boolean usable) {
        // The stored flag backs isUsable, and the apply button is shown only while usable.
        this.usable = usable;
        applyButton.setVisible(usable);
        LNSwingUtilities.updateUsability(this, null, usable);
    }

    @Override
    public boolean isUsable() {
        return usable;
    }

    private void buildLayout() {
        FormPanel conditionPanel = new FormPanel(UIText.DE("Bedingung:"), true);
        conditionPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
        LNScrollPane areaScrollPane = LNScrollPane.create();
        areaScrollPane.setViewportView(conditionArea);
        conditionPanel.add(0, 0, areaScrollPane, FormPanel.BOTH_FILL);
        conditionPanel.add(1, 0, applyButton, FormPanel.NORTH);
        // Column 0 holds the scroll pane, so the condition area takes spare width and may be
        // crunched to 40 when space is short.
        conditionPanel.addColToFillIfSpaceAvailable(0);
        conditionPanel.setColToCrunchIfNecessary(0, 40);
        conditionPanel.getFormLayout().setHideMode(FormLayout.HideMode.REMOVE_NOTHING);

        FormPanel variablePanel = new FormPanel(UIText.DE("Variablen:"), true);
        variablePanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
        variablePanel.add(0, 0, variableEditor);

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        layout.addCrunchableAndFillableRow(conditionPanel, 50);
        layout.addRow(variablePanel);
    }

    private void initVariableEditor() {
        // The editor model is built from the section model, so this must run after model is
        // assigned in initForEditor.
        variableEditorModel = new DevVariableDelegateListEditorModel(model);
        variableEditor.setModel(variableEditorModel);
        variableEditor.setAddAndRemoveAvailable(false);
        variableEditor.setPrintAvailable(false);
        variableEditor.setMoveAvailable(false);
    }

    /**
     * Formats and trims the text, writes it back to the area and to "devCondition", then parses it
     * and rebuilds "devVariableDelegatesList". It returns false only on a parse failure: the
     * condition is then stored, but the old list stays and no change is fired. An empty condition
     * gives an empty list.
     */
    private boolean applyCondition(PanelModel panelModel) {
        String condition = FormulaFormatter.format(conditionArea.getText()).trim();
        conditionArea.setText(condition);
        panelModel.set("devCondition", condition);

        if (!StringUtil.isEmpty(condition)) {
            List<DevVariableDelegate> variableDelegates = new ArrayList<DevVariableDelegate>();
            try {
                final ParseTreeNode parseTreeNode = FormulaParserProxy.parseSelection(condition);
                // Tree view of the parse result: the children of an IF node are its possible
                // variable delegates, and the children of any other node are its non-null left and
                // right operands.
                Tree<ParseTreeNode> tree = new Tree<ParseTreeNode>() {

                    @Override
                    public ParseTreeNode getRoot() {
                        return parseTreeNode;
                    }

                    @Override
                    public Iterator<? extends ParseTreeNode> getChildren(ParseTreeNode pnode) {
                        if (pnode instanceof IfFunctionNode) {
                            return ((IfFunctionNode) pnode).getPossibleVariableDelegates().iterator();
                        }
                        List<ParseTreeNode> children = new ArrayList<ParseTreeNode>();
                        if (pnode.getLeftNode() != null) {
                            children.add(pnode.getLeftNode());
                        }
                        if (pnode.getRightNode() != null) {
                            children.add(pnode.getRightNode());
                        }
                        return children.iterator();
                    }
                };
                // Each VariableNode is matched by name against the list the model holds now, so a
                // variable that stays in the condition keeps its delegate. Example: old list [x→A]
                // and a new condition using x and y give [x→A, y→null]; variables no longer used
                // drop out.
                Iterator<ParseTreeNode> it = IteratorUtil.getTreeIterator(tree);
                while (it.hasNext()) {
                    ParseTreeNode pnode = it.next();
                    if (pnode instanceof VariableNode) {
                        DevVariableDelegate source = findVariableDelegate(((VariableNode) pnode).getVariableName());
                        try {
                            // contains keeps a variable that occurs several times from being added
                            // more than once, as far as DevVariableDelegate equality detects it.
                            if (!variableDelegates.contains(source)) {
                                variableDelegates.add(source);
                            }
                        } catch (FormulaParseException fpe) {
                            throw wrapParseError(fpe);
                        }
                    }
                }
            } catch (FormulaParseException fpe) {
                return false;
            }
            // Set only after the whole tree has been walked, so a parse error anywhere leaves the
            // previous list in the model.
            panelModel.set("devVariableDelegatesList", variableDelegates);
        } else {
            panelModel.set("devVariableDelegatesList",
                    new ArrayList<DevVariableDelegate>());
        }
        // Fired on both the empty and the non-empty path, so listeners of the list always hear of
        // the rebuild.
        panelModel.firePropertyChange("devVariableDelegatesList");
        return true;
    }

    private void showInvalidConditionError() {
        LNOptionPane.showErrorMessage(this, UIName.DE("Fehler"), UIText.textGlobal("%1 %2").param("%1", UIText.DE("Bitte geben Sie eine gültige Bedingung an!")).param("%2", Text.valueOf("(ln:rfc/327)")).build());
    }

    /**
     * Looks up an exact name in the list the model currently holds, which must not be null. With
     * no match, a new delegate with a null target is returned, so a new variable starts
     * unassigned.
     */
    private DevVariableDelegate findVariableDelegate(String variableName) {
        List<DevVariableDelegate> availableDelegates = (List<DevVariableDelegate>) model.get("devVariableDelegatesList");
        for (DevVariableDelegate source : availableDelegates) {
            try {
                if (source.getVariableName().equals(variableName)) {
                    return source;
                }
            } catch (FormulaParseException fpe) {
                throw wrapParseError(fpe);
            }
        }
        return new DevVariableDelegate(variableName, null);
    }

    /**
     * Every entry stays, but an entry whose delegate is no longer among the current filter type's
     * variables gets a null delegate and must be assigned again. Entries change in place; the list
     * is not replaced, and no change is fired here.
     */
    private void removeInvalidDelegates() {
        List<DevVariableDelegate> availableDelegates = (List<DevVariableDelegate>) model.get("devVariableDelegatesList");
        List<?> delegates = FilterVariable.getVariables((FilterType) model.get("devBackLogFilter"));

        for (DevVariableDelegate var : availableDelegates) {
            try {
                if (!delegates.contains(var.getDelegate())) {
                    var.setDelegate(null);
                }
            } catch (FormulaParseException e) {
                throw wrapParseError(e);
            }
        }
    }

    /**
     * Returns the given exception unchanged, and callers throw what it returns.
     */
    private static FormulaParseException wrapParseError(FormulaParseException fpe) {
        return fpe;
    }
}
