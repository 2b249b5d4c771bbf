/*
 * Registers LNLPExternalNavigationHandler as the application's ExternalNavigationHandler
 * component. Each instance it creates receives the program environment this builder was
 * constructed with.
 */
package com.calnolio.summa.client;

import com.calnolio.lisa.ui.ExternalNavigationHandler;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.program.ProgramEnvironment;

import ln.application.ApplicationComponent;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;

import org.jetbrains.annotations.NotNull;

public class SummaClientExternalNavigationHandlerBuilder implements ApplicationComponentBuilder {
    private final ProgramEnvironment environment;

    public SummaClientExternalNavigationHandlerBuilder(@NotNull ProgramEnvironment environment) {
        this.environment = environment;
    }

    public ApplicationComponentID getApplicationComponentID() {
        return ExternalNavigationHandler.APPLICATION_COMPONENT_ID;
    }

    public ApplicationComponent createApplicationComponentInstance() {
        return new LNLPExternalNavigationHandler(this.environment);
    }

    /**
     * Returns true only in a development environment, so eager start is requested there alone.
     */
    public boolean isStartEager() {
        return DevelopmentServiceUtil.isDevelopmentEnvironment();
    }
}
