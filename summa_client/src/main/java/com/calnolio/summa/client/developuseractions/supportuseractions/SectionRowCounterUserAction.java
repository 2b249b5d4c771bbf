/*
 * Shows how many rows the tree table of the current explorer detail section displays. The action
 * is enabled only if the current section, checked once at construction, is a
 * DefaultExplorerDetailSection, and doExecute relies on that to cast without checking again.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import ln.base_data.text.Text;

public final class SectionRowCounterUserAction extends ClientUserAction {
    
    public SectionRowCounterUserAction(UIContext cause) {
        super(cause, Text.valueOf("Zeilenanzahl anzeigen"));

        boolean isEnabled = false;
        try {
            Object currentSection = getUIContext().getUiContainer().getSectionManager().getCurrentSection();
            isEnabled = (currentSection instanceof DefaultExplorerDetailSection);
        } catch (Exception ex) {
            isEnabled = false;
        }
        setEnabled(isEnabled);
    }

    @Override
    protected void doExecute(ActionEvent e) {
        DefaultExplorerDetailSection currentSection = 
                (DefaultExplorerDetailSection) getUIContext().getUiContainer().getSectionManager().getCurrentSection();
        
        // The count comes from the table's current rows, so it changes as nodes are expanded or
        // collapsed, as the message says.
        int rowCount = currentSection.getExplorer().getTreeTable().getRowCount();
        
        // The default DecimalFormat adds grouping separators, so 12345 shows as "12,345" in an
        // English locale.
        LNOptionPane.showInformationMessage(getOwner(), 
                Text.valueOf("Zeilenanzahl"), 
                Text.valueOf("Im aktuellen Aufklappzustand sind " + new DecimalFormat().format(rowCount) + " Zeilen ersichtlich."));
    }
}
