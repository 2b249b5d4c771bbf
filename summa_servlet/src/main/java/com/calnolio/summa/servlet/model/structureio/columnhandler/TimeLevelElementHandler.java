/*
 * Maps data levels and their folders to rows of a structure import and export, and back again. On
 * export, createOutputElement gives each element its type and place in the folder tree, and
 * createElementColumnWriters fills the month, state and flag columns, whose types
 * addSpecificColumnsForOutput declares. On import, structureColumnMatchesType claims the columns,
 * doCreateElement builds a new planning level or folder under the resolved parent, and moveElement
 * re-parents and reorders an existing element. The month range and state setters act on the
 * superclass's current element, so they need getElement() set first. Any element is only added to
 * a folder, never created as the fixed actual level.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBEHandler;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelElement;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevelStateOpenMonths;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class TimeLevelElementHandler extends ElementHandler<DefaultIdentifiable>
{
	/**
	 * Namespace under which every column of this handler is read and written; getCategory and
	 * createOutputElement both return it.
	 */
	public static final String CATEGORY_DATA_LEVEL = "DataLevel";
	
	/**
	 * Type keys written to output rows and compared on import; doCreateElement accepts
	 * PLANNING_DATA_LEVEL and FOLDER and rejects ACTUAL_DATA_LEVEL.
	 */
	private static final String ACTUAL_DATA_LEVEL = "ActualDataLevel";
	private static final String PLANNING_DATA_LEVEL = "PlanningDataLevel";
	private static final String FOLDER = "Folder";
	
	/**
	 * STATE column values, set by the planning writer and read back by applyPlanningState.
	 */
	private static final String OPEN = "Open";
	private static final String LOCKED = "Locked";
	private static final String ARCHIVED = "Archived";
	
	/**
	 * Column keys shared with other column handlers; the string values are the literal column
	 * names and must stay as they are for existing files to match.
	 */
	public static final String START_MONTH = "StartMonth";
	public static final String END_MONTH = "EndMonth";
	public static final String TEMPLATE_DATA_LEVEL_ID = "TemplateDataLevelID";
	public static final String TEMPLATE_DATA_LEVEL_ID_ATTRIBUTE= "TemplateDataLevelID_Attribute";
	
	public static final String STATE = "State";
	public static final String PREVIOUS_PERIODS_OPENED = "PreviousPeriodsOpenend";
	public static final String SYNCHRONIZED = "Synchronized";

	
	/* ****************************************************************************************************************
	 * * constructor
	 * ***************************************************************************************************************/
		
	public TimeLevelElementHandler(Set<String> foldersToCreate)
	{
		super(foldersToCreate);
	}
	
	/* ****************************************************************************************************************
	 * * workspace
	 * ***************************************************************************************************************/
	
	@Override
	public long getWorkspaceOID()
	{
		return 1200L;
	}
	
	@Override
	@NotNull
	public UIName getWorkspaceName()
	{
		return UIName.DE("Datenebenen");
	}

	@Override
	public LicenseModule getLicenseModule(Identifiable identifiable)
	{
		return LicenseModule.FI_BASIS;
	}

	
	/* ****************************************************************************************************************
	 * * check, if namespace (category) and element name (key column) fits for this ElementHandler
	 * ***************************************************************************************************************/

	@Override
	protected boolean structureColumnMatchesType(@NotNull String name, @NotNull String key)
	{
		// Only planning levels claim STATE, so a STATE column on an actual level row is not
		// matched here.
		if (name.equals(ACTUAL_DATA_LEVEL))
		{
			if (key.equals(START_MONTH) || key.equals(END_MONTH))
				return true;
		}
		else if (name.equals(PLANNING_DATA_LEVEL))
		{
			if (key.equals(START_MONTH) || key.equals(END_MONTH) || key.equals(STATE))
				return true;
		}
		
		// The template columns match whatever the element type is, folders included, since the
		// check sits outside both branches.
		if (key.equals(TEMPLATE_DATA_LEVEL_ID) || key.equals(TEMPLATE_DATA_LEVEL_ID_ATTRIBUTE))
			return true;
		
		return false;
	}

	
	/* ****************************************************************************************************************
	 * * namespace of column (category)
	 * ***************************************************************************************************************/

	@Override
	public String getCategory()
	{
		return CATEGORY_DATA_LEVEL;
	}
	
	
	/* ****************************************************************************************************************
	 * * check accessibility for given identifiable (based on defined readWriteType)
	 * ***************************************************************************************************************/

	@Override
	protected DefaultIdentifiable checkAccessibility(Identifiable identifiable, boolean requiredWriteAccess) throws LNActionException
	{
		// Every element in this workspace is a TimeLevelElement; anything else means a lookup went
		// to the wrong workspace and is an internal error.
		if (!(identifiable instanceof TimeLevelElement))
			throw LNActionException.createInternalError(
				UIText.textDE("Das Objekt mit der oid '%1' ist keine Datenebenenelement!").param("%1", identifiable.getObjectID()).build());

		// Only a write on a real level, not a folder, needs the per-level access permission; reads
		// and folder writes pass through unchecked here.
		if (requiredWriteAccess && identifiable instanceof TimeLevel
				&& !com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(identifiable.getObjectID(), false)))
		{
			// A denied write reports through throwReadDenied with the level, so the caller sees an
			// exception instead of the cast below.
			throwReadDenied((TimeLevel) identifiable);
		}

  	return (DefaultIdentifiable) identifiable;
	}

	
	/* ****************************************************************************************************************
	 * * get AttributableDimensionType for attribute type
	 * ***************************************************************************************************************/

	@Override
	protected AttributableDimensionType getAttributableDimensionType()
	{
		return AttributableDimensionType.TIMELEVEL;
	}
	
	@Override
	protected boolean supportsAttributables()
	{
		return true;
	}

	
	/* ****************************************************************************************************************
	 * * fill deep children list, if rootElement is a folder
	 * ***************************************************************************************************************/

	@Override
	protected void fillDeepIdentifiableList(List<DefaultIdentifiable> allIdentifiables, DefaultIdentifiable root)
	{
		// Preorder walk: the root goes in before its children, so a parent always comes before its
		// descendants in the list.
		allIdentifiables.add(root);
		
		// Only folders have children; a level ends the recursion.
		if (root instanceof TimeLevelFolder)
			for (FolderElement child : ((TimeLevelFolder) root).getChildren())
				fillDeepIdentifiableList(allIdentifiables, (DefaultIdentifiable) child);
	}

	
	/* ****************************************************************************************************************
	 * * get ElementType
	 * ***************************************************************************************************************/
	
	@Override
	protected ElementType getElementType()
	{
		// The shared root folder is compared by reference; it may not be changed, while every
		// other element is handled as a normal child.
		if (getElement() == SummaRoot.current().getTimeLevelModel().getTimeLevelRootFolder())
			return ElementType.ROOT_NON_CHANGEABLE;
		else
			return ElementType.NON_ROOT;
	}
	
	
	/* ****************************************************************************************************************
	 * * get all identifiables
	 * ***************************************************************************************************************/
	
	@Override
	protected Iterator<? extends Attributable> getAllIdentifiables()
	{
		return SummaRoot.current().getTimeLevelModel().getAllAttributables();
	}	
	
	/* ****************************************************************************************************************
	 * * create element for given data
	 * ***************************************************************************************************************/

	@Override
	protected DefaultIdentifiable doCreateElement(String name, @NotNull Name elementName, String parentAttribute, String parentKey, 
		int indexInParent, @NotNull StructureColumnHandler columnHandler, @NotNull RowContext<ElementHandler<?>> rowContexts) 
			throws LNActionException
	{
		// The name is checked before the type, so an empty name fails even for an unknown or
		// actual type.
		checkNameNotEmpty(elementName);

		if (Util.equals(name, PLANNING_DATA_LEVEL))
		{
			return createPlanningLevel(elementName, parentAttribute, parentKey, indexInParent, columnHandler, rowContexts);
		}
		else if (Util.equals(name, FOLDER))
		{
			return createFolder(elementName, parentAttribute, parentKey, indexInParent, rowContexts);
		}
		else if (Util.equals(name, ACTUAL_DATA_LEVEL))
		{
			// There is only the one actual level, so a row asking to create one is refused instead
			// of making a second.
			throw LNActionException.createInternalError(UIText.DE("Die Ist-Datenebene kann nicht neu angelegt werden!"));
		}

		throw LNActionException.createInternalError(UIText.textDE(
			"Für die Kategorie 'DataLevel' wurde der unbekannte Typ '%1' für die Neuanlage angegeben!")
				.param("%1", Text.safeValueOf(name)).build());
	}


  /* ****************************************************************************************************************
   * * move element to new Parent
   * ***************************************************************************************************************/

  @Override
  protected void moveElement(String newParentAttribute, String newParentKey, int indexInParent,
  	@NotNull RowContext<ElementHandler<?>> rowContexts) throws LNActionException
  {
  	DefaultIdentifiable newParentElement;
  	// Write access to the moved element is checked before the new parent is looked up, so a denied
  	// move changes nothing.
  	checkAccessibility(getElement(), PermissionCheckType.WRITE);
  	
  	//null or [Root] means: get root
  	if (StringUtil.isEmpty(newParentAttribute) && StringUtil.isEmpty(newParentKey)
  			|| Util.equals(newParentKey, "[ROOT]"))
  		newParentElement = SummaRoot.current().getTimeLevelModel().getTimeLevelRootFolder();
  	else
  		newParentElement = searchIdentifiableThrowException(newParentAttribute, newParentKey, PermissionCheckType.WRITE,
  			rowContexts.getAttributableCache());
    	
    //set new parent
    TimeLevelElement element = (TimeLevelElement) getElement();
    // The old parent is kept so setParent runs only when the parent really changes; a move within
    // the same folder just reorders.
    Folder oldParent = element.getParent();
    
    // Levels cannot hang under other levels, so a parent found by key must be a folder.
    if (!(newParentElement instanceof TimeLevelFolder))
    	throw LNActionException.createInternalError(UIText.textDE(
    		"Das Element '%1' ist nicht als Parent im Arbeitsbereich Datenebenen geeignet!")
    			.param("%1", newParentElement.getName()).build());

    TimeLevelFolder newParent = (TimeLevelFolder) newParentElement;
    
  	if (!Util.equals(oldParent, newParent))
			element.setParent(newParent);
  	
    //move to index
		int validIndexInParent = calcInsertChildIndex(getElement(), indexInParent, newParent.getChildren());
		// A result of -1 from calcInsertChildIndex means no valid position; the element then stays
		// where setParent put it.
		if (validIndexInParent != -1)
			newParent.moveChildToIndex(element, validIndexInParent);
  }

	
	/* ****************************************************************************************************************
	 * * modify permission
	 * ***************************************************************************************************************/

	@Override
	protected Permission getModifyPermission()
	{
		// One permission guards every change in this workspace, whatever the element.
		return SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS;
	}


	@Override
	protected Permission getReadPermission(DefaultIdentifiable identifiable)
	{
		// Reading needs only the general show permission; the per-level access check applies to
		// writes in checkAccessibility.
		return SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS;
	}


	/* ****************************************************************************************************************
	 * * certain column values cannot be set
	 * ***************************************************************************************************************/

	@Override
	protected void setRowFormatID(int columnBlockID) throws LNActionException
	{
		// Data levels carry no row format, so any value in that column is an error, not ignored.
		throw LNActionException.createInternalError(
			UIText.textDE("Für das Element '%1' kann die RowFormatID nicht gesetzt werden!")
				.param("%1", getElement().getName()).build());
	}

	@Override
	protected void setSymbol(Symbol symbol) throws LNActionException
	{
		// Same rule for icons: data levels have none to set.
		throw LNActionException.createInternalError(
			UIText.textDE("Für das Element '%1' kann das Icon nicht gesetzt werden!")
				.param("%1", getElement().getName()).build());
	}
	
	
	/* ****************************************************************************************************************
	 * * create elementColumnWriters
	 * ***************************************************************************************************************/
	
	@Override
	protected List<ElementColumnWriter<?>> createElementColumnWriters(DefaultIdentifiable element)
	{
		// Each level type gets one writer with a single column block; folders get none, so their
		// rows keep the month and state columns empty.
		if (element instanceof ActualTimeLevel)
		{
			return Collections.<ElementColumnWriter<?>> singletonList(new ElementColumnWriter<DefaultIdentifiable>(element) {

				// True until the one block is written; hasNextColumnBlock then returns false, so
				// the block is emitted once per element.
				private boolean columnBlockPending = true;
				
				@Override
				protected boolean hasNextColumnBlock()
				{
					return columnBlockPending;
				}

				// Clears exactly the columns this writer sets, so no value from an earlier row is
				// left in them.
				@Override
				protected void clearColumnValues(RowOutputHandler handler)
				{
					handler.clearValue(START_MONTH);
					handler.clearValue(END_MONTH);
				}

				@Override
				protected void processNextColumnBlock(RowOutputHandler handler) throws RowOutputHandler.OutputRowFilteredException
				{
					// Cleared before writing, so even a filtered row does not make the block come
					// back.
					this.columnBlockPending = false;
					ActualTimeLevel level = (ActualTimeLevel) getElement();
	          
					// Actual levels export their full month range, first to last month.
					handler.setValue(START_MONTH, ColumnValueParser.formatMonth(level.getMonthRange().getFirstMonth()));
					handler.setValue(END_MONTH, ColumnValueParser.formatMonth(level.getMonthRange().getLastMonth()));
				}
			});
		}
		else if (element instanceof PlanningTimeLevel)
		{
			return Collections.<ElementColumnWriter<?>> singletonList(new ElementColumnWriter<DefaultIdentifiable>(element) {

				// Same single-block flag as for actual levels.
				private boolean columnBlockPending = true;

				@Override
				protected boolean hasNextColumnBlock()
				{
					return columnBlockPending;
				}

				@Override
				protected void clearColumnValues(RowOutputHandler handler)
				{
					// The planning writer owns five columns and clears all of them, including the
					// two flag columns.
					handler.clearValue(START_MONTH);
					handler.clearValue(END_MONTH);
					handler.clearValue(STATE);
					handler.clearValue(PREVIOUS_PERIODS_OPENED);
					handler.clearValue(SYNCHRONIZED);
				}

				@Override
				protected void processNextColumnBlock(RowOutputHandler handler) throws RowOutputHandler.OutputRowFilteredException
				{
					columnBlockPending = false;
					PlanningTimeLevel level = (PlanningTimeLevel) getElement();

					// The start comes from the usable range but the end from the full range, so
					// the exported start can differ from the stored first month.
					handler.setValue(START_MONTH, ColumnValueParser.formatMonth(level.getUsableMonthRange().getFirstMonth()));
					handler.setValue(END_MONTH, ColumnValueParser.formatMonth(level.getMonthRange().getLastMonth()));
					
					// Archived wins over closed: an archived level that is also closed is written
					// as Archived, a closed one as Locked, else Open.
					String stateString = level.isArchived() ? ARCHIVED : level.isClosed() ? LOCKED : OPEN;
					handler.setValue(STATE, stateString);
					// The open-months state is fetched from the global state model and captured by
					// the lambda below.
					final TimeLevelStateOpenMonths timeLevelOpenMonths = (TimeLevelStateOpenMonths) (SummaRoot.current()
							.getStateModel().getState(StateType.TimeLevelOpenMonths));
					
					// This value is handed over as a supplier, not a string, so the open-month
					// lookup runs only when the handler calls it.
					handler.setValue(PREVIOUS_PERIODS_OPENED, ()-> Boolean.toString(timeLevelOpenMonths.hasTimeLevelOpenMonth(level)));
					// Flags go out as "true" or "false" strings, while addSpecificColumnsForOutput
					// declares these columns BOOLEAN.
					handler.setValue(SYNCHRONIZED, Boolean.toString(level.getSyncState().isSynchronized()));
				}
			});
		}
		
		// Folders and any other element give no writers.
		return Collections.emptyList();
	}
	
	/* ****************************************************************************************************************
	 * * create outputElement for given element
	 * ***************************************************************************************************************/

	@Override
	@NotNull
	protected OutputElementContainer createOutputElement(@NotNull DefaultIdentifiable element)
	{
		// The type string written to the row is chosen by the concrete class; it must match the
		// names doCreateElement and structureColumnMatchesType expect on import.
		TimeLevelElement timeLevelElement = (TimeLevelElement) element;

		String type;
		
		if (timeLevelElement instanceof ActualTimeLevel)
		{
			type = ACTUAL_DATA_LEVEL;
		}
		else if (timeLevelElement instanceof PlanningTimeLevel)
		{
			type = PLANNING_DATA_LEVEL;
		}
		else if (timeLevelElement instanceof TimeLevelFolder)
		{
			type = FOLDER;
		}
		else 
			throw new ClassCastException("unknown TimeLevelElement: " + timeLevelElement.getClass().getName());

		// The root folder has no parent, so it is built without parent and sibling list; every
		// other element passes its parent's children so its position can be recorded.
		if (timeLevelElement == SummaRoot.current().getTimeLevelModel().getTimeLevelRootFolder())
			return OutputElementContainer.createForRootElement(timeLevelElement, CATEGORY_DATA_LEVEL, type);
		else
			return OutputElementContainer.create(timeLevelElement, timeLevelElement.getParent(), timeLevelElement.getParent().getChildren(), 
				type, CATEGORY_DATA_LEVEL, null, null);
	}

	/* ****************************************************************************************************************
	 * * return specific optional columns definitions
	 * ***************************************************************************************************************/

	@Override
	protected void addSpecificColumnsForOutput(Map<String, DataType> columnDefinition)
	{
		// Declared for every row of this category; the month and state columns are text.
		columnDefinition.put(START_MONTH, DataTypes.VARCHAR_UNLIMITED);
		columnDefinition.put(END_MONTH, DataTypes.VARCHAR_UNLIMITED);
		columnDefinition.put(STATE, DataTypes.VARCHAR_UNLIMITED);
		columnDefinition.put(PREVIOUS_PERIODS_OPENED, DataTypes.BOOLEAN);
		columnDefinition.put(SYNCHRONIZED, DataTypes.BOOLEAN);
	}
	
	
	/* ****************************************************************************************************************
	 * * applyMonthRange
	 * ***************************************************************************************************************/

	void applyMonthRange(MonthRange newMonthRange) throws LNActionException
	{
		// Folders have no month range; only the two level types take one.
		if (!(getElement() instanceof TimeLevel))
			throw LNActionException.createInternalError(UIText.DE("Der Zeitraum kann nur für Datenebenen geändert werden!"));
		
		((TimeLevel)getElement()).setMonthRange(newMonthRange);
	}	
	
	
	/* ****************************************************************************************************************
	 * * applyPlanningState
	 * ***************************************************************************************************************/

	void applyPlanningState(String state) throws LNActionException
	{
		// Only planning levels have a changeable state; the actual level and folders are refused.
		if (!(getElement() instanceof PlanningTimeLevel))
			throw LNActionException.createInternalError(UIText.DE("Der Status kann nur für Plandatenebenen geändert werden!"));
		
		PlanningTimeLevel planningLevel = (PlanningTimeLevel) getElement();
		
		// Each branch changes only the flags that differ, so applying the state a level already
		// has calls no setter. Any other value, null included, leaves the level as it is.
		if (Util.equals(state, OPEN))
		{
			// Unarchiving comes before reopening; e.g. an archived and closed level set to Open
			// calls setArchived(false), then setClosed(false).
			if (planningLevel.isArchived())
				planningLevel.setArchived(false);
			
			if (planningLevel.isClosed())
				planningLevel.setClosed(false);
		}
		else if (Util.equals(state, LOCKED))
		{
			// Locked means closed and not archived, so an archived level is unarchived but stays
			// closed.
			if (planningLevel.isArchived())
				planningLevel.setArchived(false);
			
			if (!planningLevel.isClosed())
				planningLevel.setClosed(true);
		}
		else if (Util.equals(state, ARCHIVED))
		{
			// An archived level is already closed, so there is nothing more to do.
			if (planningLevel.isArchived())
				return;
			
			// Closing comes first: an open level set to Archived calls setClosed(true), then
			// setArchived(true).
			if (!planningLevel.isClosed())
				planningLevel.setClosed(true);
			
			planningLevel.setArchived(true);
		}
	}

	/* ****************************************************************************************************************
	 * * create Planning Level
	 * ***************************************************************************************************************/

	private TimeLevel createPlanningLevel(Name creationName, String parentAttribute, String parentKey, int indexInParent, 
		StructureColumnHandler columnHandler, RowContext<ElementHandler<?>> rowContexts) throws LNActionException
	{
		// Both months are required and each is checked for emptiness before it is parsed.
		String startMonthString = columnHandler.getStringValueFor(START_MONTH, rowContexts);
		
		if (StringUtil.isEmpty(startMonthString))
			throw LNActionException.createInternalError(UIText.DE("Für die Neuanlage einer Plandatenebene muss ein Startmonat angegeben werden!"));
		
		Month startMonth = ColumnValueParser.createMonth(startMonthString);

		String endMonthString = columnHandler.getStringValueFor(END_MONTH, rowContexts);
		
		if (StringUtil.isEmpty(endMonthString))
			throw LNActionException.createInternalError(UIText.DE("Für die Neuanlage einer Plandatenebene muss ein Endmonat angegeben werden!"));
		
		Month endMonth = ColumnValueParser.createMonth(endMonthString);

		// Equal months pass, so a range of one month such as March to March is valid; only an end
		// before the start is rejected.
		if (endMonth.before(startMonth))
			throw LNActionException.createInternalError(UIText.DE("Der Endmonat darf nicht vor dem Startmonat liegen!"));
		
		MonthRange monthRange = PeriodFactory.createMonthRange(startMonth, endMonth);

		// The attribute column names which attribute the template value is looked up by, in the
		// same way as the parent attribute.
		String templateIdentifier = columnHandler.getStringValueFor(TEMPLATE_DATA_LEVEL_ID_ATTRIBUTE, rowContexts);
		String templateValue = columnHandler.getStringValueFor(TEMPLATE_DATA_LEVEL_ID, rowContexts);
		
		DefaultIdentifiable elementInParent;
		
		// Unlike moveElement, only the key decides the root here: an empty key or [ROOT] picks the
		// root folder, whatever the attribute.
		if (StringUtil.isEmpty(parentKey) || Util.equals(parentKey, "[ROOT]"))
			elementInParent = SummaRoot.current().getTimeLevelModel().getTimeLevelRootFolder();
		else
			elementInParent = searchIdentifiableThrowException(rowContexts.getAttribute(parentAttribute), parentKey,
				PermissionCheckType.WRITE, rowContexts.getAttributableCache());
		
		if (!(elementInParent instanceof TimeLevelFolder)) //if FALSCHER TYP -> exception
			throw LNActionException.createInternalError(UIText.textDE(
				"Das Element '%1' ist nicht als Parent für Datenebenen geeignet!")
					.param("%1", elementInParent.getName()).build());
		
		TimeLevelFolder parent = (TimeLevelFolder) elementInParent;

		// -1 is passed on to creation and init when no template is given; a template replaces it
		// with its object id.
		long sourceTimeLevelOID = -1;
		PlanningTimeLevel sourceTimeLevel = null;
		
		//source exists? - get oid
		if (!StringUtil.isEmpty(templateValue)) 
		{
			// The template only needs read access, while the parent needs write access.
			DefaultIdentifiable foundElement = searchIdentifiableThrowException(rowContexts.getAttribute(templateIdentifier),
				templateValue, PermissionCheckType.READ, rowContexts.getAttributableCache());

			if (!(foundElement instanceof PlanningTimeLevel))
				throw LNActionException.createInternalError(UIText.DE("Als Vorlage für eine neue Plandatenebene muss eine bestehende Plandatenebene angegeben werden!"));
			
			sourceTimeLevel = (PlanningTimeLevel)foundElement;
			
			sourceTimeLevelOID = foundElement.getObjectID();
		}
		
		//create
		PlanningTimeLevel newLevel = PlanningTimeLevel.createPlanningTimeLevel(monthRange, NameAndAttributes.valueOf(creationName), 
			true, parent.getObjectID(), sourceTimeLevelOID);
		
		PlanningTimeLevel.initPlanningTimeLevel(newLevel, sourceTimeLevelOID, Collections.emptyMap(), rowContexts.getUserName());
		
		//add cancellationBusinessEvents and copy journals, if sourceTimeLevel was set
		if (sourceTimeLevel != null)
		{
			CancellationBEHandler.createCancellationBEForNewTimeLevel(sourceTimeLevel, newLevel);
			
			PlanningTimeLevel.copyJournals(sourceTimeLevel, newLevel, PlanningTimeLevel.getJournalOIDs(sourceTimeLevel));
		}

		//add to parent
		int validIndexInParent = calcInsertChildIndex(newLevel, indexInParent, parent.getChildren());
		// As in moveElement, -1 leaves the new level where creation put it in the parent.
		if (validIndexInParent != -1)
			parent.moveChildToIndex(newLevel, validIndexInParent);
		
		return newLevel;
	}

	
	/**
	 * Finds the parent like createPlanningLevel, hangs a new named folder under it and puts it at
	 * the requested index if that index is valid.
	 */
	private TimeLevelFolder createFolder(Name creationName, String parentAttribute, String parentKey, int indexInParent,
		RowContext rowContexts) throws LNActionException
	{
		DefaultIdentifiable elementInParent;
		
		if (StringUtil.isEmpty(parentKey) || Util.equals(parentKey, "[ROOT]"))
			elementInParent = SummaRoot.current().getTimeLevelModel().getTimeLevelRootFolder();
		else
			elementInParent = searchIdentifiableThrowException(rowContexts.getAttribute(parentAttribute), parentKey,
				PermissionCheckType.WRITE, rowContexts.getAttributableCache());
		
		// Folders may only nest in folders; a level given as parent is refused.
		if (!(elementInParent instanceof TimeLevelFolder)) //if FALSCHER TYP -> exception
			throw LNActionException.createInternalError(UIText.textDE(
				"Das Element '%1' ist nicht als Parent für Ordner geeignet!")
					.param("%1", elementInParent.getName()).build());
		
		TimeLevelFolder parent = (TimeLevelFolder) elementInParent;
		TimeLevelFolder newElement = new TimeLevelFolder(NameAndAttributes.valueOf(creationName));
		
		
		// The folder is attached before its index is computed, so calcInsertChildIndex sees it
		// among the parent's children.
		newElement.setParent(parent);
		
		int validIndexInParent = calcInsertChildIndex(newElement, indexInParent, parent.getChildren());
		if (validIndexInParent != -1)
			parent.moveChildToIndex(newElement, validIndexInParent);
		
		return newElement;
	}
}
