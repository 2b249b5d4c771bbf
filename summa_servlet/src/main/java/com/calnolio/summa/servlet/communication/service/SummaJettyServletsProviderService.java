/*
 * Adds Summa's HTTP servlets to the given appender under fixed names, all guarded by one shared
 * Authenticator. Two more are added only when the current license reports isAdam.
 */
package com.calnolio.summa.servlet.communication.service;

import com.calnolio.adam.servlet.communication.imdb.servlet.NumberedElementJettyServlet;
import com.calnolio.http_server.authentication.Authenticator;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.service.servlet.HttpServletAppender;
import com.calnolio.sarah.server.service.servlet.HttpServletsProviderService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLAJettyServlet;
import com.calnolio.summa.servlet.web.action.ActionJettyServlet;
import com.calnolio.summa.servlet.web.soap.WebServiceJettyServlet;
import com.calnolio.summa.servlet.web.uniqueid.UniqueIDServlet;

import org.jetbrains.annotations.NotNull;

/**
 * Service implementation of {@link HttpServletsProviderService} providing Summa's
 * {@link javax.servlet.http.HttpServlet HttpServlets}.
 */
public class SummaJettyServletsProviderService implements HttpServletsProviderService {

    @Override
    public void registerHttpServlets(@NotNull HttpServletAppender appender) {
        // One Authenticator is created per registration call and passed to every servlet added
        // below.
        Authenticator authenticator = Authenticator.grant();
        // Chaining works because addServlet returns an object that offers addServlet again.
        appender.addServlet("xmla", authenticator, new XMLAJettyServlet())
                .addServlet("action", authenticator, new ActionJettyServlet())
                .addServlet("WebService", authenticator, new WebServiceJettyServlet());

        // The license is read once, at registration. This method does not add or remove the uid
        // and rfc servlets if the license changes later.
        if (LicenseController.getInstance().getLicense().isAdam()) {
            appender.addServlet("uid", authenticator, new UniqueIDServlet())
                    .addServlet("rfc", authenticator, new NumberedElementJettyServlet());
        }
    }
}
