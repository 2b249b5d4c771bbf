/*
 * Registers, at construction, a factory for each API interface that the map-based provider can
 * hand out. The two FI actor APIs and the process logger actor API are bound to fixed actor
 * addresses. Permission access and process-logger write access are constructed from the
 * ContextProvider given to their factory. System-variable access ignores that provider.
 */
package com.calnolio.summa.servlet.actor;

import com.calnolio.api.permission.PermissionAccess;
import com.calnolio.api.processlogger.ProcessLoggerWriteAccess;
import com.calnolio.api.system.SystemVariableAccess;
import com.calnolio.app_api_base.MapBasedAccessProviderService;
import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.FiCoActorApi;
import com.calnolio.platform_api.ProcessLoggerActorApi;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.youniversalapps.ProcessLoggerWriteAccessImplementation;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.permission.PermissionAccessImplementation;

import org.jetbrains.annotations.NotNull;

public class SummaServerAccessProviderService extends MapBasedAccessProviderService {

    public SummaServerAccessProviderService() {

        register(FiBasisActorApi.class, provider -> FiBasisActorApi.of(FiBasisActorApi.ADDRESS));
        register(FiCoActorApi.class, provider -> FiCoActorApi.of(FiCoActorApi.ADDRESS));
        register(PermissionAccess.class, PermissionAccessImplementation::new);
        register(SystemVariableAccess.class, this::createSystemVariableAccess);
        register(ProcessLoggerActorApi.class, provider -> ProcessLoggerActorApi.of(ProcessLoggerWriteAccessImplementation.PROCESS_LOGGER_ACTOR_ADDRESS));
        register(ProcessLoggerWriteAccess.class, ProcessLoggerWriteAccessImplementation::new);

    }

    @NotNull
    private SystemVariableAccess createSystemVariableAccess(ContextProvider provider) {
        // The session is looked up each time the returned access is called, not when it is
        // created, so it reports the login name of whichever session is current at that moment.
        return () -> {
            Session session = SessionManager.currentSessionOrNull();
            if (session != null) {
                return session.getSessionUser().getLoginName();
            }
            // Without a current session, the access yields null instead of a login name.
            return null;
        };
    }

}
