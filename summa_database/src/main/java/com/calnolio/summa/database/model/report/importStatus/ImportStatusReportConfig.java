/*
 * Holds the settings of an import status report (an optional consolidation circle, a time level
 * and a month range kept as a persistent string) and moves them between a panel data map, copies
 * and XML. The first constructor seeds the time level and range from the root's actual time level.
 * Panel input arrives through doSetPanelData, and fillPanelData sends values back out with the
 * stored range clipped to the time level's usable range. XML restore sets the range string at once
 * but hands the circle and time level to finalizers on the global import finalizer, which resolve
 * them by object ID later. As a persistent listener, it clears a deleted circle and replaces a
 * deleted time level with the actual one.
 */
package com.calnolio.summa.database.model.report.importStatus;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.report.AbstractReportConfig;
import com.calnolio.sarah.database.report.ReportConfig;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodePermissionContainer;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;

import java.util.Map;

import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ImportStatusReportConfig extends AbstractReportConfig implements PersistentListener, DefaultObjectGraphMember
{
    /**
     * This single class name is the only entry passed to DPSectionJavaClassNameInfo.create.
     */
    private static String[] dpSectionClassNames = new String[] { "com.calnolio.summa.client.sections.report.ImportStatusReportDPSection" };
    private String persistentMonthRange;// this saves the month range  
    private ConsolidationCircle consolidationCircle;
    private TimeLevel timeLevel;
    
    // generates a new instance of the ImportStatusReportConfig
    public ImportStatusReportConfig(ReportNode container)
    {
        super(container);
        // A new config starts with the whole usable month range of the current actual time level.
        setPersistentMonthRange(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getUsableMonthRange().makePersistent());
        setTimeLevel(SummaRoot.current().getTimeLevelModel().getActualTimeLevel());
    }
    
    // creates the ImportStatusReportConfig from an XML
    public ImportStatusReportConfig(LNElement element, ReportNode container)
    {
        super(container);
        // The time level stays null until MyTimeLevelFinalizer runs, so getMonthRange and
        // fillPanelData, which dereference it, need the import finalizers to have executed first.
        restoreFromXML(element);
    }
    
    /**
     * {@inheritDoc}
     */
    public NodePermissionContainer getNodePermissionContainer()
    {
        return  new NodePermissionContainer(true, false, false, 
                                                                    NodePermissionContainer.NeededFinancialAreaReadAccess.NONE);
    }

    /**
     * {@inheritDoc}
     */
    public ReportBuilder createReportBuilder(ReportExecutor on)
    {
        // The builder is given only the node OID, not this config instance.
        return new ImportStatusReportBuilder(getNodeOID());
    }

    /**
     * {@inheritDoc}
     */
    public void fillPanelData(Map data)
    {
        // The circle is optional, so a missing circle goes into the map as null. The time level is
        // not checked for null.
        data.put("circle",(getConsolidationCircle() == null ? null : getConsolidationCircle().createIdentifiableView()));
        data.put("monthrange",getMonthRange());
        data.put("timelevel", timeLevel.createIdentifiableView());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doSetPanelData(Map data)
    {
        setConsolidationCircle((ConsolidationCircle)data.get("circle"));
        // The map must hold a MonthRange under "monthrange". A missing entry fails on the
        // cast-and-call. The range is stored only in persistent string form.
        setPersistentMonthRange(((MonthRange)data.get("monthrange")).makePersistent());
        setTimeLevel((TimeLevel)data.get("timelevel"));
    }
    
    /**
     * {@inheritDoc}
     */
    public DPSectionJavaClassNameInfo getDPSectionJavaClassNames()
    {
        return DPSectionJavaClassNameInfo.create(true, dpSectionClassNames);
    }
   
    /**
     * {@inheritDoc}
     */
    public ReportConfig createCopy(ReportNode node)
    {
        // The constructor first seeds the copy from the actual time level. The setters below then
        // overwrite that with this config's values, sharing the same circle and time level
        // objects.
        ImportStatusReportConfig copy = new ImportStatusReportConfig(node);
        copy.setConsolidationCircle(consolidationCircle);
        copy.setPersistentMonthRange(this.persistentMonthRange);
        copy.setTimeLevel(getTimeLevel());
       
        return copy;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getReportMetaInfoID()
    {
        return ReportMetaInfo.ImportStatusReport.getID();
    }
    
    // registers this model as a model listener to various other acting models on which it depends on
    @Override
    public void register(ListenerRegistrationHelper h)
    {
        // Registering both referenced objects lets their deletion reach subjectKilled.
        h.register(consolidationCircle);
        h.register(timeLevel);
    }
    
    /**
     * {@inheritDoc}
     */
    public void subjectKilled(PersistentListenerSubject subject)
    {
        // consolidation circle was deleted, reset to null
        if (subject.equals(consolidationCircle))
        {
            consolidationCircle = null;
        }
        // time level was deleted, reset to the root's actual time level
        else if (subject.equals(timeLevel))
        {
            timeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
        }
        // An edit event is scheduled after every kill notice, even one that matched neither field.
        scheduleModelEditEvent();
    }
    
    ConsolidationCircle getConsolidationCircle()
    {
        return consolidationCircle;
    }
    
    TimeLevel getTimeLevel()
    {
        return timeLevel;
    }
    
    MonthRange getMonthRange()
    {
    	if (getPersistentMonthRange() == null)
    		return timeLevel.getUsableMonthRange();
    		
    	// For example, a stored Jan–Dec range on a level usable Apr–Jun gives Apr–Jun. A stored
    	// Jan–Mar range gives no intersection and falls back below.
    	MonthRange interSection = timeLevel.getUsableMonthRange().getInterSection((MonthRange)PeriodFactory.createPeriod(getPersistentMonthRange()));
    	// fall back to the time level's whole range if the stored range lies outside of it
    	if (interSection == null)
    		return timeLevel.getUsableMonthRange();
    	
        return interSection;
    }
   
    private void setPersistentMonthRange(String monthRange)
    {
    	persistentMonthRange = monthRange;
    }
    
    private String getPersistentMonthRange()
    {
    	return persistentMonthRange;
    }
    
    private void setConsolidationCircle(ConsolidationCircle circle)
    {
        consolidationCircle = circle;
        // Only the circle setter fires a listener modification. The time level and range setters
        // change the fields silently.
        fireListenerModified();
    }
    
    private void setTimeLevel(TimeLevel level){
    	timeLevel = level;
    }
    
//********************************************************* XML IMPORT ********************************************//
    
    private static class MyTimeLevelFinalizer implements XMLImportFinalizer.Finalizer
    {
        private long nodeOID;
        private LNElement element;
        
        /**
         * Keeps the node OID rather than the config, because execute looks the config up again
         * through its report node.
         */
        private MyTimeLevelFinalizer(long nodeOID, LNElement restoreElement)
        {
            this.nodeOID = nodeOID;
            this.element = restoreElement;
        }
        
        @Override
        public void execute()
        {
            TimeLevel timeLevel;
            // If the attribute is absent, the finalizer falls back to the root's actual time
            // level, matching the default of a new config.
            if(XMLUtil.containsAttribute(element, "timeLevelOID"))
            {
                // A timeLevelOID that cannot be resolved throws at finalize time instead of
                // leaving the field null.
                timeLevel = (TimeLevel)XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "timeLevelOID");
            }
            else
            {
                timeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
            }
            
            // The node must exist in the identifiable manager and carry an
            // ImportStatusReportConfig, or the lookup or cast throws.
            ImportStatusReportConfig config = (ImportStatusReportConfig)((ReportNode)IdentifiableManager.current().getIdentifiableThrowRuntimeException(nodeOID)).getConfig();
            config.setTimeLevel(timeLevel);
        }
        
    }
 
 
    // sets the fields reading from a LNElement
    private void restoreFromXML(LNElement element)
    {        
        if (XMLUtil.containsAttribute(element, "circleOID"))
        {
            // Registered only when circleOID is present, so an export without a circle restores
            // with the circle left null.
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter(getNode(), element, "circleOID")
            {
                protected void set(Identifiable container, Identifiable circle)
                {
                    ((ImportStatusReportConfig)((ReportNode)container).getConfig()).setConsolidationCircle((ConsolidationCircle)circle);
                }
            });
        }
        
        // Always registered, because the time level has to be resolved even when no timeLevelOID
        // attribute exists.
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new MyTimeLevelFinalizer(getNode().getObjectID(), element));        
        
        // restore the selected report month range
        setPersistentMonthRange(XMLUtil.getString(element,"monthRange"));
    }
    
    @Override
    public LNElement getLNXMLElement(String elementTag)
    {
        LNElement element = new LNElement(elementTag, true);
        
        if (consolidationCircle != null)
            element.setAttribute("circleOID", XMLUtil.toString(consolidationCircle.getObjectID()));
        
        // The time level is always written, unlike the circle, and is read back by
        // MyTimeLevelFinalizer on restore.
        element.setAttribute("timeLevelOID", XMLUtil.toString(timeLevel.getObjectID()));
        
        // save the month range
        element.setAttribute("monthRange", XMLUtil.toString(getPersistentMonthRange()));
        
        return element;
    }
  
}
