package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import java.util.HashSet;
import java.util.Set;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * handledIds lives per instance, so duplicate suppression only spans elements run through the same
 * updater object.
 */
public class LegacyTimeLevelPermissionUpdater implements LegacyXMLUpdateHandler.Updater {

	// holders that already got CONFIGURE_TIME_LEVELS from an old time level permission
	private final Set<Long> handledIds = new HashSet<Long>();
	
	@Override
	public boolean isMyElement(long idfid, LNElement permission) {
		String value 			= XMLUtil.getString(permission, "value");
		String category		 	= XMLUtil.getString(permission, "category");

		// && binds tighter than ||, so the last clause needs both that category and
		// ConfigureTimeLevels. Every other value or category matches on its own.
		return  value.equals("OpenCloseActualTLPeriods")  ||
				value.equals("ModifyActualTL") 	|| 
				value.equals("OpenClosePlanningTL")  ||
				value.equals("SynchronizePlanningTL") || 
				value.equals("ModifyPlanningTL") ||
				category.equals("TimeLevelAccessPermission") ||
				category.equals("ConfigureTimeLevelPermissions") ||
				category.equals("TimeLevelAccessAndConfigurePermission") && value.equals("ConfigureTimeLevels");
	}
	
	@Override
	public void run(long idfid, LNElement permission) {
		// Only the five period/modify values add the holder to handledIds. After one of them ran,
		// later elements of that holder are skipped here, except those carrying access permissions.
		if (handledIds.contains(idfid)
				&& !XMLUtil.getString(permission, "category").equals("TimeLevelAccessPermission")
				&& !XMLUtil.getString(permission, "category").equals("TimeLevelAccessAndConfigurePermission")) {
			// ensure that new permissions are not put twice on the
			// same permission granted element.
			return;
		}
		
		
		String className = XMLUtil.getString(permission, "className");
		String category 	= XMLUtil.getString(permission, "category");
		String value 		= XMLUtil.getString(permission, "value");
		boolean write	 	= XMLUtil.getBoolean(permission, "isWritePermission",false);
		// objectID is only used when className ends with ObjectID.
		Long 	objectId 	= XMLUtil.getLong(permission, "objectID");		
		PermissionHolder holder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(idfid);
		
		// A className ending in neither Category nor ObjectID adds nothing.
		if (category.equals("TimeLevelAccessPermission")) {
			//old time level permission -> now time level access permission
			if (className.endsWith("Category")) {
				holder.addPermission(SummaPermissions.createAllTimeLevelAccessPermission(write));
			} else if (className.endsWith("ObjectID")){
				holder.addPermission(SummaPermissions.createTimeLevelAccessPermission(objectId, write));		
			}
		} else if (value.equals("OpenCloseActualTLPeriods")  ||
				value.equals("ModifyActualTL") 	|| 
				value.equals("OpenClosePlanningTL")  ||
				value.equals("SynchronizePlanningTL") || 
				value.equals("ModifyPlanningTL") ) {
			//old time level permission -> now ConfigurTimeLevels permission
			holder.addPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
			handledIds.add(idfid);
		} else if (category.equals("ConfigureTimeLevelPermissions")) {
			//old ConfigureTimeLevels permission -> now ConfigurTimeLevels permission
			holder.addPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);		
		} else if (category.equals("TimeLevelAccessAndConfigurePermission") && value.equals("ConfigureTimeLevels")) {
		
			// With no InferiorPermission child, or one whose className does not end in
			// AllObjectIDs, only CONFIGURE_TIME_LEVELS is added.
			if (permission.getChild("InferiorPermission") != null && 
					XMLUtil.getString(permission.getChild("InferiorPermission"), "className").endsWith("AllObjectIDs")) {
				//old time level permission -> now time level access + ConfigurTimeLevels permission
				holder.addPermission(SummaPermissions.createAllTimeLevelAccessPermission(true));
				holder.addPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);		
			} else { 
				holder.addPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);	
			}
		}
	}
}
