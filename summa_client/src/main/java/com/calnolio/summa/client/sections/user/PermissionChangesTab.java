/*
 * A detail-panel tab that embeds a PermissionChangesPanel for the node currently selected in the
 * explorer and refreshes it each time the tab becomes active. The node is looked up through a
 * supplier at call time rather than captured once.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.sections.user.permissions.eventsource.PermissionChangesPanel;

import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Tab that displays the permission changes of the current explorer node.
 *
 * @see PermissionChangesPanel
 */
class PermissionChangesTab extends DPSectionTab {

    private PermissionChangesPanel permissionChangesPanel;

    PermissionChangesTab(@NotNull final UIContext context, @NotNull final DPSectionModel model,
            @NotNull final Function<NameData, UIText> messageFactory) {

        super(UIText.DE("Änderungen an Berechtigungen"));

        // The lambda reads the model's current explorer node on every call; a node that is not an
        // IdentifiableView throws ClassCastException only at that point.
        permissionChangesPanel = new PermissionChangesPanel(context, () -> (IdentifiableView)model.getContext().getCurrentExplorerNode(), messageFactory);
    }

    @Override
    protected void initDPSection(final DPSection dpSection) { }

    @Override
    protected void activate() {
        // Refreshes on every activation; deactivate does nothing, so the panel keeps its last data
        // while hidden.
        permissionChangesPanel.refresh();
    }

    @Override
    protected void deactivate() { }

    @Override
    protected void initUI() {
        VerticalFormFlowLayout.createEmbeddedDefault(this)
                .addFillableRow(permissionChangesPanel);
    }

    @Override
    public boolean shouldSetUsable(final Usable usable, final boolean shouldSet) {
        // Identity check: the panel may always change its usable state, whatever the base class
        // would decide.
        if (usable == permissionChangesPanel) {
            return true;
        }

        return super.shouldSetUsable(usable, shouldSet);
    }

}
