package com.calnolio.summa.client.sections.report.changeevent;

import com.calnolio.sarah.client.report.AbstractChangeEventDefaultReportPanel;

import java.util.Arrays;
import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Panel to select a set of workspaces for a report context. Only
 * workspaces that can be used with account delegates can be selected.
 */
public final class ChangeEventAccountWorkspacePanel extends AbstractChangeEventDefaultReportPanel {

    /**
     * Delegate classes are matched by exact, fully qualified name. A subclass or a renamed class
     * of these three is not supported unless it is added here.
     */
    private static final List<String> supportedDelegateClassNames = Arrays.asList("com.calnolio.summa.database.model.statistic.StatisticModel",
                                                                                  "com.calnolio.summa.database.model.financial.ledger.GeneralLedger",
                                                                                  "com.calnolio.summa.database.model.financial.ledger.SubLedger");

    /**
     * default constructor
     */
    protected ChangeEventAccountWorkspacePanel() {
        super(UIText.DE("Arbeitsbereiche"), UIText.DE("Alle Arbeitsbereiche"));
        // Replaces the default selection field so that an invalid choice shows the message about
        // workspaces that support accounts.
        setDefaultSelectionField(new AccountWorkspaceSelectionField());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isSupportedDelegateClass(final String delegateClassName) {
        // Plain string equality against the list. A null name is never supported, because the list
        // holds no null.
        return supportedDelegateClassNames.contains(delegateClassName);
    }

    /**
     * Workspace selection field that allows the selection of accountable Workspaces.
     */
    private class AccountWorkspaceSelectionField extends DefaultSelectionField {
        /**
         * {@inheritDoc}
         */
        @NotNull
        @Override
        protected UIText getSelectionErrorMessage() {
            return UIText.DE("Bitte wählen Sie einen Arbeitsbereich, der Konten unterstützt!");
        }
    }
}
