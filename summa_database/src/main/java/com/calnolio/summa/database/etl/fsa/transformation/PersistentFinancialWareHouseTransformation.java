package com.calnolio.summa.database.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transformation.AdjustBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustPostingTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.CounterBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.FinancialWarehouseTransformationContainer;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfigType;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent container for financial warehouse transformation configurations. Persistent
 * counterpart of the {@link FinancialWarehouseTransformationContainer}.
 */
@Persistent
public class PersistentFinancialWareHouseTransformation extends DefaultPersistentObject
        implements DefaultObjectGraphMember {

    /**
     * Name of the configuration.
     */
    private String configurationName;
    /**
     * Persistent transformation configuration container.
     */
    private PersistentTransformationConfiguration transformationConfiguration;

    /**
     * Creates a new persistent transformation configuration and sets all values from the
     * specified transient container.
     * 
     * @param transientContainer
     *            Transient container to set this configuration up with.
     */
    public PersistentFinancialWareHouseTransformation(FinancialWarehouseTransformationContainer transientContainer) {
        Transaction txn = Transaction.current();
        this.setConfigurationName(transientContainer.getName(), txn);
        TransformationConfiguration transientTransformationConfig = transientContainer.getTransformationConfiguration();
        // The type decides which persistent subclass wraps the transient configuration. Each cast
        // relies on getTransformationConfiguration returning the class that matches its own
        // reported type; a mismatch throws ClassCastException. A new TransformationConfigType
        // constant needs a case here, in the type constructor and in loadFromXml, or it ends in
        // the default branch.
        switch(transientTransformationConfig.getTransformationConfigType()) {
            case ADJUST_POSTING:
            this.setTransformationConfiguration(new PersistentAdjustPostingTransformationConfiguration((AdjustPostingTransformationConfiguration) transientTransformationConfig), txn);
                break;
            case COUNTER_BOOKINGLINE:
            this.setTransformationConfiguration(new PersistentCounterBookingLineTransformationConfiguration((CounterBookingLineTransformationConfiguration) transientTransformationConfig), txn);
                break;
            case ADJUST_BOOKINGLINE:
            this.setTransformationConfiguration(new PersistentAdjustBookingLineTransformationConfiguration((AdjustBookingLineTransformationConfiguration) transientTransformationConfig), txn);
                break;
            default:
                // Reached only by an enum constant that has no case above; the same message is
                // used in all three switches.
                throw new IllegalArgumentException("snh: unknown enum value!");
        }
    }

    /**
     * Creates a new persistent transformation configuration and sets all values from per
     * default. Only the TransformationConfigType is stored in the persistent container.
     * 
     * @param transformationConfigType
     *            Persistent transformation configuration container.
     */
    public PersistentFinancialWareHouseTransformation(TransformationConfigType transformationConfigType) {

        Transaction txn = Transaction.current();
        // The defaults come from the type's own createNewContainer. The switch uses the argument
        // rather than the container's reported type, so each cast holds only if createNewContainer
        // returns the matching class. No configuration name is set by this constructor.
        TransformationConfiguration transientTransformationConfig = transformationConfigType.createNewContainer();
        switch(transformationConfigType) {
            case ADJUST_POSTING:
            this.setTransformationConfiguration(new PersistentAdjustPostingTransformationConfiguration((AdjustPostingTransformationConfiguration) transientTransformationConfig), txn);
                break;
            case COUNTER_BOOKINGLINE:
            this.setTransformationConfiguration(new PersistentCounterBookingLineTransformationConfiguration((CounterBookingLineTransformationConfiguration) transientTransformationConfig), txn);
                break;
            case ADJUST_BOOKINGLINE:
            this.setTransformationConfiguration(new PersistentAdjustBookingLineTransformationConfiguration((AdjustBookingLineTransformationConfiguration) transientTransformationConfig), txn);
                break;
            default:
                throw new IllegalArgumentException("snh: unknown enum value!");
        }
    }

    /**
     * Creates a new persistent container for financial warehouse transformation
     * configuration from an xml configuration element.
     * 
     * @param configElement
     *            Xml element to load the transformation configuration from.
     */
    public PersistentFinancialWareHouseTransformation(LNElement configElement) {
        loadFromXml(configElement);
    }

    /**
     * Creates a transient container for this persistent configuration.
     * 
     * @return Transient container for this configuration.
     */
    public FinancialWarehouseTransformationContainer createContainer() {
        Transaction txn = Transaction.current();
        // Each call builds a new transient configuration through the persistent one's
        // createContainer. Edits to the returned container therefore do not reach the stored
        // object.
        return new FinancialWarehouseTransformationContainer(this.getConfigurationName(txn), this.getTransformationConfiguration(txn).createContainer());
    }

    /**
     * Creates an xml element representing this configuration.
     * 
     * @param tagName
     *            Tag name for the created xml element.
     * @return XML element containing all configuration data.
     */
    @Override
    public LNElement getXMLElement(String tagName) {
        Transaction txn = Transaction.current();
        LNElement xmlElement = new LNElement(tagName);

        xmlElement.setAttribute("configurationName", XMLUtil.toString(this.getConfigurationName(txn)));

        // The tag "TransformationConfiguration" is what loadFromXml looks up with getChild; both
        // must change together.
        xmlElement.addChild(this.getTransformationConfiguration(txn).getXMLElement("TransformationConfiguration"));

        return xmlElement;
    }

    public TransformationConfigType getTransformationConfigType() {
        Transaction txn = Transaction.current();
        // The type is stored as the constant's name string. Renaming a TransformationConfigType
        // constant makes valueOf throw IllegalArgumentException for existing stored data and XML.
        return TransformationConfigType.valueOf(this.getTransformationConfiguration(txn).getConfigTypeName());
    }
    
    public String getConfigurationName() {
        Transaction txn = Transaction.current();
        return this.getConfigurationName(txn);
    }

    /**
     * Creates this persistent container's data from a xml element created by
     * {@link #getXMLElement(String)}.
     * 
     * @param inputXML
     *            Input xml element containing all configuration data for this object.
     */
    private void loadFromXml(LNElement inputXML) {
        Transaction txn = Transaction.current();
        String configurationName = XMLUtil.getString(inputXML, "configurationName");

        this.setConfigurationName(configurationName, txn);
        
        LNElement xmlTransformationConfiguration = inputXML.getChild("TransformationConfiguration");
        
        // The type is read from the nested element, where
        // PersistentTransformationConfiguration.getXMLElement writes it, not from this element.
        // Enum valueOf throws IllegalArgumentException for a name that is not a constant, before
        // the switch is reached.
        TransformationConfigType transformationConfigType = TransformationConfigType.valueOf(XMLUtil.getString(xmlTransformationConfiguration, "transformationConfigurationType"));
        switch(transformationConfigType) {
            case ADJUST_POSTING:
                this.setTransformationConfiguration(new PersistentAdjustPostingTransformationConfiguration(xmlTransformationConfiguration), txn);
            break;
            case COUNTER_BOOKINGLINE:
                this.setTransformationConfiguration(new PersistentCounterBookingLineTransformationConfiguration(xmlTransformationConfiguration), txn);
            break;
            case ADJUST_BOOKINGLINE:
                this.setTransformationConfiguration(new PersistentAdjustBookingLineTransformationConfiguration(xmlTransformationConfiguration), txn);
            break;
            default:
                throw new IllegalArgumentException("snh: unknown enum value!");
        }
    }

    /**
     * Getter for configurationName.
     * 
     * @return Name of the configuration.
     */
    private String getConfigurationName(Transaction txn) {
        return (String) this.getField(configurationNameIndex, txn);
    }

    /**
     * Sets the configurationName.
     * 
     * @param configurationName
     *            New name for the configuration.
     */
    private void setConfigurationName(String configurationName, Transaction txn) {
        this.setField(configurationName, configurationNameIndex, txn);
    }

    /**
     * Getter for persistent transformationConfiguration.
     * 
     * @return Persistent transformation configuration container.
     */
    private PersistentTransformationConfiguration getTransformationConfiguration(Transaction txn) {
        return (PersistentTransformationConfiguration) this.getField(transformationConfigurationIndex, txn);
    }

    /**
     * Sets the transformationConfiguration.
     * 
     * @param transformationConfiguration
     *            New persistent transformation configuration container.
     */
    private void setTransformationConfiguration(PersistentTransformationConfiguration transformationConfiguration, Transaction txn) {
        this.setField(transformationConfiguration, transformationConfigurationIndex, txn);
    }

    /**
     * The case numbers here and in the other _ln_ methods must equal the index constants at the
     * end of the class, since getField and setField pass those indices.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return this.configurationName;
            case 1:
                return this.transformationConfiguration;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                this.configurationName = (String) value;
                return;
            case 1:
                this.transformationConfiguration = (PersistentTransformationConfiguration) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of cases handled above; reservedIndex (2) is the next free index.
        return 2;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "configurationName";
            case 1:
                return "transformationConfiguration";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Neither field is kept as swap data.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Reads a field value through the change manager of the given transaction.
     */
    private Object getField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }

    /**
     * Writes a field value through the change manager of the given transaction.
     */
    private void setField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
    }

    private Object getSwappedField(int index, Transaction txn) {
        // Swap slots are offset by the superclass field count; with a superclass count of N, index
        // 0 maps to slot N.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwappedField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Passes straight to the superclass and sets no field itself, unlike the constructors above.
     */
    public PersistentFinancialWareHouseTransformation(LogConstructorElement element) {
        super(element);
    }

    public PersistentFinancialWareHouseTransformation(InstanceConstructorElement element) {
        super(element);
    }

    // =========================================================================
    // INDICES FOR FIELDS
    // =========================================================================

    private final static int configurationNameIndex = 0;
    /**
     * Indices are chained: configurationName 0, transformationConfiguration 1, reservedIndex 2.
     */
    private final static int transformationConfigurationIndex = configurationNameIndex + 1;
    private final static int reservedIndex = transformationConfigurationIndex + 1;
}
