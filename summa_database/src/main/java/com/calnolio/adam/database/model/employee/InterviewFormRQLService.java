/*
 * A persistent REST resource mounted at "KUP" directly under the model root. Its execute operation
 * takes a root interview form from the request and uses InterviewFormRQLUtil to walk that form and
 * its team-member forms. It then writes each collected EmployeeForm to the response. Callers need
 * the CRM license and the human-resource employee-form permission.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee._message._InterviewFormRQLService;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;

@Persistent
public class InterviewFormRQLService extends DefaultPersistentObject implements LicenseModuleCheckerCapable, Resource, DefaultObjectGraphMember {

    /**
     * Static, so every instance reports the same path segment.
     */
    private static URIPathSegment pathSegment = URIPathSegment.valueOf("KUP");
    private static int instanceCount = 0;

    @Override
    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Override
    public void checkLicenseModule() {
        if (!LicenseController.getInstance().getLicense().isCRMEnabled()) {
            throw new IllegalUserActionException((Data) UIText.DE("Ihnen fehlt die Lizenz 'CRM', um Gesprächsformulare abzurufen!"));
        }
    }

    @Override
    public Resource getParentResource() {
        // Parenting to the model root places this service at "KUP" one level below the root.
        return ModelRoot.current();
    }

    @Execute
    public void execute(_InterviewFormRQLService.ExecuteRequest request, _InterviewFormRQLService.ExecuteResponse response)
            throws ResourceException {

        // Checked before the request is read, so no form data is resolved for callers without
        // permission.
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            throw new IllegalUserActionException((Data) UIText.DE("Sie haben nicht die Berechtigung Gesprächsformulare per RQL abzurufen!"));
        }

        // The cast throws ClassCastException if the request supplies an object that is not an
        // AbstractEmployeeForm.
        AbstractEmployeeForm rootInterviewForm = (AbstractEmployeeForm) request.getRootInterviewForm();

        // The converter yields null for any form that is not an EmployeeForm, so only EmployeeForm
        // instances are meant to reach the result set. Being a Set, it writes a form reached twice
        // only once.
        Set<EmployeeForm> forms = InterviewFormRQLUtil.collectFormTree(rootInterviewForm, form -> form instanceof EmployeeForm ? (EmployeeForm) form : null);

        for (EmployeeForm form : forms) {
            // The response object is reused: each form is set and then written before the next one
            // replaces it.
            response.setInterviewForm(form);
            response.write();
        }
    }

    /**
     * No-argument constructor for creating a new service object.
     */
    public InterviewFormRQLService() {
        super();
    }

    public InterviewFormRQLService(LogConstructorElement element) {
        super(element);
    }

    public InterviewFormRQLService(InstanceConstructorElement element) {
        super(element);
    }

}
