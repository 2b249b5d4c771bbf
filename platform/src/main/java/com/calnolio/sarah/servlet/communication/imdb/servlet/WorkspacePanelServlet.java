package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;

/**
 * Base of the servlets behind the workspace panels.
 */
public abstract class WorkspacePanelServlet extends AbstractIMDBServlet {
}
