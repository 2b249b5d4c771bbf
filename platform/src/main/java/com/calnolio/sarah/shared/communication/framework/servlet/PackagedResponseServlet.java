package com.calnolio.sarah.shared.communication.framework.servlet;

/**
 * Base of the servlet interfaces whose calls the communication framework sends to the server
 * and whose answers it sends back as one package. The interfaces name their key with
 * {@code @Servlet}, each method its key with {@code @MethodKey}.
 */
public interface PackagedResponseServlet {
}
