/*
 * Exposes the name-and-attribute search as a REST resource under the model root. execute reads
 * request records one by one, runs a SearchDelegate for each record, and writes one response row
 * per result. checkLicenseModule guards use of the service by license.
 */
package com.calnolio.summa.database.model.nameandattributes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.nameandattributes._message._SearchRQLService;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;

public enum SearchRQLService implements Resource , LicenseModuleCheckerCapable {
    /**
     * The only instance. Its parent is whatever ModelRoot.current() returns at call time.
     */
    INSTANCE;

    private final URIPathSegment pathSegment;

    private SearchRQLService() {
        // Fixed path segment of this resource under its parent.
        this.pathSegment = URIPathSegment.valueOf("QPP");
    }

    /**
     * Requires the LN_BASIS module. Without it, an IllegalUserActionException is thrown with a
     * message that names the module's technical name.
     */
    public void checkLicenseModule() {
        LicenseModule requiredLicense = LicenseModule.LN_BASIS;
        try {
            if (!SarahServerUtil.allLicensesMatch(EnumSet.of(requiredLicense))) {
                throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz \'%1\', um den \'Search-Service\' verwenden zu können!").param("%1", (Data) requiredLicense.getTechnicalName()).build());
            }
        } catch (IllegalUserActionException e) {
            throw e;
        }
    }

    public URIPathSegment getPathSegment() {
        return this.pathSegment;
    }

    public Resource getParentResource() {
        return ModelRoot.current();
    }

    @Execute
    public void execute(_SearchRQLService.ExecuteRequest request, _SearchRQLService.ExecuteResponse response) throws ResourceException {
        try {
            // Each record gives a type and search criteria; a null type searches all classes. Each
            // record's results are written after those of the previous record.
            while (request.next()) {
                SearchDelegate delegate =  new SearchDelegate(request.getType(), request.getNameAndAttributes());
                for (ResultContainer result: delegate.getResults()) {
                    // The element and the name and attributes are both set before write(), which
                    // emits one row per result.
                    response.setElement(result.getElement());
                    response.setNameAndAttributes(result.getNameAndAttributes());
                    response.write();
                }
            }
        } catch (ResourceException e) {
            // A ResourceException becomes an unchecked IllegalArgumentException that keeps the
            // original exception as its cause.
            throw new IllegalArgumentException("snh: error executing SearchService: " + e.getMessage(), e);
        }
    }
}
