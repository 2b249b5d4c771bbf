/*
 * Stores JDBC connection settings as a persistent object with six field slots: driver, URL, user,
 * password, catalog and schema. The string slots are read and written through the transaction's
 * change manager. The password is held in a `PersistentOTPEncryptedString` object and set through
 * that object. An instance is built by copying another config, from a `JDBCDatabaseConfig`, or
 * from XML. It converts back through `getDatabaseConfig` and `getXMLElement`. In XML, user and
 * password are encoded with `ParserJDBCConnection` on write and decoded on read.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.sarah.database.misc.PersistentOTPEncryptedString;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class PersistentDatabaseConfig extends DefaultPersistentObject implements DefaultObjectGraphMember {
    /**
     * Slots 0 to 5 in `_ln_getFieldValue`, `_ln_setFieldValue` and `_ln_getFieldName` follow the
     * declaration order of these six fields.
     */
    private String driverClassName;

    private String url;

    private String userName;

    /**
     * Unlike the string slots, this object is created in each non-framework constructor and then
     * filled via `set`, instead of being replaced through `setConfigField`.
     */
    private PersistentOTPEncryptedString password;

    private String catalog;

    private String schema;

    /**
     * `getConfigField` adds 0, so these relative indices equal the absolute slot numbers 0 to 5.
     */
    private static int driverIndex = 0;
    private static int urlIndex = 1;
    private static int userIndex = 2;
    private static int passwordIndex = 3;
    private static int catalogIndex = 4;
    private static int schemaIndex = 5;
    private static int reservedIndex = 6;

    /**
     * String slots are copied from the source's transaction view. The password is copied by value
     * into a newly created object, so the two configs do not share a password instance.
     */
    public PersistentDatabaseConfig(PersistentDatabaseConfig sourceConfig)
    {
        Transaction txn = Transaction.current();
        password = new PersistentOTPEncryptedString();
        setConfigField((String)sourceConfig.getConfigField(driverIndex, txn), driverIndex, txn);
        setConfigField((String)sourceConfig.getConfigField(urlIndex, txn), urlIndex, txn);
        setConfigField((String)sourceConfig.getConfigField(userIndex, txn), userIndex, txn);
        this.password.set(sourceConfig.password.get());
        setConfigField((String)sourceConfig.getConfigField(catalogIndex, txn), catalogIndex, txn);
        setConfigField((String)sourceConfig.getConfigField(schemaIndex, txn), schemaIndex, txn);

    }

    /**
     * Takes each value from the JDBC config, with the password stored through the new encrypted
     * string.
     */
    public PersistentDatabaseConfig(JDBCDatabaseConfig jdbcDatabaseConfig)
    {
        Transaction txn = Transaction.current();
        password = new PersistentOTPEncryptedString();
        setConfigField(jdbcDatabaseConfig.getDriverJavaClassName(), driverIndex, txn);
        setConfigField(jdbcDatabaseConfig.getUrl(), urlIndex, txn);
        setConfigField(jdbcDatabaseConfig.getUserName(), userIndex, txn);
        password.set(jdbcDatabaseConfig.getPassword());
        setConfigField(jdbcDatabaseConfig.getCatalogName(), catalogIndex, txn);
        setConfigField(jdbcDatabaseConfig.getSchemaName(), schemaIndex, txn);
    }

    /**
     * The password object must exist before `readFromXml`, which calls `set` on it.
     */
    public PersistentDatabaseConfig(LNElement elem)
    {
        super();
        password = new PersistentOTPEncryptedString();
        readFromXml(elem);
    }

    /**
     * Rebuilds a JDBC config from the current transaction's values, with the password in the form
     * `get` returns.
     */
    public JDBCDatabaseConfig getDatabaseConfig()
    {
        Transaction txn = Transaction.current();
        return new JDBCDatabaseConfig((String)getConfigField(driverIndex, txn),
                (String)getConfigField(urlIndex, txn), (String)getConfigField(userIndex, txn), password.get(),
                (String)getConfigField(catalogIndex, txn), (String)getConfigField(schemaIndex, txn));
    }

    /**
     * Catalog and schema are read with a null default, so an element without them loads with those
     * slots null. User and password pass through `ParserJDBCConnection.decode`, mirroring the
     * encoding in `getXMLElement`.
     */
    private void readFromXml(LNElement elem)
    {
        Transaction txn = Transaction.current();
        setConfigField(XMLUtil.getString(elem, "driver"), driverIndex, txn);
        setConfigField(XMLUtil.getString(elem, "url"), urlIndex, txn);
        setConfigField(ParserJDBCConnection.decode(XMLUtil.getString(elem, "user")), userIndex, txn);
        password.set(ParserJDBCConnection.decode(XMLUtil.getString(elem, "password")));
        setConfigField(XMLUtil.getString(elem, "catalog", null), catalogIndex, txn);
        setConfigField(XMLUtil.getString(elem, "schema", null), schemaIndex, txn);
    }

    /**
     * Attribute names match those read by `readFromXml`, so the output can be read back by the XML
     * constructor.
     */
    @Override
    public LNElement getXMLElement(String node)
    {
        Transaction txn = Transaction.current();
        LNElement elem = new LNElement(node);
        elem.setAttribute("driver", XMLUtil.toString((String)getConfigField(driverIndex, txn)));
        elem.setAttribute("url", XMLUtil.toString((String)getConfigField(urlIndex, txn)));
        elem.setAttribute("user", XMLUtil.toString(ParserJDBCConnection.encode((String)getConfigField(userIndex, txn))));
        elem.setAttribute("password", XMLUtil.toString(ParserJDBCConnection.encode(password.get())));
        elem.setAttribute("catalog", XMLUtil.toString((String)getConfigField(catalogIndex, txn)));
        elem.setAttribute("schema", XMLUtil.toString((String)getConfigField(schemaIndex, txn)));
        return elem;
    }

    public PersistentDatabaseConfig(LogConstructorElement element){ super(element); }

    public PersistentDatabaseConfig(InstanceConstructorElement element){ super(element); }

    /**
     * Maps slots 0 to 5 to the six fields in declaration order; any other index reaches the
     * `IllegalStateException` after the switch.
     */
    @Override
    public Object _ln_getFieldValue(int index)
    {
        try {
            switch (index) {
                case 0:
                    return this.driverClassName;
                case 1:
                    return this.url;
                case 2:
                    return this.userName;
                case 3:
                    return this.password;
                case 4:
                    return this.catalog;
                case 5:
                    return this.schema;
            }
        } catch (IllegalStateException ex) {
            throw passThrough(ex);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object fieldValue)
    {
        try {
            switch (index) {
                case 0:
                    this.driverClassName = (String) fieldValue;
                    return;
                case 1:
                    this.url = (String) fieldValue;
                    return;
                case 2:
                    this.userName = (String) fieldValue;
                    return;
                case 3:
                    this.password = (PersistentOTPEncryptedString) fieldValue;
                    return;
                case 4:
                    this.catalog = (String) fieldValue;
                    return;
                case 5:
                    this.schema = (String) fieldValue;
                    return;
            }
        } catch (IllegalStateException ex) {
            throw passThrough(ex);

        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount()
    {
        // One slot for each of the six fields; this class adds no offset.
        return 6;
    }

    @Override
    public String _ln_getFieldName(int index)
    {
        try {
            switch (index) {
                case 0:
                    return "driverClassName";
                case 1:
                    return "url";
                case 2:
                    return "userName";
                case 3:
                    return "password";
                case 4:
                    return "catalog";
                case 5:
                    return "schema";
            }
        } catch (IllegalStateException ex) {
            throw passThrough(ex);

        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index)
    {
        // None of the six slots is swapped.
        try {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                case 4:
                    return false;
                case 5:
                    return false;
            }
        } catch (IllegalStateException ex) {
            throw passThrough(ex);

        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Reads through the change manager for `txn`, so values set earlier in the same transaction
     * are seen.
     */
    private Object getConfigField(int index, Transaction txn)
    {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void setConfigField(Object value, int index, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    /**
     * Swap slots are offset by the superclass field count.
     */
    private Object getSwapField(int index, Transaction txn)
    {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwapField(Object value, int index, Transaction txn)
    {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Returns the exception unchanged so that catch blocks can write `throw passThrough(ex)`.
     */
    private static IllegalStateException passThrough(IllegalStateException ex)
    {
        return ex;
    }
}
