package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * The platform's key for the attribute model servlet; the product registers its attribute model
 * servlet under it as well.
 */
@Servlet(9004)
public interface SarahAttributeModelServlet extends PackagedResponseServlet {
}
