package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy.OldSaldoSwitchLegacyFactory;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds value percentage configurations keyed by their owner for one FinancialPositionModel. An
 * owner without an entry inherits the configuration of its nearest configured parent. It listens
 * for the death of keys and base value holders, and for parent position changes.
 */
public class ValuePercentageManager

extends DefaultIdentifiable

implements PersistentPropertyChangeListener, DefaultObjectGraphMember

	{
	/**
	 * The configuration entries, keyed by their owner. This is the Persistent variant of
	 * 
	 * <CODE>PersistentHashMap&lt;ValuePercentageConfigurationOwner,ValuePercentageConfiguration&gt; 
	 * 
	 * </CODE>.
	 * 
	 * <br>
	 * This field is initialized by the constructors taking a
	 * <CODE>FinancialPositionModel</CODE>.
	 */
	private PersistentMap<ValuePercentageConfigurationOwner,ValuePercentageConfiguration> configurations;
	
	/**
	 * The unique owner of this
	 * 
	 * <CODE>ValuePercentageManager</CODE>
	 * 
	 * .
	 */
	@NotNull	
	private FinancialPositionModel owner;
	
	/** the index of the first non trivial field */
	private static int firstFieldIndex=0;
	
	/** the index of the second non trivial field */
	private static int secondFieldIndex=1;
	
	/** the index of the third non trivial field */
	private static int thirdFieldIndex=2;
	
	ValuePercentageManager(@NotNull	FinancialPositionModel	owner)
		{
		configurations=new PersistentHashMap<>();
		this.owner=owner;
		}
	
	ValuePercentageManager(@NotNull	FinancialPositionModel	owner,LNElement	xmlData)
		{
		super(xmlData);
		// The map must exist before restoreConfigurationsFromXML, because the finalizers it
		// schedules put entries into it.
		configurations=new PersistentHashMap<>();
		this.owner=owner;
		restoreConfigurationsFromXML(xmlData);
		}
	
	@Override
	@Nullable
	public Set<Permission> getWriteAccessPermissions()
		{
		// Write permissions are those of the owning position model.
		return owner.getWriteAccessPermissions();
		}
	
	@Override
	protected void doKill(Set<OptionalStructureChangeHint>	hints)
		{
		super.doKill(hints);
		}
	
	protected void fillWithKillRejectingReasons(	@NotNull
	List<MediaBlock>	reasonTextBlocks)
		{
		}
	
	/**
	 * Set the ValuePercentageConfigurationContainer value for the given
	 * 
	 * <CODE>ValuePercentageConfigurationOwner</CODE>
	 * 
	 * . The parameter
	 * 
	 * <CODE>configurationContainer</CODE>
	 * 
	 * may be
	 * 
	 * <CODE>
	 * null</CODE>
	 * 
	 * to remove the value from the map. A container that is derived by its parent also
	 * removes the value from the map.
	 * 
	 *  @param       valueHolder a value holding object
	 * the object for which this configuration should be applied
	 *  @param       configurationContainer a value percentage configuration
	 * the new configuration container to be set for the given value holder
	 */
	public void setValuePercentageConfiguration(ValuePercentageConfigurationOwner	valueHolder, ValuePercentageConfigurationContainer	configurationContainer)
		{
		setConfigurationFromContainer(valueHolder,configurationContainer,true);
		}
	
	/**
	 * Set the ValuePercentageConfiguration value for the given
	 * 
	 * <CODE>ValuePercentageConfigurationOwner</CODE>
	 * 
	 * . The parameter
	 * 
	 * <CODE>configuration</CODE>
	 * 
	 * may be
	 * 
	 * <CODE>
	 * null</CODE>
	 * 
	 * to remove the value from the map.
	 * 
	 *  @param       valueHolder a value holding object
	 * the object for which this configuration should be applied
	 *  @param       configuration a value percentage configuration
	 * the new configuration object to be set for the given value holder
	 */
	public void setValuePercentageConfiguration(ValuePercentageConfigurationOwner	valueHolder, ValuePercentageConfiguration	configuration)
		{
		putConfiguration(valueHolder,configuration,true);
		}
	
	/**
	 * Fill a map from
	 * 
	 * <CODE>long</CODE>
	 * 
	 * object id of a
	 * 
	 * <CODE>ValuePercentageConfigurationOwner</CODE>
	 * 
	 * to
	 * 
	 * <CODE>ValuePercentageConfigurationContainer</CODE>
	 * 
	 * with the contents of the
	 * 
	 * <CODE>ValuePercentageManager</CODE>
	 * 
	 * .
	 * 
	 *  @param       valuePercentageConfigurationMap map of value percentage configuration preferences
	 * the map that should be filled with the stored configuration objects
	 */
	public void fillValuePercentageConfigurationMap(Map<Long,ValuePercentageConfigurationContainer>	valuePercentageConfigurationMap)
		{
		// Only direct entries are copied, each marked not derived and keyed by the owner's object
		// id. An entry already in the map under the same id is overwritten.
		for(Map.Entry<ValuePercentageConfigurationOwner,ValuePercentageConfiguration>	configurationEntry:configurations.entrySet())
			valuePercentageConfigurationMap.put(configurationEntry.getKey().getObjectID(),configurationEntry.getValue().createContainer(false));
		}
	
	/**
	 * Return a ValuePercentageConfigurationContainer value for the given
	 * 
	 * <CODE>ValuePercentageConfigurationOwner</CODE>
	 * 
	 * or its nearest parent that has one, or a default not calculated container if no
	 * configuration could be found
	 * 
	 *  @param       valueHolder a value holding object
	 * the object for which this configuration should be applied
	 *  @return      the configuration container for the given owner
	 */
	public ValuePercentageConfigurationContainer getValuePercentageConfigurationContainer(ValuePercentageConfigurationOwner	valueHolder)
		{
		ValuePercentageConfiguration	configuration;
		ValuePercentageConfigurationOwner	currentOwner;
		boolean	derivedByParent;
		
		configuration=null;
		derivedByParent=false;
		currentOwner=valueHolder;
		
		// Walk from the holder up its parent chain and stop at the first owner with its own entry.
		// derivedByParent turns true after the first step up, so only a direct entry of
		// valueHolder gives false. If the holder has no entry but its parent has one, the parent's
		// configuration comes back marked derived. A null valueHolder gives the default container
		// with derivedByParent false.
		while(currentOwner!=null)
			{
			configuration=configurations.get(currentOwner);
			
			if(configuration!=null)
				break;
			
			currentOwner=currentOwner.getParentValuePercentageOwner();
			
			derivedByParent=true;
			}
		
		if(configuration==null)
			return(ValuePercentageConfigurationContainer.createDefaultNotCalculated(derivedByParent));
		
		return(configuration.createContainer(derivedByParent));
		}
	
	public void propertyChange(	PersistentNotificationKey	key,	PropertyChangeEvent	event)
		{
		// Only parent position changes are handled. The casts assume a DefaultPropertyChangeEvent
		// whose owner is a ValuePercentageConfigurationOwner and whose values are
		// FinancialPositions.
		if(event.getPropertyName().equals("ParentPositionChangeProperties.property_parentPositionChange"))
			{
			DefaultPropertyChangeEvent	propertyChange;
			
			propertyChange=(DefaultPropertyChangeEvent)event;
			handleParentPositionChange((ValuePercentageConfigurationOwner)propertyChange.getOwner(),(FinancialPosition)propertyChange.getOldValue(),(FinancialPosition)propertyChange.getNewValue());
			}
		}
	
	@Override
	public void register(ListenerRegistrationHelper	h)
		{
		// Both the owners and the base value holders are registered because subjectKilled drops an
		// entry when either of them is killed.
		h.registerAll(configurations.keySet());
		
		for(ValuePercentageConfiguration configuration:configurations.values())
			h.register(configuration.getBaseValueHolder());
		}
	
	public void subjectKilled(PersistentListenerSubject	subject)
		{
		Set<ValuePercentageConfigurationOwner>	keysToRemove;
		keysToRemove=new HashSet<ValuePercentageConfigurationOwner>();
		
		// check if there is a key which is the killed subject or if there is a baseValueHolder
		// which is the killed subject
		for(Map.Entry<ValuePercentageConfigurationOwner,ValuePercentageConfiguration>	entry:configurations.entrySet())
			if(Util.equals(entry.getKey(),subject)||Util.equals(entry.getValue().getBaseValueHolder(),subject))
				keysToRemove.add(entry.getKey());
		
		// i should have been notified by at least one potential source
		if(keysToRemove.isEmpty())
			throw new RuntimeException("i was notified of death of unregistered object "+subject);
		
		for(ValuePercentageConfigurationOwner	key:keysToRemove)
			{
			configurations.remove(key);
			
			NotificationHandler.current().schedule(new IdentifiableRemoveEvent(getNotificationKey(),this,key,-1));
			}
		
		fireListenerModified();
		}
	
	Map<ValuePercentageConfigurationOwner,ValuePercentageConfiguration> getConfigurationsCopy()
		{
		// A shallow copy. Putting into or removing from it leaves the manager's map unchanged.
		return new HashMap<>(configurations);
		}
	
	/**
	 * Handle a change in parent position by deleting the configuration from the old manager,
	 * if the new parent belongs to a different value percentage manager
	 * 
	 *  @param       valueHolder a value holding object
	 * the object for which this configuration should be applied
	 *  @param       oldParent the old parent financial position
	 * the old parent financial position
	 *  @param       newParent the new parent financial position
	 * the new parent financial position
	 */
	private static void handleParentPositionChange(	ValuePercentageConfigurationOwner	valueHolder,	FinancialPosition	oldParent,	FinancialPosition	newParent)
		{
		// only a move between two different managers removes the configuration from the old one
		if(oldParent==null)
			return;
		
		ValuePercentageManager	oldValuePercentageManager;
		
		oldValuePercentageManager=oldParent.getPositionModel().getValuePercentageManager();
		
		if(newParent==null)
			return;
		
		ValuePercentageManager	newValuePercentageManager;
		
		newValuePercentageManager=newParent.getPositionModel().getValuePercentageManager();
		
		// Nothing is removed when the holder only moves within the same manager. Both parents must
		// be non-null to get this far. notifyOwnerPosition is false here, as putConfiguration
		// requires for parent changes.
		if(Util.equals(newValuePercentageManager,oldValuePercentageManager))
			return;
		
		oldValuePercentageManager.putConfiguration(valueHolder,null,false);
		}
	
	private void setConfigurationFromContainer(	ValuePercentageConfigurationOwner			valueHolder,
												ValuePercentageConfigurationContainer	configurationContainer,
												boolean									notifyOwnerPosition)
		{
		ValuePercentageConfiguration	newConfiguration;
		
		// A container derived by its parent maps to removal, the same as null. An inherited value
		// is never stored as the holder's own entry, so a later parent change still reaches it.
		if(configurationContainer==null)
			newConfiguration=null;
		else if(configurationContainer.isDerivedByParent())
			newConfiguration=null;
		else
			newConfiguration=new ValuePercentageConfiguration(configurationContainer);
		
		putConfiguration(valueHolder,newConfiguration,notifyOwnerPosition);
		}
	
	/**
	 * Put a configuration object into the configurations map for a given balance owner, or
	 * remove the entry if the configuration is
	 * <CODE>
	 * null</CODE>
	 * .
	 * <CODE>
	 * notifyOwnerPosition</CODE>
	 * 
	 * must be
	 * 
	 * <CODE>
	 * false</CODE>
	 * 
	 * , if the configuration is changed because of a parent position change.
	 * 
	 *  @param       valueHolder the balance owner for which to set the given configuration
	 *  @param       configuration the configuration object to set for the balance owner
	 *  @param       notifyOwnerPosition flag, whether the owner should schedule a model edit event
	 * if
	 * 
	 * <CODE>
	 * true</CODE>
	 * 
	 * , the owner is notified
	 */
	private void putConfiguration(	ValuePercentageConfigurationOwner	valueHolder,
									ValuePercentageConfiguration		configuration,
									boolean	notifyOwnerPosition)
		{
		// A null configuration removes the entry and schedules a remove event, while a non-null
		// one replaces any existing entry and schedules an insert event. In both cases the
		// listeners are marked modified at the end.
		if(configuration==null)
			{
			configurations.remove(valueHolder);
		
			NotificationHandler.current().schedule(new IdentifiableRemoveEvent(getNotificationKey(),this,valueHolder,-1));
			}
		else
			{
			configurations.put(valueHolder,configuration);
		
			NotificationHandler.current().schedule(new IdentifiableInsertEvent(getNotificationKey(),this,valueHolder,-1));
			}
		
		// The owner gets a model edit event only when the caller asks for it. Parent changes and
		// XML restore pass false.
		if(notifyOwnerPosition)
			valueHolder.scheduleModelEditEvent();
		
		fireListenerModified();
		}
	
	/**
	 * Restore the stored configuration objects from a given XML.
	 * 
	 *  @param       element the XML element to restore from
	 */
	private void restoreConfigurationsFromXML(LNElement	element)
		{
		XMLImportIdentifiableSetter<ValuePercentageManager,ValuePercentageConfigurationOwner>	setter;
		
		// make sure the legacy value percentage finalizer exists before restoring
		 LegacyValuePercentageFolderFinalizer.getOrCreateFinalizer();
		
		for(LNElement configurationElement:element.getChildren("configurationEntry"))
			{
			ValuePercentageConfiguration	configuration;
			
			// The configuration is built now, but its owner is set later by a finalizer. The owner
			// is given only as an OID and is resolved when the finalizer runs.
			configuration=new ValuePercentageConfiguration(configurationElement.getChild("valuePercentageConfiguration"));
			setter=new XMLImportIdentifiableSetter<ValuePercentageManager,ValuePercentageConfigurationOwner>(this,configurationElement,"valueHolderOID")
				{
				@Override
				protected void set(	ValuePercentageManager									thisInstance,
									ValuePercentageConfigurationOwner	restoredObject)
					{
					// false: restoring from XML schedules no model edit event on the owner.
					thisInstance.putConfiguration(restoredObject,configuration,false);
					}
				};
				
			// OIDs of legacy saldo switch master accounts resolve through the import mapping of
			// the master's first account. Every other OID makes this function return null.
			setter.setResolveOIDFunction(oid -> {
				// legacy saldo switch master accounts resolve to the mapped account of their first element
				if (OldSaldoSwitchLegacyFactory.isSaldoSwitchMasterAccountOID(oid)) {
					return (ValuePercentageConfigurationOwner) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(
						OldSaldoSwitchLegacyFactory.getSaldoSwitchAccountsForMaster(oid).getElement1());
				} else {
					return null;
				}

			});
			
			FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().addFinalizer(setter);
			}
		}
	
	protected LNElement getLNXMLElement(String	elementName,	boolean	forPersistence)
		{
		LNElement configurationElement;
		LNElement result;
		
		result=super.getLNXMLElement(elementName,forPersistence);
		
		// The element and attribute names written here must match the ones read in
		// restoreConfigurationsFromXML.
		for(Map.Entry<ValuePercentageConfigurationOwner,ValuePercentageConfiguration>	entry:configurations.entrySet())
			{
			configurationElement=new LNElement("configurationEntry");
			configurationElement.setAttribute("valueHolderOID",XMLUtil.toString(entry.getKey().getObjectID()));
			configurationElement.addChild(entry.getValue().getXMLElement("valuePercentageConfiguration"));
			
			result.addChild(configurationElement);
			}
		
		return(result);
		}
	
	/**
	 * Returns the value of the given field
	 *
	 *  @param       fieldIdx index of the field to read
	 *  @return      the value of the field as an Object
	 */
	public Object _ln_getFieldValue(	int	fieldIdx)
		{
		// Indices 0 to 2 belong to the superclass. This class adds 3 for configurations and 4 for
		// owner. These values must agree with _ln_getFieldCount and with the other _ln_ switch
		// methods.
		if(fieldIdx<3)
			return(super._ln_getFieldValue(fieldIdx));
		
		switch(fieldIdx-3)
			{
			case 0:
				return(configurations);
			case 1:
				return(owner);
			default:
				throw new IllegalStateException("wrong index: "+fieldIdx);
			}
		}
	
	/**
	 * Sets the value of the given field to the given value.
	 *
	 *  @param       fieldIdx index of the field to write
	 *  @param       val the value of the field as an Object
	 */
	public void _ln_setFieldValue(	int	fieldIdx,	Object	val)
		{
		if(fieldIdx<3)
			{
			super._ln_setFieldValue(fieldIdx,val);
			return;
			}
		
		switch(fieldIdx-3)
			{
			case 0:
				configurations=(PersistentMap<ValuePercentageConfigurationOwner,ValuePercentageConfiguration>)val;
				return;
			case 1:
				owner=(FinancialPositionModel)val;
				return;
			default:
				throw new IllegalStateException("wrong index: "+fieldIdx);
			}
		}
	
	/**
	 * Returns the total number of fields in the class.
	 *
	 *  @return      the number of declared fields in the class with fields of parent classes
	 */
	public int _ln_getFieldCount()
		{
		// Three superclass fields plus configurations and owner.
		return(5);
		}
	
	/**
	 * Returns a descriptive name for a field.
	 *
	 *  @param       fieldIdx the index of a field
	 *  @return      the name of the field for debugging purpose
	 */
	public String _ln_getFieldName(	int	fieldIdx)
		{
		if(fieldIdx<3)
			return(super._ln_getFieldName(fieldIdx));
		
		switch(fieldIdx-3)
			{
			case 0:
				return("configurations");
			case 1:
				return("owner");
			default:
				throw new IllegalStateException("wrong index: "+fieldIdx);
			}
		}
	
	/**
	 * Returns true for fields that contain a DefaultSwapProxy
	 *
	 *  @param       fieldIdx the index of a field
	 *  @return      whether the field is swapped
	 */
	public boolean _ln_isSwappedField(	int	fieldIdx)
		{
		if(fieldIdx<3)
			return(super._ln_isSwappedField(fieldIdx));
		
		switch(fieldIdx-3)
			{
			case 0:
				return(false);
			case 1:
				return(false);
			default:
				throw new IllegalStateException("wrong index: "+fieldIdx);
			}
		}
	
	/**
	 * Returns the contents of a managed field through the change manager.
	 *
	 *  @param       fieldIdx the index of the field, relative to the fields of this class
	 *  @param       txn the transaction to read in
	 *  @return      the value of the field
	 */
	private Object readManagedField(	int 						fieldIdx,
										Transaction 				txn)
		{
		// fieldIdx is relative to this class. The offset of 3 turns it into the absolute index
		// used by _ln_getFieldValue.
		return(_ln_getChangeManager(txn).getFieldValue(this,fieldIdx+3,txn));
		}
	
	/**
	 * Writes an object value into a managed field through the change manager.
	 *
	 *  @param       value the new value of the field
	 *  @param       fieldIdx the index of the field, relative to the fields of this class
	 *  @param       txn the transaction to write in
	 */
	private void writeManagedField(	Object 						value,
									int 						fieldIdx,
									Transaction 				txn)
		{
		_ln_getChangeManager(txn).setFieldValue(this,fieldIdx+3,value,txn);
		}
	
	/**
	 * retrieves a field which must be a DefaultSwapProxy
	 *
	 *  @param       fieldIdx the index of a field
	 *  @param       txn the transaction to read in
	 *  @return      the swapped data
	 */
	private Object readSwappedField(	int	fieldIdx,	Transaction	txn)
		{
		// The offset here comes from the superclass field count rather than the literal 3 used by
		// the managed field accessors.
		return(txn.readSwapData(this,fieldIdx+super._ln_getFieldCount()));
		}
	
	/**
	 * writes a field which must be a DefaultSwapProxy
	 *
	 *  @param       value the data to write
	 *  @param       fieldIdx the index of a field
	 *  @param       txn the transaction to write in
	 */
	private void writeSwappedField(	Object	value,	int	fieldIdx,	Transaction	txn)
		{
		txn.writeSwapData(this,fieldIdx+super._ln_getFieldCount(),(Data)value);
		}
	
	public ValuePercentageManager(LogConstructorElement	lce)
		{
		super(lce);
		}
	
	public ValuePercentageManager(InstanceConstructorElement	ice)
		{
		super(ice);
		}
	
	}
