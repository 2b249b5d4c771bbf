/*
 * Default REST read and update behaviour for a valuation level delta wrapped as a resource. Read
 * copies names, parent, level, icon, description and related groups from the delta, and derives
 * the two import flags from the model's default valuation level and its lock. Update refuses any
 * icon, moves the delta under a checked delta folder, replaces names and optionally the
 * description, and can make this delta the model's default for imports, emitting change events for
 * the old and the new default.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelModel;
import com.calnolio.summa.database.model.datalevel.rql._message._DefaultValuationLevelRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

/**
 * Wrapper for {@link ValuationLevelDelta}.
 */
public interface DefaultValuationLevelRQLCapable extends RQLValuationLevelDelta {

    @Read
    default void read(_DefaultValuationLevelRQLCapable.Read read) throws ResourceException {
    	
        ValuationLevelDelta valuationLevel = getCastedInstance();
        read.setName(SkinUtil.getUserDefinedName(valuationLevel));
        NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(valuationLevel); // includes attributes
        // AnyName and NameAndAttributes are built from the same object, so both fields always
        // agree.
        read.setAnyName(AnyName.valueOf(nameAndAttributes));
        read.setNameAndAttributes(nameAndAttributes);
        read.setParent(ValuationLevelRestUtil.getParent(valuationLevel));
        read.setLevel(ValuationLevelRestUtil.calculateLevel(valuationLevel));
        read.setIcon(RQLUtil.getSymbol(valuationLevel));
        read.setDescription(RQLUtil.getBinary(valuationLevel.getMediaDocument()));
        read.setAdjustmentLevelGroupsIterator(ValuationLevelRestUtil.createRelatedValuationLevelGroupIterator(valuationLevel));
        
        // A level counts as default only when it equals the model's default valuation level.
        boolean isDefault = Util.equals(valuationLevel, SummaRoot.current().getValuationLevelModel().getDefaultValuationLevel());
        read.setIsDefaultForImports(isDefault);
        // Only-imports is true only for the default level while the model is locked; for example a
        // non-default level reads false even when the lock is set.
        read.setIsOnlyImportsAllowed(isDefault && SummaRoot.current().getValuationLevelModel().isDefaultLocked());
        
        read.fillRowData();
    }

    @Update
    default void update(_DefaultValuationLevelRQLCapable.Update update) throws ResourceException {
    	
        ValuationLevelDelta valuationLevel = getCastedInstance();
        
        // Passing null as fallback means null signals an omitted icon; any supplied icon, even the
        // current one, is rejected.
        Symbol icon = update.getIcon(null);
        if (icon != null) {
            throw new UpdateException(UIText.DE("Das Symbol der Bewertungsebenen und Bewertungsebenengruppen kann nicht bearbeitet werden!"));
        }
        
        // An omitted parent falls back to the current parent, which is then checked again by the
        // call below like any new one.
        ValuationLevelFolderRQLCapable parent = (ValuationLevelFolderRQLCapable) update.getParent(ValuationLevelRestUtil.getParent(valuationLevel));
        ValuationLevelRestUtil.validateValuationLevelNodeParentForDelta(parent);
        valuationLevel.setParent((ValuationLevelDeltaFolder) parent);
        
        // Omitted names and attributes fall back to the current ones, so the call rewrites them
        // unchanged.
        RQLUtil.updateNameAndAttributes(valuationLevel, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(valuationLevel)));
        // The description changes only when one is supplied; null here cannot clear it.
        Binary descriptionBinary = update.getDescription(null);
        if (descriptionBinary != null) {
            valuationLevel.setDescriptionMediaDocument(RQLUtil.toMediaDocument(descriptionBinary));
        }
        
        boolean isDefault = Util.equals(valuationLevel, SummaRoot.current().getValuationLevelModel().getDefaultValuationLevel());
        // An omitted flag falls back to the current default state.
        boolean isDefaultForImports = update.isisDefaultForImports(isDefault);

        ValuationLevelModel valuationLevelModel = SummaRoot.current().getValuationLevelModel();
        // A false flag returns at once, so neither the model's default nor its lock is changed by
        // this request.
        if (!isDefaultForImports) {
            return;
        }
        if (!Util.equals(valuationLevelModel.getDefaultValuationLevel(), valuationLevel)) {
            
            // remove current default rel
            ChangeEventService.get().create(valuationLevelModel.getDefaultValuationLevel(), 5011, new ChangeEventParameter[0]);
            // add change event for new default rel
            ChangeEventService.get().create(valuationLevel, 5003, new ChangeEventParameter[0]);
            
            // The default is replaced only after both events, so the first event above still
            // receives the old default level.
            valuationLevelModel.setDefaultValuationLevel(valuationLevel);
        }
        
        // the lock state defaults to the one before the update
        valuationLevelModel.setDefaultLocked(update.isisOnlyImportsAllowed(isDefault && valuationLevelModel.isDefaultLocked()));
        
    }

}
