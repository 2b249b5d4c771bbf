package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;

import java.util.Collection;

import ln.base_data.Data;

import calnolio.api.dashboard.fidataaccess.ExternalAccessManager;

import org.jetbrains.annotations.NotNull;

/**
 * Script tab that loads the script only when the installation's license matches the
 * validForLicenseKeys of the section model; otherwise the tab stays hidden.
 */
public abstract class AbstractScriptWithLicenseInformationTab extends AbstractScriptTab {

    /**
     * Instantiates a new {@code AbstractScriptWithLicenseInformationTab}.
     *
     * @param title                   Title of tab
     * @param scriptPropertyName      Name of property of section model which identifies the object with which a
     *                                script is associated
     * @param additionalPropertyNames Names of properties of the section model which the section tab should register to
     */
    public AbstractScriptWithLicenseInformationTab(@NotNull final Data title, final String scriptPropertyName,
            final String... additionalPropertyNames) {
        super(title, scriptPropertyName, additionalPropertyNames);
    }

    @Override
    void reload() {
        // The old dashboard is removed even when the license check fails, so no stale script stays
        // on screen.
        removeDashboard();

        // The model value is taken as a raw Collection of license keys.
        if (!AbstractDOMRootNode.isLicenseSupported((Collection) getDPSectionModel().get("validForLicenseKeys"),
                ExternalAccessManager.getInstance().getLicense())) {
           setShow(false);
        }
        else {
            loadScript();
        }
    }
}
