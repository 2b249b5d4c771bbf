/*
 * Detail panel section for a single project: supplies the title "Projekt" and a new ProjectPanel
 * on each getProjectPanel call, leaving the rest to its base class.
 */
package com.calnolio.adam.client.sections.project;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a single project in a detail panel.
 */
public class ProjectDPSection extends AbstractProjectDPSection {

    @Override
    @NotNull
    public Data getTitle() {
        return UIText.DE("Projekt");
    }

    @Override
    @NotNull
    protected ProjectPanel getProjectPanel() {
        return new ProjectPanel();
    }
}
