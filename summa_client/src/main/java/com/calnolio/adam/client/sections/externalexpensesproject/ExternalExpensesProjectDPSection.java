/*
 * Detail-panel section titled "Projekt" whose project panel is the external-expenses variant. Each
 * call to getProjectPanel builds a new panel instance.
 */
package com.calnolio.adam.client.sections.externalexpensesproject;

import com.calnolio.adam.client.sections.project.AbstractProjectDPSection;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

public class ExternalExpensesProjectDPSection extends AbstractProjectDPSection {

    @Override
    @NotNull
    public Data getTitle() {
        return DE("Projekt");
    }

    @Override
    @NotNull
    protected ExternalExpensesProjectPanel getProjectPanel() {
        return new ExternalExpensesProjectPanel();
    }
}
