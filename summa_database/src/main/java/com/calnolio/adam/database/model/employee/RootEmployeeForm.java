/*
 * A root-level employee form node with a fixed node ID. It allows no children and has no team
 * lead, and it always reports Phase.EMPLOYEE. Its role is EMPLOYEE only for the current user who
 * is the form's employee, and NONE otherwise. Copying goes through the copy constructor, which
 * requires the human-resource employee-form permission. The panel data adds the type name and the
 * computed role for the client.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RootEmployeeForm extends AbstractEmployeeForm<RootEmployeeForm> implements DefaultObjectGraphMember {

    /**
     * Names the client section class for this form by its fully qualified string.
     */
    private static String[] dpSectionClassNames = new String[] {"com.calnolio.adam.client.sections.employee.RootEmployeeFormDPSection"};

    private static int instanceCount = 0;

    public RootEmployeeForm(@NotNull Name name, User user, EmployeePosition position,
                            @Nullable AbstractEmployeeForm topSearchedInSupervisorRelation) {
        super(name, user, position, topSearchedInSupervisorRelation);
        // The symbol comes from the node meta info registered for ROOT_EMPLOYEE_FORM.
        setSymbol(NodeMetaInfo.getNodeMetaInfo(NodeIDs.ROOT_EMPLOYEE_FORM).getSymbol());
        // handleDomainID runs in the name, XML and copy constructors, but not in the two
        // persistence-element constructors at the end.
        handleDomainID();
    }

    public RootEmployeeForm(LNElement element) {
        super(element);
        handleDomainID();
    }

    public RootEmployeeForm(AbstractEmployeeForm original) {
        super(original);

        // Java requires super(original) first, so the base copy is built before this check and
        // then rejected by the throw if the permission is missing.
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            throw new IllegalUserActionException((Data) UIText.DE("Nur TeamHR-Mitarbeiter dürfen Vorstandsformulare kopieren!"));
        }
        handleDomainID();
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.ROOT_EMPLOYEE_FORM;
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        Map<String, Object> panelData = super.getPanelData();
        // Extends the base panel data with the type name and the role, which is recomputed for the
        // current user on every call.
        panelData.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.ROOT_EMPLOYEE_FORM).getTypeName());
        panelData.put("role", computeRole());
        return panelData;
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        // copyContext is ignored; copies go through the copy constructor and therefore its
        // permission check.
        return new RootEmployeeForm(this);
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // An empty configuration means no child nodes can be added under this form.
        return AddableChildrenConfig.empty();
    }

    /**
     * Nothing node-specific is configured when copying.
     */
    @Override
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node) {
    }

    @Override
    protected boolean hasTeamL() {
        // Root forms report no team lead.
        return false;
    }

    @Override
    protected EmployeeRole computeRole() {
        User current = UserModel.currentUser();
        // For example, if the current user is the form's employee the result is EMPLOYEE; for any
        // other user, including HR, it is NONE.
        if (Util.equals(getEmployee(), current)) {
            return EmployeeRole.EMPLOYEE;
        } else {
            return EmployeeRole.NONE;
        }
    }

    @Override
    protected Phase getPhase() {
        // The phase is fixed, so this form never reports TALK or SIGN.
        return Phase.EMPLOYEE;
    }

    /**
     * Restores the form from a snapshot instance.
     */
    public RootEmployeeForm(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Rebuilds the form when replaying the persistence log.
     */
    public RootEmployeeForm(LogConstructorElement element) {
        super(element);
    }

}
