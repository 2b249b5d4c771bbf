/*
 * Builds a change-event report panel for choosing workspaces that accepts every delegate class
 * except the default workspace folder. The constructor installs a WorkspaceSelectionField2, which
 * differs from DefaultSelectionField only in its error message.
 */
package com.calnolio.summa.client.sections.report.changeevent;

import com.calnolio.sarah.client.report.AbstractChangeEventDefaultReportPanel;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/** Panel to select a set of workspaces for a report context. */
public final class ChangeEventWorkspacePanel extends AbstractChangeEventDefaultReportPanel {

    /**
     * default constructor
     */
    protected ChangeEventWorkspacePanel() {
        super(UIText.DE("Arbeitsbereiche"), UIText.DE("Alle Arbeitsbereiche"));
        // Installed right after the superclass constructor, replacing the default selection field.
        setDefaultSelectionField(new WorkspaceSelectionField2());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isSupportedDelegateClass(final String delegateClassName) {
        // This is an inverted match: any class name other than the default workspace folder's is
        // supported.
        return !Util.equals("com.calnolio.sarah.database.model.workspace.DefaultWorkspaceFolder", delegateClassName);
    }

    /**
     * Workspace selection field that excludes default workspace folders
     */
    private class WorkspaceSelectionField2 extends DefaultSelectionField {

        /**
         * {@inheritDoc}
         */
        @NotNull
        @Override
        protected UIText getSelectionErrorMessage() {
            return UIText.DE("Bitte wählen Sie einen Arbeitsbereich!");
        }
    }
}
