/*
 * Configures a report that exports to a relational database over JDBC, adding a driver class name,
 * URL, user and password to the five fields of the base export config. These four values live in
 * persistent fields 5 to 8, read and written through the transaction's change manager with indices
 * counted from that offset. They come in from the panel or from XML, go out to the panel, to XML
 * and to copies, and feed the JDBC config built for the export. The class also trims the
 * consolidation unit list down to its top-most units and registers a daily update job when the XML
 * asks for one.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms;

import com.calnolio.common.dom.taskmanagement.elements.RDBMSExportJobElement;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.sarah.database.report.ReportConfig;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.server.task.taskmanagement.TaskManagementConfig;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.report.export.database.AbstractDBExportConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Password;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class RDBMSExportConfig extends AbstractDBExportConfig implements DefaultObjectGraphMember {
    
    /**
     * Single client section class name, passed to DPSectionJavaClassNameInfo by
     * getDPSectionJavaClassNames.
     */
    private static String[] dpSectionClassNames = { "com.calnolio.summa.client.sections.report.RDBMSExportDPSection"};
    
    /**
     * Backing Java fields for persistent indices 5 to 8, touched directly only by the _ln_ field
     * methods; the rest of the class goes through readConfigField and writeConfigField.
     */
    private String driverJavaClassName;
    private String url;
    private String userName;
    private Password password;
    
    // indices of this config's own fields, relative to the fields of the super config
    private static int driverIndex = 0;
    private static int urlIndex = 1;
    private static int userIndex = 2;
    private static int passwordIndex = 3;
    private static int reservedIndex = 4;

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public RDBMSExportConfig(ReportNode reportNode) {
        super(reportNode);
        Transaction tx = Transaction.current();
        // Starts the password as Password.NIL so createDatabaseConfig and getLNXMLElement, which
        // call stringValue on it, have an object to work on when no password was ever set.
        writeConfigField(Password.NIL, passwordIndex, tx);
    }


    public RDBMSExportConfig(LNElement fromXmlElement, ReportNode reportNode) {
        super(fromXmlElement, reportNode);
        Transaction tx = Transaction.current();
        // Sets the NIL default first; readXmlSettings then overwrites it with the password decoded
        // from the XML and may also register a daily update job.
        writeConfigField(Password.NIL, passwordIndex, tx);
        readXmlSettings(fromXmlElement, reportNode);
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates the builder associated to the report.
     * 
     * @param reportExecutor The executor of the report
     * @return The created builder object
     */
    public ReportBuilder createReportBuilder(ReportExecutor reportExecutor) {
        // The builder gets only this node's OID and the executor, not the config object itself.
        return new RDBMSExportBuilder(getNodeOID(), reportExecutor);
    }
    
    /**
     * Creates the logical connection object.
     * 
     * @return The created logical connection object
     */
    JDBCDatabaseConfig createDatabaseConfig() {
        Transaction tx = Transaction.current();
        // Reads all four fields in the current transaction and unwraps the password to plain text,
        // so the password field must hold a Password object, not null.
        return new JDBCDatabaseConfig((String)readConfigField(driverIndex, tx), (String)readConfigField(urlIndex, tx), (String)readConfigField(userIndex, tx), ((Password)readConfigField(passwordIndex, tx)).stringValue());
    }
    
    /**
     * Returns the names of the mandantary DPSection.
     * 
     * @return The names of the mandantary DPSections.
     */
    public DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(true, dpSectionClassNames);
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Panel methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Fills the panel with the current values.
     * 
     * @param data The panel data to fill
     */
    @Override
    public void fillPanelData(Map<String, Object> data) {
        Transaction tx = Transaction.current();
        
        // Base fields go in first; the four keys below must match the ones doSetPanelData reads
        // back.
        super.fillPanelData(data);
        data.put("driver", (String)readConfigField(driverIndex, tx));
        data.put("url", (String)readConfigField(urlIndex, tx));
        data.put("user", (String)readConfigField(userIndex, tx));
        // The password reaches the panel as a Password object, not as a string.
        data.put("password", (Password)readConfigField(passwordIndex, tx));
    }
    
    /**
     * Stores the given panel values in this config.
     */
    @Override
    protected void doSetPanelData(Map<String, Object> data) {
        Transaction tx = Transaction.current();
        
        // Each value is cast to its type, so a map holding another type under these keys throws
        // ClassCastException, and a missing key writes null.
        super.doSetPanelData(data);
        writeConfigField((String)data.get("driver"), driverIndex, tx);
        writeConfigField((String)data.get("url"), urlIndex, tx);
        writeConfigField((String)data.get("user"), userIndex, tx);
        writeConfigField((Password)data.get("password"), passwordIndex, tx);
    }
    
    /**
     * Copies the settings of this config to a new instance.
     * 
     * @param reportNode The report node to the new config
     * @return The new config
     */
    public ReportConfig createCopy(ReportNode reportNode) {
        Transaction tx = Transaction.current();
        
        // The copy starts with a NIL password; then the base settings and these four fields are
        // written into it in the current transaction.
        RDBMSExportConfig copy = new RDBMSExportConfig(reportNode);
        super.createCopy(copy);
        copy.writeConfigField((String)readConfigField(driverIndex, tx), driverIndex, tx);
        copy.writeConfigField((String)readConfigField(urlIndex, tx), urlIndex, tx);
        copy.writeConfigField((String)readConfigField(userIndex, tx), userIndex, tx);
        // Passes on the Password reference as read; no new Password is built here.
        copy.writeConfigField((Password)readConfigField(passwordIndex, tx), passwordIndex, tx);
        return copy;
    }
    
    
    public int getReportMetaInfoID() {
        return ReportMetaInfo.RDBMSExport.getID();
    }
    
    @Override
    public List<OrganisationElement> getConsolidatableList()  {
        // Keeps only top-most units: a unit is dropped if any ancestor, however far up, is also in
        // the base list. With A, B under A and C under B, only A remains; with just A and C, C is
        // still dropped because A is its grandparent. The base list's order is kept.
        List<OrganisationElement> res = new ArrayList<OrganisationElement>();
        List<OrganisationElement> consos = super.getConsolidatableList();
        
        for (OrganisationElement conso : consos) {
            boolean parentContained = hasAncestorInList(consos, conso);
            
            if (!parentContained)
                res.add(conso);
        }
        
        return res;
    }
    
    /**
     * Checks if the configuration is complete, i.e. all required fields available.
     * 
     *@return Indicates, if all required fields contain data.
     */
    @Override
    public boolean configurationComplete() {
        Transaction tx = Transaction.current();
        
        // Driver, URL and user are checked in that order, and both null and the empty string count
        // as missing; the password is not checked, so an empty password passes.
        if (!super.configurationComplete())
            return false;
        
        if ((String)readConfigField(driverIndex, tx) == null)
            return false;
        
        if (((String)readConfigField(driverIndex, tx)).equals(""))
            return false;
        
        if ((String)readConfigField(urlIndex, tx) == null)
            return false;

        if (((String)readConfigField(urlIndex, tx)).equals(""))
            return false;
        
        if ((String)readConfigField(userIndex, tx) == null)
            return false;

        if (((String)readConfigField(userIndex, tx)).equals(""))
            return false;
        
        return true;
    }
    
    /**
     * Finds out if the given list contains a consolidation unit in the parents hierarchy of the given consolidation unit
     * 
     * @param consos A list of consolidation units
     * @param conso The consolidation unit object
     * @return True, if an ancestor of the consolidation unit is contained in the list
     */
    private boolean hasAncestorInList(List<OrganisationElement> consos, OrganisationElement conso) {
        // Tests only the ancestors, never the unit itself, walking up via getParent_2 until a unit
        // has no parent. Each step is a List.contains scan, so matching follows
        // OrganisationElement.equals.
        OrganisationElement parent = conso.getChildParentSupport().getParent_2();
        
        while (parent != null) {
            if (consos.contains(parent))
                return true;
            
            parent = parent.getChildParentSupport().getParent_2();
        }
        return false;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // XML integration
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Returns the configuration as XML element.
     * 
     * @param name The name of the element
     * @return The XML element
     */
    @Override
    public LNElement getLNXMLElement(String name) {
        Transaction tx = Transaction.current();
        
        LNElement self = super.getLNXMLElement(name);
        
        // Driver and URL are written as they are, while user and password go through
        // ParserJDBCConnection.encode, which readXmlSettings reverses with decode, so both sides
        // must change together.
        self.setAttribute("driver", XMLUtil.toString((String)readConfigField(driverIndex, tx)));
        self.setAttribute("url", XMLUtil.toString((String)readConfigField(urlIndex, tx)));
        self.setAttribute("user", XMLUtil.toString(ParserJDBCConnection.encode((String)readConfigField(userIndex, tx))));
        // Unwraps the password to a string before encoding, which relies on the field holding a
        // Password.
        self.setAttribute("password", XMLUtil.toString(ParserJDBCConnection.encode(((Password)readConfigField(passwordIndex, tx)).stringValue())));
        return self;
    }
    
    /**
     * Converts the XML configuration to this instance.
     * 
     * @param fromXmlElement The LNElement containing the configuration. 
     */
    private void readXmlSettings(LNElement fromXmlElement, ReportNode reportNode) {
        Transaction tx = Transaction.current();
        
        // Attribute names must match those written by getLNXMLElement.
        writeConfigField(XMLUtil.getString(fromXmlElement, "driver"), driverIndex, tx);
        writeConfigField(XMLUtil.getString(fromXmlElement, "url"), urlIndex, tx);
        writeConfigField(ParserJDBCConnection.decode(XMLUtil.getString(fromXmlElement, "user")), userIndex, tx);
        // The decoded string is wrapped back into a Password.
        writeConfigField(Password.valueOf(ParserJDBCConnection.decode(XMLUtil.getString(fromXmlElement, "password"))), passwordIndex, tx);

        LNElement dailyUpdateElement = fromXmlElement.getChild("DailyUpdate");
        // Boolean.valueOf yields true only for the text true in any letter case; any other value,
        // null included, or a missing DailyUpdate child leaves the job off.
        boolean dailyUpdateActive = dailyUpdateElement != null && Boolean.valueOf(dailyUpdateElement.getValue("execute")).booleanValue();
        
        if (dailyUpdateActive){
            // Registers a legacy job with the shared task management config, keyed by the current
            // database's model key, the report node's object ID and its name.
            RDBMSExportJobElement.RDBMSExportConfigContainer config = new RDBMSExportJobElement.RDBMSExportConfigContainer(DatabaseAccess.current().getModelKey(), reportNode.getObjectID(), reportNode.getNameData().toString());
            TaskManagementConfig.getInstance().addLegacyRDBMSJobElementForDatabase(config);
        }
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Persistent field access
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 4 belong to the base class; 5 to 8 map to driver, URL, user and password,
        // matching driverIndex to passwordIndex plus 5. Any index from 9 up throws
        // IllegalStateException.
        if (index < 5) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 5) {
            case 0: return driverJavaClassName;
            case 1: return url;
            case 2: return userName;
            case 3: return password;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    
    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Same index layout as _ln_getFieldValue; the casts throw ClassCastException for a value
        // of the wrong type.
        if (index < 5) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 5) {
            case 0: driverJavaClassName = (String) value; return;
            case 1: url = (String) value; return;
            case 2: userName = (String) value; return;
            case 3: password = (Password) value; return;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Five inherited fields plus the four declared here; it must stay in step with the switch
        // statements if a field is added.
        return 9;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 5) {
            return super._ln_getFieldName(index);
        }
        // The names returned are the Java field names, not the panel or XML keys.
        switch (index - 5) {
            case 0: return "driverJavaClassName";
            case 1: return "url";
            case 2: return "userName";
            case 3: return "password";
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 5) {
            return super._ln_isSwappedField(index);
        }
        // None of the four fields is kept as swap data.
        switch (index - 5) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            case 3: return false;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

	private Object readConfigField(int index, Transaction tx) {
		// Adds the offset of 5, so callers pass relative indices 0 to 3, and reads through the
		// transaction's change manager instead of the Java field.
		return _ln_getChangeManager(tx).getFieldValue(this, index + 5, tx);
	}
	
	private void writeConfigField(Object newValue, int index, Transaction tx) {
		// Writes through the change manager with the same offset of 5; every field change in this
		// class other than the _ln_ setter takes this path.
		_ln_getChangeManager(tx).setFieldValue(this, index + 5, newValue, tx);
	}

	@SuppressWarnings("unused")
	private Object readSwapField(int index, Transaction tx) {
		return tx.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	@SuppressWarnings("unused")
	private void writeSwapField(Object newValue, int index, Transaction tx) {
		tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data)newValue);
	}
	
    /**
     * Constructors for restoring from the database log or a snapshot; unlike the others, they
     * neither write a NIL password nor read XML.
     */
    public RDBMSExportConfig(LogConstructorElement dbLog) {
        super(dbLog);
    }

    public RDBMSExportConfig(InstanceConstructorElement snapshotElement) {
        super(snapshotElement);
    }
}
