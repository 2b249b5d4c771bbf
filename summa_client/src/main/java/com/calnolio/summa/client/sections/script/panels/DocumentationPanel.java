package com.calnolio.summa.client.sections.script.panels;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.help.HelpTopic;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Panel showing a help section as documentation
 */
public class DocumentationPanel extends FormPanel {
    private final DefaultExplorerDetailSection helpSection;



    /**
     * Creates a new instance of this panel.
     *
     * @param parentWindow the parent window
     * @param uiContext the ui context
     * @param title the title of this panel.
     * @param helpTopic the help topic for this documentation section
     */
    public DocumentationPanel(XWindow parentWindow, UIContext uiContext, @NotNull Data title, HelpTopic<?> helpTopic) {
        super(title, true);
        HelpManager.getInstance();
        // create and fill description panel
        helpSection = HelpManager.createHelpSection(parentWindow, uiContext, helpTopic);
        buildLayout();
    }

    /**
     * to be called when tab with documentation section is selected
     */
    public void activate() {
        // Forwards tab selection to the help section; each call should be paired with deactivate
        // when the tab is left.
        helpSection.selected();
    }

    /**
     * to be called when another tab is selected
     */
    public void deactivate() {
        helpSection.deselected();
    }

    /**
     * Builds the layout of this panel
     */
    private void buildLayout() {
        FormLayout form = FormLayout.createDefault(this);
        // The help section is the only component and takes all space, since its column and row are
        // the ones that grow.
        form.add(0, 0, helpSection, FormLayout.BOTH_FILL);
        form.addColumnToFillIfSpaceAvailable(0);
        form.addRowToFillIfSpaceAvailable(0);
    }

}
