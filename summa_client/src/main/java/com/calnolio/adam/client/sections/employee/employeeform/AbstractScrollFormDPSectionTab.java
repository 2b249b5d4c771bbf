/*
 * Gives subclass tabs a vertically scrolling inner form, plus read access to the role, phase,
 * phase state and HR status kept in the section model. initDPSection stores the model and context
 * and builds the inner form once; subclasses then add rows through getInnerLayout. Until
 * initDPSection has run, the accessors return fixed defaults instead of model values.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSectionModel;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import javax.swing.ScrollPaneConstants;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

abstract class AbstractScrollFormDPSectionTab extends AbstractEmployeeFormDPSectionTab {

    @NotNull private FormLayout innerLayout;
    protected DPSectionModel model;
    protected DetailPanelContext context;

    AbstractScrollFormDPSectionTab(@NotNull Data name, boolean synchron) {
        super(name, synchron);
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        // Subclasses read these protected fields directly, so the fields are null before this
        // call.
        model = dpSection.getDPSectionModel();
        context = dpSection.getDetailPanelContext();
        InnerFormPanel innerFormPanel = new InnerFormPanel();

        innerLayout = FormLayout.createEmbeddedDefault(innerFormPanel);
        LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel(innerFormPanel);
        // Horizontal scrolling is turned off, so the inner form only scrolls vertically.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        FormLayout contentPanelLayout = super.getContentPanelLayout();
        contentPanelLayout.add(0, 0, scrollPane, FormAlignment.BOTH_FILL);
        contentPanelLayout.addRowToFillIfSpaceAvailable(0);
        contentPanelLayout.addColumnToFillIfSpaceAvailable(0);
    }

    @NotNull
    FormLayout getInnerLayout() {
        return innerLayout;
    }

    final EmployeeRole getRole() {
        // The default is used only while the model is unset. A model that lacks "role" yields a
        // null from the cast, not NONE; the same holds for the two accessors below.
        return model == null ? EmployeeRole.NONE : (EmployeeRole) model.getValue("role");
    }

    final Phase getPhase() {
        return model == null ? Phase.INIT : (Phase) model.getValue("phase");
    }

    final PhaseState getPhaseState() {
        return model == null ? PhaseState.PLEASE_START : (PhaseState) model.getValue("phaseState");
    }

    final boolean isHrUser() {
        return model != null && EmployeeFormDPSectionModel.isHR(model);
    }

}
