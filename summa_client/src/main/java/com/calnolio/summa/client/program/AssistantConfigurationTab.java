/*
 * Tab titled for configuration that shows at most one component, replaceable at any time. initUI
 * places a border-layout panel at cell 0,0 and lets it fill both the spare width and height. The
 * lifecycle methods do nothing, since the shown component is supplied from outside through
 * setContent.
 */
package com.calnolio.summa.client.program;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.Nullable;

/**
 * {@link DPSectionTab} implementation to display a configuration component.
 */
public class AssistantConfigurationTab extends DPSectionTab {

    private final InnerFormPanel contentPanel = new InnerFormPanel(new BorderLayout());
    
    public AssistantConfigurationTab() {
        super((Data) UIName.DE("Konfiguration"));
    }
    
    protected void initDPSection(DPSection dpSection) {
        // no content
    }

    protected void activate() {
        // no content
    }

    protected void deactivate() {
        // no content
    }

    protected void initUI() {
        FormLayout layout = getFormLayout();
        layout.add(0, 0, contentPanel, FormAlignment.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);
    }

    /**
     * Removes the old content first, so null simply clears the tab; revalidate is needed so the
     * layout reflects the swapped component.
     */
    void setContent(@Nullable JComponent dp) {
        contentPanel.removeAll();
        if (dp != null) {
            contentPanel.add(dp, BorderLayout.CENTER);
        }
        contentPanel.revalidate();
    }
}
