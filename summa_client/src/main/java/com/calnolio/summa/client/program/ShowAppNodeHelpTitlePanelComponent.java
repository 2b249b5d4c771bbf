/*
 * Help button for a detail panel title that opens the help of the program behind the current
 * explorer node. doExecute reads the node's "blueprintView" user object and passes it, with the
 * panel context, to ShowIDEProgramHelpUtil. The lifecycle callbacks do nothing, and visibility is
 * forwarded to the button.
 */
package com.calnolio.summa.client.program;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

public class ShowAppNodeHelpTitlePanelComponent extends ClientUserAction implements DetailPanelTitleComponent {
    private final DetailPanelContext detailPanelContext;
    private AbstractButton helpButton;

    public ShowAppNodeHelpTitlePanelComponent(DetailPanelContext detailPanelContext) {
        super(detailPanelContext, Text.NIL, Symbol.HELP_16);
        this.detailPanelContext = detailPanelContext;
        // Built once here and returned by getJComponent, so setVisible on this button hides the
        // whole component.
        helpButton = createToolbarButton(UIText.DE("Hilfe anzeigen"));
    }

    protected void doExecute(ActionEvent e) {
        final IdentifiableView nodeView = (IdentifiableView) detailPanelContext.getCurrentExplorerNode();
        // Both casts require an IdentifiableView, and a missing "blueprintView" user object is
        // passed on to the help utility as null.
        final IdentifiableView appComponentBlueprintView = (IdentifiableView) nodeView.getUserObject("blueprintView");
        ShowIDEProgramHelpUtil.showHelpForIDEProgram(detailPanelContext, appComponentBlueprintView);
    }


    public String getSortKey() {
        return "AppNodeHelpDetailPanelTitleComponentSortKey";
    }

    @Override
    public JComponent getJComponent() {
        return helpButton;
    }

    public void activate() {
        // no-op
    }

    public void deactivate() {
        // no-op
    }

    public void refresh() {
        // no-op
    }

    public void usabilityChanged(boolean newUsabilityState) {
        // no-op
    }

    @Override
    public void setVisible(boolean visible) {
        helpButton.setVisible(visible);
    }
}
