/*
 * Detail panel tab that appears only when the script's licence keys do not cover the installed
 * licence. On activation it checks the section model's validForLicenseKeys against the current
 * licence. If they do not match, it fills the message label with the script name and the
 * installation's serial ID and brings itself to the front; otherwise it stays hidden, as it also
 * does on every deactivation. initUI must run before activate, because it creates the label that
 * activate writes to.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.NameData;
import ln.base_data.text.TextBlock;

import calnolio.api.dashboard.fidataaccess.ExternalAccessManager;

public class LicensingTab extends DPSectionTab {

    private DPSectionModel sectionModel;
    private MultiLineLabel messageLabel;

    public LicensingTab() {
        super(UIName.DE("Lizenzinformation"));
    }

    @Override
    protected void initDPSection(final DPSection parent) {
        sectionModel = parent.getDPSectionModel();
    }

    @Override
    protected void activate() {
        final Collection validKeys = (Collection) sectionModel.getValue("validForLicenseKeys");
        if (!AbstractDOMRootNode.isLicenseSupported(validKeys, ExternalAccessManager.getInstance().getLicense())) {
            // The message template takes the script name for %1 and the serial ID from the access
            // bridge's licence for %2.
            messageLabel.setText(UITextBlock.textDE(
                    "Das Skript kann nicht ausgef\u00fchrt werden. Die Seriennummern der Datei '%1' stimmen nicht mit der Seriennummer '%2' Ihrer Installation \u00fcberein.")
                    .param("%1", (NameData) sectionModel.get("name"))
                    .param("%2", TextBlock.safeValueOf(getAccessBridge().getLicense().getSerialID())).build());
            setShow(true);
            // Making this tab active puts the licence message in front of the section's other
            // tabs.
            makeActiveTab();
        }
        else {
            setShow(false);
        }
    }

    @Override
    protected void deactivate() {
        setShow(false);
    }

    @Override
    protected void initUI() {
        messageLabel = new MultiLineLabel();
        messageLabel.setFakePreferredSize(true, false);

        getContentPanelLayout().add(0, 0, messageLabel, FormAlignment.HORIZONTAL_FILL);
        getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
    }

    private static SarahAccessBridge getAccessBridge() {
        // Obtains the access bridge singleton inside AccessController.doPrivileged, so the lookup
        // runs with this class's own permissions rather than those of its callers.
        final PrivilegedAction<SarahAccessBridge> action = (PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance;
        return AccessController.doPrivileged(action);
    }
}
