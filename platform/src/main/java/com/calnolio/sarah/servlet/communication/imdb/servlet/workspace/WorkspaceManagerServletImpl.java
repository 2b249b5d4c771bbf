package com.calnolio.sarah.servlet.communication.imdb.servlet.workspace;

public class WorkspaceManagerServletImpl {
}
