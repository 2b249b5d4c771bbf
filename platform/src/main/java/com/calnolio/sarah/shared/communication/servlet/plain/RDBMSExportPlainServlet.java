package com.calnolio.sarah.shared.communication.servlet.plain;

public class RDBMSExportPlainServlet {
}
