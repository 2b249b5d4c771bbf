/*
 * Describes the app info REST API, version 1 under the name appinfo. Its Jersey configuration is
 * the default one plus the app info resource, the model-key required and authentication filters,
 * and the model-key and name binders.
 */
package com.calnolio.summa.servlet.rest;

import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.servlet.rest.RestApiProviderService;
import com.calnolio.sarah.servlet.rest.config.ResourceConfigUtil;
import com.calnolio.sarah.servlet.rest.filter.NameFactory;
import com.calnolio.sarah.servlet.rest.filter.modelkey.ModelKeyFactory;
import com.calnolio.sarah.servlet.rest.filter.modelkey.ModelKeyRequiredFilter;

import org.glassfish.jersey.server.ResourceConfig;
import org.jetbrains.annotations.NotNull;

public class AppInfoRestApi implements RestApiProviderService {

    @NotNull
    @Override
    public String getName() {
        return "appinfo";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @NotNull
    @Override
    public ResourceConfig getResourceConfig() {
        return ResourceConfigUtil.getDefaultResourceConfig()
                                 .register(AppInfoRestResource.class)
                                 .register(ModelKeyRequiredFilter.class)
                                 .register(new ModelKeyFactory.Binder())
                                 .register(AppAuthenticationFilter.class)
                                 .register(new NameFactory.Binder());
    }

    @Override
    public boolean isLicensed() {
        // The license object is only read when a license is available, because && stops before
        // getInstance().getLicense() otherwise; with no license, or without the update-server
        // flag, the API counts as unlicensed.
        return LicenseController.isLicenseAvailable() && LicenseController.getInstance().getLicense().isUpdateServer();
    }
}
