package com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess;

import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.lisa.web.soap.SOAPException;
import com.calnolio.lisa.web.soap.WebServiceRealm;
import com.calnolio.lisa.web.soap.WebServiceRequest;
import com.calnolio.lisa.web.soap.WebServiceResponse;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.webservice.AbstractModelAccessWebService;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in: the build process's command execution is not part of this build (what a command is and
 * how it runs is unknown, and commands sent over the web are not run here). The service is offered
 * as its siblings are, and answers every request with an error response.
 */
public class ExecuteCommandWebService extends AbstractModelAccessWebService {
    private static final WebServiceRealm commandRealm = () -> "buildprocess.executeCommand";

    @Override
    public WebServiceRealm getRealm() {
        return commandRealm;
    }

    @Override
    public boolean isUseAllowed() {
        return LicenseController.getInstance().getLicense().isAdam() || DevelopmentServiceUtil.isDevelopmentEnvironment();
    }

    @Override
    protected WebServiceResponse execute(@NotNull WebServiceRequest request) {
        return new WebServiceResponse(commandRealm, request.getFunction(),
                new SOAPException("Command execution is not part of this build: " + request.getFunction()));
    }
}
