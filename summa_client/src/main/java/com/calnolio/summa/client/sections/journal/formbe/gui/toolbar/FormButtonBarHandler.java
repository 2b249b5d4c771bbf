/*
 * Keeps the set of toolbar groups for the current form and shows or hides them according to edit
 * and design mode. The form fills the set by calling back into getOrCreateToolBarGroup from
 * updateFormButtonBarHandler, which runs on every rebuild. The root group is always re-registered
 * first. Whenever the toolbar is active, rebuilds and visibility changes take the groups off the
 * toolbar and put them back in registration order. The last modes passed to checkButtons are
 * remembered, so a rebuild caused by the form can re-apply them.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.toolbar;

import com.calnolio.lisa.applicationframe.toolbar.ToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.FormChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inserts and removes toolbar groups with buttons from a {@link ToolBar} and shows or hides them
 * depending on the edit/design mode.
 */
public class FormButtonBarHandler
{

    private ToolBarGroup rootGroup;

    private Form form;

    private ToolBar toolBar;

    /**
     * Keeps registration order, which is the order in which groups are added to the toolbar.
     */
    private List<ToolBarGroup> groups = new ArrayList<ToolBarGroup>();

    /**
     * Keyed by group key; it guards against registering a second group under a key that is already
     * present.
     */
    private Map<Object, ToolBarGroup> groupsByKey = new HashMap<Object, ToolBarGroup>();

    /**
     * A key that is in neither mode set, such as the root unless the form registers it with flags,
     * is never touched by checkButtons and keeps whatever visibility it already has.
     */
    private Set<Object> editModeKeys = new HashSet<Object>();

    private Set<Object> designModeKeys = new HashSet<Object>();

    private boolean active = false;

    private boolean designMode = false;

    private boolean editMode = false;

    /**
     * Only a button bar change matters: groups are rebuilt from the form, then the remembered
     * modes are applied again, since new groups start without the mode visibility.
     */
    private FormChangeListener formChangeListener = new FormChangeListener() {

        @Override
        public void formButtonBarChanged()
        {
            rebuildGroups();
            checkButtons(editMode, designMode);
        }

        @Override
        public void formStructureChanged()
        {
            // do nothing
        }

        @Override
        public void formDataChanged()
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void formPanelChanged()
        {

        }
    };

    /**
     * @param toolBar
     *            the toolbar to modify
     * @param root
     *            the root toolbar group that is always registered
     */
    public FormButtonBarHandler(ToolBar toolBar, ToolBarGroup root)
    {
        this.toolBar = toolBar;
        this.rootGroup = root;
        registerGroup(root);
    }

    /**
     * Looks up if a group with that key already exists. If not, one is created.
     */
    public ToolBarGroup getOrCreateToolBarGroup(Object key, boolean availableInDesignMode,
                                                boolean availableInEditMode)
    {
        // The mode flags are added even when the group already exists, and they only accumulate
        // until the next rebuild, so a later call with false never removes an earlier true.
        ToolBarGroup result = groupsByKey.get(key);
        if (availableInDesignMode) {
            designModeKeys.add(key);
        }
        if (availableInEditMode) {
            editModeKeys.add(key);
        }
        if (result == null) {
            result = new ToolBarGroup(key);
            registerGroup(result);
        }

        return result;
    }

    /**
     * Moves the change listener from the old form to the new one; null detaches it. Visibility is
     * not re-applied here, so callers still need checkButtons.
     */
    public void setForm(Form form)
    {
        if (this.form != null) {
            this.form.removeFormChangeListener(formChangeListener);
        }
        this.form = form;
        if (this.form != null) {
            this.form.addFormChangeListener(formChangeListener);
        }
        rebuildGroups();
    }

    /**
     * Adds all groups to the {@link ToolBar}
     */
    public void activate()
    {
        for (ToolBarGroup group : groups) {
            this.toolBar.addGroup(group);
        }
        active = true;
    }

    public void deactivate()
    {
        for (ToolBarGroup group : groups) {
            this.toolBar.removeToolBarGroup(group);
        }
        active = false;
    }

    /**
     * makes buttons visible or invisible based on design and edit mode.
     */
    public void checkButtons(boolean editMode, boolean designMode)
    {
        // Groups come off the toolbar while visibility changes and go back afterwards, and only if
        // they were shown before.
        boolean wasActive = active;
        if (wasActive) {
            deactivate();
        }
        this.editMode = editMode;
        this.designMode = designMode;
        for (ToolBarGroup group : groupsByKey.values()) {
            Object key = group.getKey();
            // A key in both sets needs both modes: with editMode true and designMode false such a
            // group is hidden, while an edit-only group is shown.
            if (designModeKeys.contains(key) && editModeKeys.contains(key)) {
                group.setVisible(designMode && editMode);
            } else if (designModeKeys.contains(key)) {
                group.setVisible(designMode);
            } else if (editModeKeys.contains(key)) {
                group.setVisible(editMode);
            }
        }
        if (wasActive) {
            activate();
        }
    }

    private void registerGroup(ToolBarGroup group)
    {
        // The first group registered under a key wins, and later ones with the same key are
        // ignored.
        if (groupsByKey.containsKey(group.getKey())) {
            return;
        }
        groupsByKey.put(group.getKey(), group);
        groups.add(group);
    }

    private void rebuildGroups()
    {
        boolean wasActive = this.active;
        if (wasActive) {
            deactivate();
        }
        // All registrations and mode flags are cleared before the root and the form's groups are
        // registered again, so groups the form no longer asks for disappear.
        this.groups.clear();
        this.groupsByKey.clear();
        this.designModeKeys.clear();
        this.editModeKeys.clear();
        registerGroup(rootGroup);
        if (form != null) {
            form.updateFormButtonBarHandler(this);
        }

        if (wasActive) {
            activate();
        }
    }
}
