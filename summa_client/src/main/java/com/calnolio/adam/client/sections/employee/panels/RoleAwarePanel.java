package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.FormPanel;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for panels that must change their visibility depending on the role of the current user and the phase and state.<br>
 * <br>
 * The visibility flags are provided to the subclasses so that they can adapt.
 */
abstract class RoleAwarePanel extends FormPanel {

    protected final PanelModel model;
    protected final DetailPanelContext context;
    protected final String key;
    /**
     * Null until the first updateBy call; isEmployeeDataVisible and isSuperVisorDataVisible
     * dereference it, so they must not run before that.
     */
    protected EmployeeRole role;
    protected boolean isHR;
    /** If the supervisor's data of the employee formular should be visible. */
    private boolean superVisorDataGeneralVisible = false;
    /** If the employee's data of the employee formular should be visible. */
    private boolean employeeDataGeneralVisible = false;

    /**
     * Default constructor.
     * @param data source data for the panel
     * @param embedded if embedded
     * @param model panel model that groups all text sections and other fields
     * @param context context of the current DPSection
     * @param key prefix of the keys used to access the panel model
     */
    protected RoleAwarePanel(@NotNull Data data, boolean embedded, PanelModel model, DetailPanelContext context, String key) {
        super(data, embedded);
        this.model = model;
        this.context = context;
        this.key = key;
    }

    /**
     * Updates the panels internal data and informs the {@link #visibilityChanged()} if necessary.
     * @param role role of the user
     * @param phase phase of the formular
     * @param phaseState state of the phase
     * @param isHR if the user belongs to HR
     */
    public void updateBy(EmployeeRole role, Phase phase, PhaseState phaseState, boolean isHR) {
        // Phase and state are ignored here; only a change of role or HR flag triggers
        // visibilityChanged. Subclasses that depend on the phase must store it themselves and
        // drive the general setters.
        if (this.role != role || this.isHR != isHR) {
            this.role = role;
            this.isHR = isHR;
            visibilityChanged();
        }
    }

    public final void setEmployeeDataGeneralVisible(boolean visible) {
        // Fires only on an actual change, so repeated calls with the same value cause no extra
        // visibilityChanged.
        if (employeeDataGeneralVisible != visible) {
            employeeDataGeneralVisible = visible;
            visibilityChanged();
        }
    }

    public final void setSuperVisorDataGeneralVisible(boolean visible) {
        if (superVisorDataGeneralVisible != visible) {
            superVisorDataGeneralVisible = visible;
            visibilityChanged();
        }
    }

    /**
     * Appends a suffix to this panel's key, separated by an underscore.
     * @param suffix to append
     * @return the generated key
     */
    protected String key(String suffix) {
        // For example key "goal" and suffix "employee" give "goal_employee".
        return key + "_" + suffix;
    }

    /**
     * Called when {@link #employeeDataGeneralVisible}, {@link #superVisorDataGeneralVisible}, the role or the HR flag changes.
     */
    protected abstract void visibilityChanged();

    /**
     * Check if the employeeData should be visible.
     * @return true if employee data is visible
     */
    protected boolean isEmployeeDataVisible() {
        // Without read access and outside HR nothing is shown, whatever the general flags say.
        if (!role.hasReadAccess() && !isHR) {
            return false;
        }
        // An employee with access always sees the employee data; other roles follow the general
        // flag.
        return role.equals(EmployeeRole.EMPLOYEE) ? true : employeeDataGeneralVisible;
    }

    /**
     * Check if the supervisorData should be visible.
     * @return true if the super visor data is visible
     */
    protected boolean isSuperVisorDataVisible() {
        if (!role.hasReadAccess() && !isHR) {
            return false;
        }
        // Both supervisor roles always see the supervisor data once access is granted; everyone
        // else follows the general flag.
        return role.equals(EmployeeRole.SUPERVISOR) || role.equals(EmployeeRole.FOUR_EYES_SUPERVISOR)
                ? true
                : superVisorDataGeneralVisible;
    }
}
