/*
 * Exposes employee interview forms as a dynamic RQL resource. A child lookup resolves one form
 * from its URL segment through the base manager. The read operation streams every element of the
 * employee-form class index into the read message. Each access path depends on the CRM license
 * check in checkLicenseModule, and bulk reading also requires the human-resource employee-form
 * permission. The two element-taking constructors let the persistence layer rebuild the manager.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee._message._InterviewFormManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class InterviewFormRQLManager extends AbstractDynamicRQLResourceManager<InterviewFormRQLCapable> implements LicenseModuleCheckerCapable,
                                                                                                                  DefaultObjectGraphMember {

    public static String ID = "InterviewFormRQLManager";

    private static int instanceCount = 0;

    /**
     * Returns the identification name of this manager.
     * 
     * @return the identification name of this manager
     */
    @Override
    public String getIdentificationName() {
        // Returns the same literal as ID; changing one without the other makes them disagree.
        return "InterviewFormRQLManager";
    }

    public InterviewFormRQLManager() {
        // The fixed "QN" value goes to the base resource manager; the other constructors restore
        // state from persisted elements instead.
        super("QN");
    }

    @Override
    public void checkLicenseModule() {
        // Throws a user-facing German error whenever the license lacks CRM, so callers must treat
        // this as a gate before serving any form.
        if (!LicenseController.getInstance().getLicense().isCRMEnabled()) {
            throw new IllegalUserActionException((Data) UIText.DE("Ihnen fehlt die Lizenz 'CRM', um Gesprächsformulare abzurufen!"));
        }
    }

    @Child
    public InterviewFormRQLCapable getInterviewForm(URIPathSegment urlSegment) throws OperationException {
        // Resolution of the segment is left to the base class, with this manager passed as the
        // owner of the lookup.
        return this.readResource(urlSegment, this);
    }

    @Read
    public void readInterviewForms(_InterviewFormManager.Read read) {
        // The permission check runs before the index is touched, so an unauthorized caller
        // receives no partial output.
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            throw new IllegalUserActionException((Data) UIText.DE("Sie haben nicht die Berechtigung Gesprächsformulare per RQL abzurufen!"));
        }

        // Every element of the class index is written, with no filtering by employee or phase.
        Iterator<AbstractEmployeeForm> iterator = SummaIndexManager.current().getEmployeeFormClassIndex().getAllElements();
        while (iterator.hasNext()) {
            // The form must be set before write() is called, because each write emits the current
            // form; one message object is reused for every row.
            read.setInterviewFormRQLCapable(iterator.next());
            read.write();
        }
    }

    /**
     * Used when the manager is replayed from the persistence log.
     */
    public InterviewFormRQLManager(LogConstructorElement element) {
        super(element);
    }

    /**
     * Used when the manager is restored from a snapshot instance.
     */
    public InterviewFormRQLManager(InstanceConstructorElement element) {
        super(element);
    }

}
