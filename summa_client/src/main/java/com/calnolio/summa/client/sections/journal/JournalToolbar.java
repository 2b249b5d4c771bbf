/*
 * Adds journal controls to a section toolbar: a synchronisation toggle and a link that opens
 * recalculation actions. Both mirror properties of the shared view config through refreshState and
 * a listener that is registered on activate and removed on deactivate. The search provider builds
 * its key from the journal's current financial area and time level.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.search.SearchProvider;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.summa.client.misc.SummaToolsMenuUserActions;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

public class JournalToolbar extends ExplorerDetailSectionToolBar {

    private final ClarkAppFrameViewConfig viewConfig;
    /**
     * One listener serves both the view config property changes and the toggle and link clicks.
     */
    private final ToolbarListener listener = new ToolbarListener();

    private LNToggleButton syncButton;
    /**
     * Created in the constructor before initComponents, because initComponents calls refreshState,
     * which sets the link's visibility.
     */
    private final LNHyperlink dependentBookingsLink;

    public JournalToolbar(JournalSection journalSection, ClarkAppFrameViewConfig viewConfig) {
        // Static because the provider must exist before super runs, when no instance fields are
        // set yet.
        super(journalSection, createSearchProvider(journalSection, viewConfig));
        this.dependentBookingsLink = new LNHyperlink((Data) UIText.DE("Abhängige Geschäftsvorfälle"));
        this.viewConfig = viewConfig;
        initComponents();
    }

    @Override
    public void activate() {
        super.activate();
        viewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalTimeLevel", listener);
        viewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalSynchronization", listener);
        refreshState();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        viewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalTimeLevel", listener);
        viewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalSynchronization", listener);
    }

    private static SearchProvider createSearchProvider(JournalSection section, final ClarkAppFrameViewConfig viewConfig) {

        return new SectionSearchProvider(section, () -> {
            // Runs on each request, not at construction, so the key always uses the current time
            // level and consolidatable IDs; a null value for either would throw
            // NullPointerException here.
            long timeLevelID = viewConfig.getJournalTimeLevel().getObjectID();
            long financialAreaID = viewConfig.getJournalConsolidatable().getObjectID();
            return new JournalKey(financialAreaID, timeLevelID);
        });
    }

    private void initComponents() {
        ToolBarGroup defaultGroup = newGroup(JournalToolbar.class.getName());

        final Dimension dim = new Dimension(24, 24);
        syncButton = LNToggleButton.createToolbarToggleButton(dim, (Data) Text.NIL, Symbol.SYNCHRONIZE_24,
                (Data) UIText.DE("Synchronisation von Datenebene und Buchungskreis mit Bilanz/GuV"));
        defaultGroup.add(syncButton);
        syncButton.addActionListener(listener);
        dependentBookingsLink.addActionListener(listener);
        // Sets the initial state; activate calls refreshState again to pick up changes made while
        // the toolbar was inactive.
        refreshState();

        // Without the planning license the link is never added, though refreshState still switches
        // its visibility.
        if (getAccessBridge().getLicense().isPlanningTimeLevelsEnabled()) {
            defaultGroup.add(dependentBookingsLink);
        }
    }

    void refreshState() {
        syncButton.setSelected(viewConfig.isJournalPropertiesSynchronized());
        IdentifiableView journalTimeLevel = viewConfig.getJournalTimeLevel();
        // The link shows only for a time level node that is not the actual time level; null or any
        // other IdentifiableView type hides it.
        if (journalTimeLevel instanceof TimeLevelTreeDataNode
                && !((TimeLevelTreeDataNode) journalTimeLevel).isActualTimeLevel()) {
            dependentBookingsLink.setVisible(true);
        } else {
            dependentBookingsLink.setVisible(false);
        }
    }

    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
            public SarahAccessBridge run() {
                return SarahAccessBridge.getInstance();
            }
        });
    }

    private class ToolbarListener implements PropertyChangeListener, ActionListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Synchronization changes re-read the whole state, while time level changes use the
            // event's new value directly.
            if (evt.getPropertyName().equals("journalSynchronization")) {
                refreshState();
            } else if (evt.getPropertyName().equals("journalTimeLevel")) {
                // Null or other types hide the link, as in refreshState.
                Object newValue = evt.getNewValue();
                dependentBookingsLink.setVisible(newValue instanceof TimeLevelTreeDataNode
                        && !((TimeLevelTreeDataNode) newValue).isActualTimeLevel());
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == syncButton) {
                // Deferred through invokeLater, so the toggle's selected state is read when the
                // task runs, not at the moment of the click.
                LNSwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        viewConfig.setJournalPropertiesSynchronized(syncButton.isSelected());
                    }
                });
            } else if (e.getSource() == dependentBookingsLink) {
                UserActionList actions = new UserActionList();
                actions.add(new SummaToolsMenuUserActions.AutomaticListenerRecalculationUserAction(getUiContext()));
                actions.add(new SummaToolsMenuUserActions.ListenerRecalculationUserAction(getUiContext()));
                actions.add(new SummaToolsMenuUserActions.ConfigureRecalculationIterations(getUiContext()));

                // Shows the three recalculation actions in a popup anchored at the link, passing
                // offset 0 and the link's height.
                PopupManager.showPopup(actions, dependentBookingsLink, 0, dependentBookingsLink.getHeight(), false);
            } else {
                // Any other event source reaching this listener is rejected with an exception.
                throw new IllegalArgumentException("snh");
            }
        }
    }
}
