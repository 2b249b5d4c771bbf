/*
 * Models an ETL process node of DOM type whose extra state is a single persistent script parameter
 * configuration. The configuration sits in persistent field slot 9, after the nine slots the
 * superclass uses. Nearly every method reads that slot through the transaction's change manager
 * and then hands work to the configuration or its script nodes. This covers panel data, used
 * objects, kill vetoes, listener registration and XML output. Version checks require each script
 * node to expose an `LN_FWHVersion` variable, and all script nodes must carry the same value.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.etl.fsa.legacy.ScriptNodeHolder;
import com.calnolio.summa.database.model.script.PersistentScriptParameterConfiguration;
import com.calnolio.summa.database.model.script.ScriptNode;
import com.calnolio.summa.database.model.script.ScriptVariableHandler;
import com.calnolio.summa.database.model.susaimport.SuSaImportParameterLegacyHelper;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.UnicodeData;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * ETL process node of type DOM, configured by its script nodes.
 *
 */

public class DOMETLProcessNode
   extends ETLProcessNode
   implements PersistentPropertyChangeListener, ScriptNodeHolder, DefaultObjectGraphMember
{
   /**
    * Backing store for slot 9, written and read only by the `_ln_` field accessors; the other
    * methods reach it through `getNodeField`, which sees the transaction's view.
    */
   private PersistentScriptParameterConfiguration scriptParameterConfiguration;

   /**
    * Index relative to this class's fields; `getNodeField` and `setNodeField` add 9, so index 0
    * addresses absolute slot 9.
    */
   private static int configIndex = 0;
   private static int reservedIndex = 1;

   /**
    * Installs an empty configuration in the current transaction, so the accessors below have a
    * configuration to cast and use.
    */
   public DOMETLProcessNode()
   {
      super();
      Transaction txn = Transaction.current();
      setNodeField(new PersistentScriptParameterConfiguration(), configIndex, txn);
   }

   /**
    * The superclass consumes its part of the element first; `readConfiguration` then fills slot 9
    * from the same element.
    */
   public DOMETLProcessNode(LNElement elem)
   {
      super(elem);
      readConfiguration(elem);
   }

    @Override
    public FolderElement createCopy() {
        Transaction txn = Transaction.current();
        // The no-argument constructor installs an empty configuration, which is replaced below by
        // a copy of this node's configuration.
        DOMETLProcessNode newCopy = new DOMETLProcessNode();
        configureCopy(newCopy);
        PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
        PersistentScriptParameterConfiguration copy = config.createCopy();
        newCopy.setNodeField(copy, configIndex, txn);
        // Runs after the copied configuration is in place, so the notification covers the copy's
        // script nodes.
        newCopy.fireListenerModified();
        return newCopy;
    }

    @Override
    @NotNull
   public Map<String, Object> getPanelData()
   {
      Transaction txn = Transaction.current();
      Map<String, Object> returnValue = super.getPanelData();
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      returnValue.put("scriptNodes", config.createScriptNodeViewList());
      returnValue.put("userDefinedParameterList", config.createScriptParameterList());
      return returnValue;
   }

   @Override
   public void setPanelData(Map panelData)
   {
      Transaction txn = Transaction.current();
      List scriptNodes = ((List) panelData.get("scriptNodes"));
      // Raw, unchecked list from the panel map; `refreshScriptNodes` expects it to hold
      // `ScriptNode` elements.
      refreshScriptNodes(scriptNodes);
      List userParams = ((List) panelData.get("userDefinedParameterList"));
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      config.updateBy(scriptNodes, userParams);
      fireListenerModified();
      super.setPanelData(panelData);
   }

   @Override
   public Set<UsageOwner> getUsedObjects()
   {
      Transaction txn = Transaction.current();
      Set<UsageOwner> returnValue = super.getUsedObjects();
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      returnValue.addAll(config.getScriptNodes());
      fillConnectionNodeUsages(returnValue);
      return returnValue;
   }

   @Override
   public void fillKillingVetos(KillingVetoableSet vetoers)
   {
      Transaction txn = Transaction.current();
      super.fillKillingVetos(vetoers);
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      vetoers.addAll(config.getScriptNodes());
   }

    protected void fillWithKillRejectingReasons(
            @NotNull List<MediaBlock> reasons) {
        //no further checks now
    }

   /**
    * Passes the change event to the configuration, then schedules a model edit event for this
    * node.
    */
   public void propertyChange(PersistentNotificationKey listener, PropertyChangeEvent event)
   {
      Transaction txn = Transaction.current();
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      config.propertyChange(event);
      scheduleModelEditEvent();
   }



   @Override
   public void register(ListenerRegistrationHelper registrar)
   {
      Transaction txn = Transaction.current();
      super.register(registrar);
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      registrar.registerAll(config.getScriptNodes());
   }

   public List<ScriptNode> getScriptNodes()
   {
      Transaction txn = Transaction.current();
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      return config.getScriptNodes();
   }

   public List<TreeDataNode> createScriptNodeViewList()
   {
      Transaction txn = Transaction.current();
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      return config.createScriptNodeViewList();
   }

   @Override
   public List<ScriptParameterContainer> readScriptParameterList()
   {
      Transaction txn = Transaction.current();
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      return config.createScriptParameterList();
   }

   @Override
   public LNElement getLNXMLElement(String elementName)
   {
      Transaction txn = Transaction.current();
      LNElement returnValue = super.getLNXMLElement(elementName);
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      returnValue.addChild(config.getXMLElement("ScriptParameterConfiguration"));
      return returnValue;
   }

   @Override
   public void addScriptNode(ScriptNode scriptNode)
   {
      Transaction txn = Transaction.current();
      if (ModelRoot.isModelInitialized())
      {
         throw new IllegalArgumentException("only allowed while creation of ModelRoot!");
      }
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      config.addScriptNode(scriptNode);
      fireListenerModified();
   }

   @Override
   public void setWasEditableBeforeExecution()
   {
      SuSaImportParameterLegacyHelper.getLegacyHelper().addETLProcess(this);
   }

   @Override
   public LNFWHVersion getVersion()
   {
      Transaction txn = Transaction.current();
      PersistentScriptParameterConfiguration config = (PersistentScriptParameterConfiguration)getNodeField(configIndex, txn);
      LNFWHVersion version = determineVersion(config.getScriptNodes());
      //without any script node no version is known, fall back to 1.0
      return version == null? LNFWHVersion.VERSION_1_0 : version;
   }

   @Override
   protected ETLProcessNodeType getETLProcessNodeType()
   {
      return ETLProcessNodeType.DOM;
   }

   /**
    * The version result is discarded; the call is made for its `IllegalUserActionException` on a
    * missing, invalid or inconsistent version. Vetoer and model edit notifications follow only if
    * validation passed.
    */
   private void refreshScriptNodes(List<ScriptNode> scriptNodes)
   {
      determineVersion(scriptNodes);
      fireVetoerModified();
      scheduleModelEditEvent();
   }

   /**
    * The first parsed version becomes the reference, and every later script must equal it. For
    * example, V1.1, V1.1, V1.2 throws at the third script. A script without the variable raises a
    * user error naming the script.
    */
   private LNFWHVersion determineVersion(List<ScriptNode> scriptNodes)
   {
      LNFWHVersion version = null;
      for (ScriptNode scriptNode : scriptNodes)
      {
         String scriptVersionString = readScriptVersion(scriptNode);
         if (scriptVersionString == null)
         {
            throw new IllegalUserActionException(UIText.textDE("Die in der Datenquelle verwendete Script-Datei '%1' muss eine globale öffentliche Variable 'LN_FWHVersion' bereitstellen, die die unterstützte Version des Acme.Data Vault (z. B. 'V1.1') enthält!").
               param("%1", scriptNode.getName()).build());
         }

         try
         {
            LNFWHVersion scriptVersion = new LNFWHVersion(scriptVersionString);
            if (version == null)
            {
               version = scriptVersion;
            }
            else
            {
               if (!version.equals(scriptVersion))
               {
                  throw new IllegalUserActionException(UIText.DE("Alle in der Datenquelle verwendeten Skripte müssen dieselbe LN_FWHVersion besitzen!"));
               }
            }
         }
         catch (FinancialWarehouseVerificationException ex)
         {
            throw new IllegalUserActionException(UIText.textDE("Die in der Datenquelle verwendete Script-Datei '%1' besitzt die ungültige öffentliche Variable 'LN_FWHVersion '%2'!. Die Version muss das Format 'VX.Y' haben (z.B. V1.1)!").
               param("%1", scriptNode.getName()).
               param("%2", Text.safeValueOf(scriptVersionString)).
               build());
         }
      }
      return version;
   }

   /**
    * Returns null in two cases: the variable handler throws `IllegalStateException`, or the
    * variable element has no `Value` child. Otherwise the `data` attribute is decoded to `Data`
    * and read as `UnicodeData`.
    */
   private static String readScriptVersion(ScriptNode scriptNode)
   {
      ScriptVariableHandler varHandler = ScriptVariableHandler.getScriptVariableHandler(scriptNode.getObjectID(),
         scriptNode.getScriptNodeConfig().getModelFile());
      LNElement varElem;
      try
      {
         varElem = varHandler.getVariableElement("LN_FWHVersion");
      }
      catch (IllegalStateException ignored)
      {
         return null;
      }

      LNElement value = varElem.getChild("Value");
      if (value != null)
      {
         String data = XMLUtil.getString(value, "data");
         Data rawStringData = Encodings.decodeThrowIllegalStateException(data, Data.class);
         UnicodeData version = (UnicodeData) rawStringData;
         return version.stringValue();
      }
      return null;
   }

   /**
    * Accepts two layouts. With a `ScriptParameterConfiguration` child, the configuration is built
    * from it. Without one, an empty configuration is set first, and each `ScriptNode` child's
    * `OID` is resolved through `IdentifiableManager` and appended via `addScriptNode`.
    */
   private void readConfiguration(LNElement elem)
   {
      Transaction txn = Transaction.current();
      LNElement scriptParameterConfigElem = elem.getChild("ScriptParameterConfiguration");
      if (scriptParameterConfigElem == null)
      {
         // Must precede the loop, since `addScriptNode` reads slot 9 and adds to the configuration
         // found there.
         setNodeField(new PersistentScriptParameterConfiguration(), configIndex, txn);
         for (LNElement scriptNodeElem : (List<LNElement>) (List) elem.getChildren("ScriptNode"))
         {
            long oid = XMLUtil.getLong(scriptNodeElem, "OID");
            ScriptNode scriptNode = (ScriptNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
            addScriptNode(scriptNode);
         }
      }
      else
      {
         setNodeField(new PersistentScriptParameterConfiguration(scriptParameterConfigElem), configIndex, txn);
      }
      // Runs for both layouts, after slot 9 holds the final configuration.
      fireVetoerModified();
      scheduleModelEditEvent();
   }

   public DOMETLProcessNode(LogConstructorElement element){ super(element); }

   public DOMETLProcessNode(InstanceConstructorElement element){ super(element); }

   /**
    * Indices 0–8 are answered by the superclass, and index 9 returns the configuration field. Any
    * other index ends in `IllegalStateException`.
    */
   @Override
   public Object _ln_getFieldValue(int index)
   {
      try {
         if (index < 9) {
            return super._ln_getFieldValue(index);
         }
         switch (index - 9) {
            case 0:
               return scriptParameterConfiguration;
         }
      } catch (IllegalArgumentException ex) {
         throw passThrough(ex);

      }
      throw new IllegalStateException("wrong index: " + index);
   }

   @Override
   public void _ln_setFieldValue(int index, Object fieldValue)
   {
      try {
         if (index < 9) {
            super._ln_setFieldValue(index, fieldValue);
            return;
         }
         switch (index - 9) {
            case 0:
               scriptParameterConfiguration = (PersistentScriptParameterConfiguration) fieldValue;
               return;
         }
      } catch (IllegalArgumentException ex) {
         throw passThrough(ex);

      }
      throw new IllegalStateException("wrong index: " + index);
   }

   @Override
   public int _ln_getFieldCount()
   {
      // Nine inherited fields plus the configuration.
      return 10;
   }

   @Override
   public String _ln_getFieldName(int index)
   {
      try {
         if (index < 9) {
            return super._ln_getFieldName(index);
         }
         switch (index - 9) {
            case 0:
               return "scriptParameterConfiguration";
         }
      } catch (IllegalArgumentException ex) {
         throw passThrough(ex);

      }
      throw new IllegalStateException("wrong index: " + index);
   }

   @Override
   public boolean _ln_isSwappedField(int index)
   {
      try {
         if (index < 9) {
            return super._ln_isSwappedField(index);
         }
         switch (index - 9) {
            case 0:
               // The configuration slot is not swapped.
               return false;
         }
      } catch (IllegalArgumentException ex) {
         throw passThrough(ex);

      }
      throw new IllegalStateException("wrong index: " + index);
   }

   /**
    * Reads through the change manager for `txn` at absolute index `index + 9`, so uncommitted
    * values of that transaction are seen.
    */
   private Object getNodeField(int index, Transaction txn)
   {
      return _ln_getChangeManager(txn).getFieldValue(this, index + 9, txn);
   }

   private void setNodeField(Object value, int index, Transaction txn)
   {
      _ln_getChangeManager(txn).setFieldValue(this, index + 9, value, txn);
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
   private static RuntimeException passThrough(RuntimeException ex)
   {
      return ex;
   }
}
