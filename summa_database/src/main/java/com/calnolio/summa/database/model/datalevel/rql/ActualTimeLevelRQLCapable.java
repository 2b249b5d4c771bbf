/*
 * Exposes an actual time level as an RQL time level resource. The read method copies name, parent,
 * hierarchy level, icon, row format, description and the posting period bounds into the read
 * message. The update method applies parent, name, description and month range from the update
 * message, in that order. The license check requires one module. The domain ID hooks keep no
 * state.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.rql._message._ActualTimeLevelRQLCapable;

import java.util.EnumSet;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.text.URIPathSegment;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.base_util.Castable;

import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * RQL representation of the actual time level.
 */
public interface ActualTimeLevelRQLCapable extends RQLTimeLevel, Castable<ActualTimeLevel>, LicenseModuleCheckerCapable {
	/**
	 * Returns the constant 1 instead of allocating an ID; with the empty remove and register hooks
	 * below, no per-instance domain ID is tracked.
	 */
	default int createDomainID() {
		return 1;
	}

	default void removeDomainID() {
	}

	default void registerDomainID() {
	}
	
	@Override
	default URIPathSegment getPathSegment() {
		// Fixed path segment, so every actual time level resource is addressed under the same
		// segment.
		return URIPathSegment.valueOf("KH");
	}
	
	@Read
	default void read(_ActualTimeLevelRQLCapable.Read read) throws OperationException {
		// getCastedInstance comes from Castable and yields the ActualTimeLevel that every field
		// below is read from.
		ActualTimeLevel actualTimeLevel = getCastedInstance();

		read.setName(SkinUtil.getUserDefinedName(actualTimeLevel));
		// Built once and reused for both the AnyName wrapper and the raw field, so the two values
		// always match.
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(actualTimeLevel);
		read.setAnyName(AnyName.valueOf(nameAndAttributes));
		read.setNameAndAttributes(nameAndAttributes);
		read.setParent(actualTimeLevel.getParent());
		read.setLevel(RQLUtil.calculateLevel(actualTimeLevel, false));
		read.setIcon(RQLUtil.getSymbol(actualTimeLevel));
		read.setRowFormat(RQLUtil.getRowFormat(actualTimeLevel.getRowFormatID()));
		read.setDescription(RQLUtil.getBinary(actualTimeLevel.getMediaDocument()));
		
		// ranges
		MonthInterval interval = LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(actualTimeLevel.getUsableMonthRange());
		// The stored month range becomes a month interval, and each end is widened to whole days.
		// For a range of January to March, the period from comes from January 1 and the period to
		// comes from March 31.
		Month from = interval.getStart();
		Date fromDate = from.getFirstDayOfMonth();
		read.setPeriodFrom((PostingPeriod) PostingPeriod.TYPE.convert(fromDate));
		Month to = interval.getEnd();
		Date toDate = to.getLastDayOfMonth();
		read.setPeriodTo((PostingPeriod) PostingPeriod.TYPE.convert(toDate));
	}

	@Update
	default void update(_ActualTimeLevelRQLCapable.Update update) throws ResourceException {
		ActualTimeLevel actualTimeLevel = getCastedInstance();

		// The current parent is passed as the default, so a message without a parent keeps it; the
		// parent is set before the name is touched.
		actualTimeLevel.setParent((Folder) update.getParent(actualTimeLevel.getParent()));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(actualTimeLevel);
		// Current name and attributes serve as the default, so an absent value rewrites the
		// existing one unchanged.
		nameAndAttributes = update.getNameAndAttributes(nameAndAttributes);		
		RQLUtil.updateNameAndAttributes(actualTimeLevel, nameAndAttributes);
		// With a null default, only an explicitly sent description replaces the stored media
		// document; otherwise the old one stays.
		Binary description = update.getDescription(null);
		if (description != null) {
			actualTimeLevel.setDescriptionMediaDocument(RQLUtil.toMediaDocument(description));
		}
		// The current usable month range is handed over as the fallback when the message leaves
		// the range out.
		actualTimeLevel.setMonthRange(MonthRangeRestUtil.retrieveMonthRangeFromUpdate(update, actualTimeLevel.getUsableMonthRange()));
	}
	
	default void checkLicenseModule() {
		// FI_BASIS must be licensed; otherwise an IllegalUserActionException is thrown whose
		// German text includes the module's technical name.
		if(!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS)))
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um die Ist-Datenebene verwenden zu können!").param("%1", LicenseModule.FI_BASIS.getTechnicalName()).build());
	}
}
