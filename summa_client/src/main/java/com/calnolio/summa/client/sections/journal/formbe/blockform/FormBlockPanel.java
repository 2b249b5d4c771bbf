/*
 * Places one block's content into the outer form panel. On the first added component it creates a
 * headline and an inner panel at positions (0, index) and (1, index) of the outer form. It then
 * listens to the block's form, so data changes refresh the headline from the block title, and it
 * stops listening once the form reports a panel change. A block that never adds a component gets
 * no headline, no inner panel and no listener.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.journal.formbe.FormChangeListener;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.gui.FormBEFormPanel;

import java.awt.Component;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class FormBlockPanel {

    private FormBEFormPanel form;
    private FormBlock block;
    private int index;
    private LNLabel headline = LNLabel.createInnerHeadline(Text.NIL);
    private InnerFormPanel innerPanel;
    private FormLayout layout;

    /**
     * It can remove itself inside formPanelChanged because AbstractForm notifies listeners over a
     * copy of its set.
     */
    private FormChangeListener formChangeListener = new FormChangeListener() {

        @Override
        public void formPanelChanged() {
            unregisterListener();
        }

        @Override
        public void formStructureChanged() {
            // nothing to do
        }

        @Override
        public void formDataChanged() {
            updateHeadline();
        }

        @Override
        public void formButtonBarChanged() {
            // nothing to do
        }
    };

    public FormBlockPanel(FormBEFormPanel form, FormBlock block, int index) {
        this.form = form;
        this.block = block;
        this.index = index;
    }

    public void addComponent(int i, int j, Component component, FormAlignment horizontalAlignment) {
        // The first call builds the panel and layout, so every later component goes into the same
        // layout.
        if (innerPanel == null) {
            initPanel();
        }
        layout.add(i, j, component, horizontalAlignment);
    }

    public void addEditor(int i, int j, ValueEditor editor, Editor.Handler editorHandler, FormAlignment horizontalAlignment) {
        // The component comes from the outer form's getOrCreateEditor, called with the editor and
        // its handler.
        addComponent(i, j, form.getOrCreateEditor(editor, editorHandler), horizontalAlignment);
    }

    private void initPanel() {
        innerPanel = new InnerFormPanel();
        layout = FormLayout.createEmbeddedDefault(innerPanel);
        form.addComponent(0, index, headline, FormAlignment.WEST);
        form.addComponent(1, index, innerPanel, FormAlignment.HORIZONTAL_FILL);
        updateHeadline();
        block.getForm().addFormChangeListener(formChangeListener);
    }

    private void updateHeadline() {
        // Renders the block title followed by a colon through the "%1:" template.
        headline.setText(UIText.textGlobal("%1:").param("%1", Text.safeValueOf(block.getTitle())).build());
    }

    private void unregisterListener() {
        block.getForm().removeFormChangeListener(formChangeListener);
    }

}
