/*
 * Holds the data behind the account framework detail section. `loadData` takes the explorer node
 * shown in the panel, reads its panel data from `PanelDataServlet` and stores it under string
 * keys, wrapping the two range indexes as `FormattedNumber`. `doCommitChanges` sends the editable
 * keys back under the section's lock. The lock covers the single object ID of that node.
 * `loadData` must have set `identifiableView` before a commit or a lock request, because both read
 * its object ID.
 */
package com.calnolio.summa.client.sections.importconfiguration.accountframework;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UITextBlock;

public class AccountFrameworkDPSectionModel extends AbstractLockDPSectionModel {
    /**
     * Client-side keys that `loadData` resets to NIL or null instead of filling from server data;
     * the section reads `STATUS` as a `UITextBlock` and the two index keys as
     * `NumberRangeContainer`.
     */
    public static final String STATUS = "keyStatus";
    public static final String SMALLEST_INDEX = "keySmallIndex";
    public static final String LARGEST_INDEX = "keyLargeIndex";
    
	/**
	 * The explorer node last loaded; its object ID is what is read, updated and locked.
	 */
	private IdentifiableView identifiableView;
	
	@Override
	protected boolean doCommitChanges() {
		Map<String, Object> modifications = new HashMap<String, Object>();

        modifications.put("name", get("name"));
        modifications.put("descriptionMediaDocument", get("descriptionMediaDocument"));
        modifications.put("keyAssignedNumberRanges", get("keyAssignedNumberRanges"));
        modifications.put("keyNotAssignedNumberRanges", get("keyNotAssignedNumberRanges"));
        // The casts rely on these keys still holding the `FormattedNumber` objects that `loadData`
        // stored; the server receives plain longs.
        modifications.put("keyFirstRangeIndex", ((FormattedNumber)get("keyFirstRangeIndex")).longValue());
        modifications.put("keyLastRangeIndex", ((FormattedNumber)get("keyLastRangeIndex")).longValue());

        try {
            // Returning true reports a successful commit; on a server error the message is shown
            // and false is returned instead.
            ServletAccess.get(PanelDataServlet.class, getLock(), true).updateByPanelData(identifiableView.getObjectID(), modifications);
            return true;
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(context, ex);
            return false;
        }
		
	}

	@Override
	public void loadData() throws LoadDataException {
		try {
			identifiableView = (IdentifiableView) context.getCurrentExplorerNode();
			// With no node selected, the model keeps whatever values it already had.
			if (identifiableView == null) return;
		} catch (ServerAccessException e) {
			// `unwrap` returns its argument unchanged, so the same exception is rethrown.
			throw unwrap(e);
		}

		Map<String, Object> data;
		try {
			data = ServletAccess.get(PanelDataServlet.class).readPanelData(identifiableView.getObjectID());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			// The error is shown to the user before it is wrapped for the framework.
			throw new LoadDataException(e);
		}

		set(STATUS, UITextBlock.NIL);
		set(SMALLEST_INDEX, null);
		set(LARGEST_INDEX, null);

		set("name", data.get("name"));

		set("oid", data.get("oid"));
		set("key_type", data.get("key_type"));

		set("descriptionMediaDocument", data.get("descriptionMediaDocument"));
		set("keyAssignedNumberRanges", data.get("keyAssignedNumberRanges"));
		set("keyNotAssignedNumberRanges", data.get("keyNotAssignedNumberRanges"));

		set("keyFirstRangeIndex", new FormattedNumber((Long) data.get("keyFirstRangeIndex"), 0, true));
		set("keyLastRangeIndex", new FormattedNumber((Long) data.get("keyLastRangeIndex"), 0, true));


		set("financialPositionModel", data.get("financialPositionModel"));

		// Cleared last so that the values just loaded do not count as user edits.
		propHasChanged().set(false);
	}


    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Without `EDIT_ACCOUNT_FRAMEWORK`, the permission side passed to `matchDPSectionMode` is
        // `READ_ACCESS`; the base mode is the other input.
        return matchDPSectionMode(super.getDPSectionMode(), com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportPermissions.EDIT_ACCOUNT_FRAMEWORK) ? DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS);
    }

    @Override
    protected Set<Long> getOIDsToLock() {
        // Exactly one object is locked: the node loaded by `loadData`.
        return Collections.singleton(identifiableView.getObjectID());
    }
    
    AppFrameViewConfig getFrameViewConfig() {
        return context.getAppFrameViewConfig();
    }
    
    private static ServerAccessException unwrap(ServerAccessException e) {
		return e;
	}

}
