/*
 * Maps a JDBC database configuration to and from flat key-value properties of a persistent
 * context, so several configurations can sit side by side. Index -1 uses plain keys such as "url",
 * while index n appends n+1, so index 0 gives "url1". User name and password are kept encoded
 * through ParserJDBCConnection. Reading builds the XML element the base class is constructed from.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ParserJDBCDatabaseConfig extends JDBCDatabaseConfig
{
    public ParserJDBCDatabaseConfig()
    {
    }

    public ParserJDBCDatabaseConfig(String driverJavaClassName, String url, String userName, String password)
    {
        super(driverJavaClassName, url, userName, password);
    }

    public ParserJDBCDatabaseConfig(String driverJavaClassName, String url, String userName, String password, String schemaName, String catalogName)
    {
        super(driverJavaClassName, url, userName, password, schemaName, catalogName);
    }

    public ParserJDBCDatabaseConfig(LNElement config)
    {
        super(config);
    }

    /**
     * Reads the unsuffixed keys.
     */
    public ParserJDBCDatabaseConfig(SuSaParserAssignmentTableContext persistent)
    {
        super(toElement(persistent, -1));
    }

    public ParserJDBCDatabaseConfig(SuSaParserAssignmentTableContext persistent, int index)
    {
        super(toElement(persistent, index));
    }

    public void fillPersistent(SuSaParserAssignmentTableContext persistent)
    {
        fillPersistent(persistent, -1);
    }

    /**
     * Key names must match those read in toElement; note the persistent keys "scheme" and
     * "catalog" differ from the element attributes "schemaName" and "catalogName".
     */
    public void fillPersistent(SuSaParserAssignmentTableContext persistent, int index)
    {
        String suffix = index == -1 ? "" : "" + (1 + index);

        persistent.setProperty("driverJavaClassName" + suffix, getDriverJavaClassName());
        persistent.setProperty("url" + suffix, getUrl());
        persistent.setProperty("userName" + suffix, ParserJDBCConnection.encode(getUserName()));
        persistent.setProperty("password" + suffix, ParserJDBCConnection.encode(getPassword()));
        persistent.setProperty("scheme" + suffix, getSchemaName());
        persistent.setProperty("catalog" + suffix, getCatalogName());
    }

    /**
     * Credentials are decoded from the properties and encoded again for the element attributes,
     * the form written by fillPersistent.
     */
    private static LNElement toElement(SuSaParserAssignmentTableContext persistent, int index)
    {
        String suffix = index == -1 ? "" : "" + (1 + index);

        String driverJavaClassName = persistent.getProperty("driverJavaClassName" + suffix);
        String url = persistent.getProperty("url" + suffix);
        String userName = ParserJDBCConnection.decode(persistent.getProperty("userName" + suffix));
        String password = ParserJDBCConnection.decode(persistent.getProperty("password" + suffix));
        String catalog = persistent.getProperty("catalog" + suffix);
        String scheme = persistent.getProperty("scheme" + suffix);

        LNElement config = new LNElement("JDBCDatabaseConfig");
        config.setAttribute("driverJavaClassName", XMLUtil.toString(driverJavaClassName));
        config.setAttribute("url", XMLUtil.toString(url));
        config.setAttribute("userName", XMLUtil.toString(ParserJDBCConnection.encode(userName)));
        config.setAttribute("password", XMLUtil.toString(ParserJDBCConnection.encode(password)));
        config.setAttribute("schemaName", XMLUtil.toString(scheme));
        config.setAttribute("catalogName", XMLUtil.toString(catalog));
        return config;
    }
}
