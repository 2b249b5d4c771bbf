/*
 * Serves planning time levels over REST. Reads walk the time level model of the current SummaRoot
 * and write one record per level. Creation builds a month range from the requested period and
 * creates the level under a parent that must be a TimeLevelFolder, optionally from a template.
 * Single children are resolved by path segment through the superclass. License and permission
 * checks gate the whole resource.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._PlanningTimeLevelRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

@Persistent
public class PlanningTimeLevelRQLManager extends AbstractDynamicRQLResourceManager<PlanningTimeLevel> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember{
	public static String ID = "PlanningTimeLevelRQLManager";


	private static int counter = 0;
	

	/**
	 * Hands a fixed string argument to the superclass; the log and instance element constructors
	 * at the end pass their element on instead.
	 */
	public PlanningTimeLevelRQLManager() {
		super("H");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkLicenseModule() {
		// Both licenses are required. If either is missing, the message still names both technical
		// names, as %1 and %2.
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_BUDGETING))) {
			throw new IllegalUserActionException(UIText
					.textDE("Ihnen fehlen die Lizenzen '%1' und %2', um Plan-Datenebenen verwenden zu können!")
					.param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName()).param("%2", (Data) LicenseModule.FI_BUDGETING.getTechnicalName()).build());
		}
	}

	/**
	 * Each element the iterator yields is cast to PlanningTimeLevel and written as its own record,
	 * so an empty iterator writes nothing.
	 */
	@Read
	public void read(_PlanningTimeLevelRQLManager.Read read) {
		SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(true).forEachRemaining(e -> {
			read.setPlanningTimeLevelRQLCapable((PlanningTimeLevel) e);
			read.write();
		});
	}

	/**
	 * The template defaults to null when the request gives none. The parent is cast to
	 * TimeLevelFolderRQLCapable before toTimeLevelFolder checks it, so an unsuitable parent fails
	 * before any level is created.
	 */
	@Create
	public PlanningTimeLevelRQLCapable createPlaningTimeLevel(_PlanningTimeLevelRQLManager.Create create) throws ResourceException {
		MonthRange mRange = MonthRangeRestUtil.createMonthRange(create.getPeriodFrom(), create.getPeriodTo());
		PlanningTimeLevel template = (PlanningTimeLevel) create.getTemplate(null);
		TimeLevelFolder parent = toTimeLevelFolder((TimeLevelFolderRQLCapable) create.getParent());
		NameAndAttributes name = create.getNameAndAttributes();
		
		// The name is passed to the factory and then applied again through RQLUtil, so the created
		// level carries the requested name and attributes.
		PlanningTimeLevel timeLevel = PlanningTimeLevel.createPlanningTimeLevel(mRange, name, true, parent, template);
		RQLUtil.updateNameAndAttributes(timeLevel, name);
		return timeLevel;
	}

	/**
	 * The superclass resolves the segment against this manager, and the result is cast to the
	 * planning type.
	 */
	@Child
	public PlanningTimeLevelRQLCapable getChild(URIPathSegment segment) throws OperationException {
		return (PlanningTimeLevelRQLCapable) readResource(segment, this);
	}
	
	/**
	 * Seeing the structure needs the show-time-levels permission; changing it needs the configure
	 * permission.
	 */
	@Override
	public boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS);
	}

	@Override
	public boolean hasStructureWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
	}

	/**
	 * A null argument fails the instanceof test too, so a missing parent is rejected with the same
	 * message.
	 */
	private TimeLevelFolder toTimeLevelFolder(TimeLevelFolderRQLCapable tlfc) {
		if (tlfc instanceof TimeLevelFolder) {
			return (TimeLevelFolder) tlfc;
		}

		throw new IllegalUserActionException((Data) UIText.DE("Das Elternelement ist nicht für die Plan-Datenebene geeignet!"));
	}
	
	/**
	 * Returns the same string as ID.
	 */
	@Override
	public String getIdentificationName() {
		return "PlanningTimeLevelRQLManager";
	}

	public PlanningTimeLevelRQLManager(LogConstructorElement element) {
		super(element);
	}

	public PlanningTimeLevelRQLManager(InstanceConstructorElement element) {
		super(element);
	}

}
