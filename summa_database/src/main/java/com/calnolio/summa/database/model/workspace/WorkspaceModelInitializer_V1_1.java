/*
 * Builds the workspace navigation tree under a new root folder and registers it with the workspace
 * manager. The file-reader entry point only unwraps the root XML element. The element overload
 * reads the task markers and two saved folders from that element, and builds every other folder
 * from fixed definitions in private helpers. Each helper creates its folder through the one
 * WorkspaceTranslationFinalizer made per call, fills it with elements that each get a name, symbol
 * and row format, and returns it without a parent. The caller attaches each folder to the root, so
 * the order of those calls fixes the top-level order.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.adam.database.model.workspace.TranslationWorkspaceElement;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.corporatedesign.CorporateDesignLegacyImportHelper;
import com.calnolio.sarah.database.model.task.taskMarker.TaskMarkerHolder;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.DefaultWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.WorkspaceFolderRoot;
import com.calnolio.sarah.database.model.workspace.WorkspaceManager;
import com.calnolio.sarah.database.model.workspace.WorkspaceTranslationFinalizer;
import com.calnolio.sarah.database.model.workspace.elements.AttributesWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.UserAndUserGroupsWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.WelcomeWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.WorkspaceManagerWorkspaceElement;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceElement;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.xml.LNElement;

public class WorkspaceModelInitializer_V1_1 {

	// no instances
	private WorkspaceModelInitializer_V1_1() {
		// The constructor always throws, so even a reflective instantiation fails and only the
		// static methods can be used.
		throw new UnsupportedOperationException("No instance necessary");
	}

	/** Create and add all workspace elements to model.
	 *  @param workspaceFile a xml file containing workspace elements that are still needed (e.g. TaskMarkers)
	 *  @param workspaceManager the workspace manager
	 */
	static void initialize(XMLFileReader workspaceFile, WorkspaceManager workspaceManager) {
		// Delegates to the element overload, so both entry points build the same tree.
		initialize(workspaceFile.getRootLNElement(), workspaceManager);
	}

	/** Like {@link #initialize(XMLFileReader, WorkspaceManager)}, from the file's root element. */
	static void initialize(LNElement workspaceRoot, WorkspaceManager workspaceManager) {

		// One finalizer is created per call and passed to every folder helper, so all folders in
		// this tree are made through the same instance.
		WorkspaceTranslationFinalizer wtf = WorkspaceTranslationFinalizer.createFinalizer();
        
		//get the taskmarkers
		LNElement taskMarkerHolder = workspaceRoot.getChild("TaskMarkerHolder");
		
    	// A missing TaskMarkerHolder child yields an empty holder, so the manager gets a non-null
    	// legacy holder in both branches.
    	if(taskMarkerHolder == null) {
    		workspaceManager.setLegacyTaskMarkerHolder(new TaskMarkerHolder());
    	} else {
    		// When the child exists, the markers are restored from the saved XML element.
    		workspaceManager.setLegacyTaskMarkerHolder(new TaskMarkerHolder(taskMarkerHolder));
    	}
    	
		// create the root workspace folder:
		WorkspaceFolderRoot wsRootFolder = createRootFolder();

		createWelcomeElement()
				.setParent(wsRootFolder);

		// Unlike the fixed folders, the task folder is built from the saved TaskRootFolder element
		// together with a default name, and the result is cast to the abstract folder type.
		AbstractWorkspaceFolder taskFolder = (AbstractWorkspaceFolder) wtf.createFolder(
				workspaceRoot.getChild("TaskRootFolder"), UIName.DE("Aufgaben"));
		
		// The row format is applied after creation, so it overrides whatever format the finalizer
		// gave the folder.
		taskFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
		taskFolder.setParent(wsRootFolder);

		// Built the same way as the task folder, but from the saved RootFolder element.
		AbstractWorkspaceFolder reportFolder = (AbstractWorkspaceFolder) wtf.createFolder(
				workspaceRoot.getChild("RootFolder"), UIName.DE("Berichten und Analysieren"));
		// The report folder gets the same bold format as the other top-level folders.
		reportFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
		reportFolder.setParent(wsRootFolder);
		
		// Top-level order comes from these calls: welcome, tasks, reports, booking, import,
		// consolidation, dimensions, administration.
		createBookingFolder(wtf)
				.setParent(wsRootFolder);
		
		createImportFolder(wtf)
				.setParent(wsRootFolder);
		
		createConsolidationFolder(wtf)
				.setParent(wsRootFolder);
		
		createDimensionsFolder(wtf)
				.setParent(wsRootFolder);
		
		createAdminFolder(wtf)
				.setParent(wsRootFolder);

		// My tasks + watches
		WorkspaceModelInitializer.addMyTasksAndWatches(taskFolder);
		
		// The finished root is registered before the apps workspace is added and relocation runs,
		// and both of those steps work on this same root folder.
		workspaceManager.setWorkspaceRootFolder(wsRootFolder);

		// The apps workspace is added after all fixed folders are attached.
		WorkspaceModelInitializer.addAppsWorkspace(wsRootFolder, false);
		// Relocation runs last, so it sees every element, including the apps workspace and the
		// task-folder additions.
		WorkspaceModelInitializerUtil.relocateInaccessibleWorkspaces(wsRootFolder);

	}

	/**
	 * The root has a symbol and a row format but no name of its own.
	 */
	private static WorkspaceFolderRoot createRootFolder()
	{
		WorkspaceFolderRoot pFolderRoot = new WorkspaceFolderRoot();
		pFolderRoot.setSymbol(Symbol.FOLDER_AS_ROOT_16);
		pFolderRoot.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		return pFolderRoot;
	}
	
    /**
     * The welcome element is a single leaf attached directly under the root, ahead of all folders.
     */
    private static WelcomeWorkspaceElement createWelcomeElement()
    {
    	WelcomeWorkspaceElement pWelcome = new WelcomeWorkspaceElement(UIName.DE("Start"));
		pWelcome.setSymbol(Symbol.TRIANGLE_RED_16);
		pWelcome.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
		return pWelcome;
	}
    
    /**
     * Four fixed elements are attached first, then the smart accounting subtree is added to the
     * same folder.
     */
    private static AbstractWorkspaceFolder createBookingFolder(WorkspaceTranslationFinalizer wtf)
    {
    	 // This overload takes only a name, so the folder is built without any saved XML.
    	 DefaultWorkspaceFolder bookingFolder = wtf.createFolder(UIName.DE("Buchen und Planen"));
    	 bookingFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
         bookingFolder.setSymbol(Symbol.STAR_YELLOW_16);

         JournalWorkspaceElement journal = new JournalWorkspaceElement(UIName.DE("Belege"));
         journal.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
         journal.setSymbol(Symbol.BUSINESSEVENT_MANUAL);
         journal.setParent(bookingFolder);

         BookingRulesWorkspaceElement bookingRulesWorkspaceElement = new BookingRulesWorkspaceElement(UIName.DE("Buchungsregeln"));
         bookingRulesWorkspaceElement.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
         bookingRulesWorkspaceElement.setSymbol(Symbol.CONFIG_16);
         bookingRulesWorkspaceElement.setParent(bookingFolder);

         AuditTrailsWorkspaceElement auditTrailsWorkspaceElement = new AuditTrailsWorkspaceElement(UIName.DE("Audit Trails"));
         auditTrailsWorkspaceElement.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
         auditTrailsWorkspaceElement.setSymbol(Symbol.AUDIT_TRAIL_16);
         auditTrailsWorkspaceElement.setParent(bookingFolder);
         
         AccountingAreaWorkspaceElement accAreaWorkspaceElement = new AccountingAreaWorkspaceElement(UIName.DE("Buchungskreise"));
         accAreaWorkspaceElement.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
         accAreaWorkspaceElement.setSymbol(Symbol.RING_BLUE_16);
         accAreaWorkspaceElement.setParent(bookingFolder);
   
         // Called after the fixed elements are attached, so the smart accounting subtree is added
         // to a folder that already holds them.
         WorkspaceModelInitializer.addSmartAccountingTree(bookingFolder);
         
         return bookingFolder;
	}
    
    /**
     * The import folder holds three fixed elements and no further subtree.
     */
    private static AbstractWorkspaceFolder createImportFolder(WorkspaceTranslationFinalizer wtf)
    {
        AbstractWorkspaceFolder pTools = (AbstractWorkspaceFolder) wtf.createFolder(UIName.DE("Importieren"));
        pTools.setSymbol(Symbol.STAR_ORANGE_16);
        pTools.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);

        
        // Each child follows the same pattern: construct it with a name, set its symbol and row
        // format, then attach it to the folder.
        DataImportAccountingAreaWorkspaceElement pAccountingAreaDataImport = new DataImportAccountingAreaWorkspaceElement(UIName.DE("Daten in Buchungskreise importieren"));
        pAccountingAreaDataImport.setSymbol(Symbol.RING_BLUE_16);
        pAccountingAreaDataImport.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pAccountingAreaDataImport.setParent(pTools);
        
        DataImportFWHWorkspaceElement pInboxDataImport = new DataImportFWHWorkspaceElement(UIName.DE("Daten in das CalnoLio.Financial Warehouse importieren"));
        pInboxDataImport.setSymbol(Symbol.IMPORT_16);
        pInboxDataImport.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pInboxDataImport.setParent(pTools);
        
        ScriptsWorkspaceElement pScripts = new ScriptsWorkspaceElement(UIName.DE("Skripte"));
        pScripts.setSymbol(Symbol.DESIGNMODE_16);
        pScripts.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pScripts.setParent(pTools);
        
        return pTools;
	}

    /**
     * Two fixed elements are attached first, then the consolidation subtree is added.
     */
    private static AbstractWorkspaceFolder createConsolidationFolder(WorkspaceTranslationFinalizer wtf)
    {
        DefaultWorkspaceFolder consolidationFolder = wtf.createFolder(UIName.DE("Konsolidieren")); 
        consolidationFolder.setSymbol(Symbol.STAR_RED_16);
        consolidationFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
        
        // This element has the same display name as its parent folder.
        LegalConsolidation1_0_WorkspaceElement pLegalConsolidation = new LegalConsolidation1_0_WorkspaceElement(UIName.DE("Konsolidieren"));
        pLegalConsolidation.setSymbol(Symbol.CONSOLIDATIONCIRCLE_16);
        pLegalConsolidation.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pLegalConsolidation.setParent(consolidationFolder);
        
        ConsolidationAreaElementWorkspaceElement pLegalMonitoring = new ConsolidationAreaElementWorkspaceElement(UIName.DE("Konzerne"));
        pLegalMonitoring.setSymbol(Symbol.GROUP_16);
        pLegalMonitoring.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pLegalMonitoring.setParent(consolidationFolder);
        
    	// Runs after both fixed elements are attached to the folder.
    	WorkspaceModelInitializer.addConsolidationTree(consolidationFolder);
        
        return consolidationFolder;
	}
    
    /**
     * The dimensions folder holds eight fixed elements and gets no further subtree.
     */
    private static AbstractWorkspaceFolder createDimensionsFolder(WorkspaceTranslationFinalizer wtf)
    {
        AbstractWorkspaceFolder pDimensions = (AbstractWorkspaceFolder) wtf.createFolder(UIName.DE("Dimensionen (DE:Ordnername)"));
        pDimensions.setSymbol(Symbol.STAR_LIGHT_GRAY_16);
        pDimensions.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
        
        AccountHierarchyWorkspaceElement pAccountHierarchy = new AccountHierarchyWorkspaceElement(UIName.DE("Kontenhierarchien"));
        pAccountHierarchy.setSymbol(Symbol.VIEW_ALL_ACCOUNTS_16);
        pAccountHierarchy.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pAccountHierarchy.setParent(pDimensions);
        
        ConsolidationHierarchyWorkspaceElement pOrg = new ConsolidationHierarchyWorkspaceElement(UIName.DE("Organisationselemente"));
        pOrg.setSymbol(Symbol.EARTH_16);
        pOrg.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pOrg.setParent(pDimensions);
        
        LegalEntityPartnerWorkspaceElement pPartner = new LegalEntityPartnerWorkspaceElement(UIName.DE("Partner"));
        pPartner.setSymbol(Symbol.LEGALENTITYPARTNER_16);
        pPartner.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pPartner.setParent(pDimensions);
        
        TimeLevelWorkspaceElement pTimeLevel = new TimeLevelWorkspaceElement(UIName.DE("Datenebenen"));
        pTimeLevel.setSymbol(Symbol.TIMELEVEL_16);
        pTimeLevel.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pTimeLevel.setParent(pDimensions);
        
        ValuationLevelWorkspaceElement pValuationLevel = new ValuationLevelWorkspaceElement(UIName.DE("Bewertungsebenen"));
        pValuationLevel.setSymbol(Symbol.VALUATIONLEVEL_16);
        pValuationLevel.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pValuationLevel.setParent(pDimensions);
        
        TransactionTypeWorkspaceElement pTransactionType = new TransactionTypeWorkspaceElement(UIName.DE("Bewegungsarten"));
        pTransactionType.setSymbol(Symbol.TRANSACTIONTYPE_16);
        pTransactionType.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pTransactionType.setParent(pDimensions);

        // The year-to-date element is created through its package-private name constructor, which
        // is reachable from here because both classes share a package.
        YearToDateWorkspaceElement yearToDateWorkspaceElement = new YearToDateWorkspaceElement(UIName.DE("Year-To-Date"));
        yearToDateWorkspaceElement.setSymbol(Symbol.BII_APPLICATION);
        yearToDateWorkspaceElement.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        yearToDateWorkspaceElement.setParent(pDimensions);
        
        // The currency conversion element is attached last of the eight dimension elements.
        CurrencyConversion2_0_WorkspaceElement pCurrencyConversion = new CurrencyConversion2_0_WorkspaceElement(UIName.DE("Währungsumrechnung"));  
        pCurrencyConversion.setSymbol(Symbol.CURRENCY_16);
        pCurrencyConversion.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pCurrencyConversion.setParent(pDimensions);
        
        return pDimensions;
		}
		
	/**
	 * The administration folder mixes fixed elements with a corporate design subtree taken from a
	 * legacy helper.
	 */
	private static AbstractWorkspaceFolder createAdminFolder(WorkspaceTranslationFinalizer wtf)
	{
        AbstractWorkspaceFolder administrationOld = (AbstractWorkspaceFolder) wtf.createFolder(UIName.DE("Administration"));
        administrationOld.setSymbol(Symbol.STAR_GREY_16);
        administrationOld.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
        
        DeviantYearWorkspaceElement pDeviantYear = new DeviantYearWorkspaceElement(UIName.DE("Wirtschaftsjahre"));
        pDeviantYear.setSymbol(Symbol.DEVIANTYEAR_16);
        pDeviantYear.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pDeviantYear.setParent(administrationOld);
        
        AttributesWorkspaceElement pAttributes = new AttributesWorkspaceElement(UIName.DE("Attribute"));
        pAttributes.setSymbol(Symbol.USER_ATTRIBUTES_16);
        pAttributes.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pAttributes.setParent(administrationOld);
        
        BIIntegrationWorkspaceElement pBII = new BIIntegrationWorkspaceElement(UIName.DE("BI-Integration"));
        pBII.setSymbol(Symbol.BII_CUBES);
        pBII.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        pBII.setParent(administrationOld);

		// The corporate design subtree is attached between the BI integration and the user-group
		// elements, and its symbol and format come from the helper.
		CorporateDesignLegacyImportHelper.legacyCreateTree().setParent(administrationOld); 
        
        UserAndUserGroupsWorkspaceElement userAndGroupWorkspace = new UserAndUserGroupsWorkspaceElement(UIName.DE("Benutzer und Benutzergruppen"));
        userAndGroupWorkspace.setSymbol(Symbol.USER_GROUP);
        userAndGroupWorkspace.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        userAndGroupWorkspace.setParent(administrationOld);

        // global translation resources
        TranslationWorkspaceElement translationResources = new TranslationWorkspaceElement(
                UIName.DE("Internationalisierung"));
        // This element uses the same EARTH_16 symbol as the organisation element in the dimensions
        // folder.
        translationResources.setSymbol(Symbol.EARTH_16);
        translationResources.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        translationResources.setParent(administrationOld);

        WorkspaceManagerWorkspaceElement workspaceManagerWorkspaceElement = new WorkspaceManagerWorkspaceElement(
        		UIName.DE("Arbeitsbereiche"));
        workspaceManagerWorkspaceElement.setSymbol(Symbol.WORKSPACECONFIG_16);
        workspaceManagerWorkspaceElement.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        // The workspace configuration element is the last child of the administration folder.
        workspaceManagerWorkspaceElement.setParent(administrationOld);

        return administrationOld;
	}
	
}
