/*
 * Loads and saves one year-to-date value through YearToDatePanelServlet. loadData fetches the
 * panel data for the current explorer node, stores it under model keys with the start month
 * formatted, and clears the changed flag. doCommitChanges sends the edited values back under the
 * lock for that node's object ID. Access mode follows the user's modify and show permissions, and
 * the user can override a duplicate-name rejection.
 */
package com.calnolio.summa.client.sections.yeartodate;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.YearToDatePanelServlet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.point.MonthOfYear;
import ln.base_util.Util;

/**
 * The model for the year-to-date detail panel.
 * Manages the properties specific to year-to-date values, i.e. the year-to-date label and the month corresponding
 * to the beginning of the year. The month is transferred as an {@link Integer}, represented by an {@link ln.base_data.time.point.MonthOfYear}.
 * Only the currently selected node is locked.
 */
public class YearToDateDPSectionModel extends AbstractLockDPSectionModel {

	/**
	 * Set by loadData and read by saving and locking, which therefore need a successful load
	 * first.
	 */
	private IdentifiableView currentNode;

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	public void loadData() throws LoadDataException {
		currentNode = (IdentifiableView) context.getCurrentExplorerNode();
		if (currentNode == null) {
			// With no selected node nothing is loaded, and the model keeps its previous values.
			return;
		}
		Map data;
		try {
			data = ServletAccess.get(YearToDatePanelServlet.class).readPanelData(currentNode.getObjectID());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			throw new LoadDataException(e);
		}

		// The servlet map must hold an Integer under ytdMonth; a missing value fails on unboxing.
		int ytdMonthInt = (Integer) data.get("ytdMonth");
		String ytdMonth;
		try {
			set("name", data.get("name"));
			set("description", data.get("description"));
			// A positive month is formatted with the UI data format context; for example, 3
			// becomes the string of MonthOfYear.valueOf(3). A value of 0 or less becomes null,
			// which hides the start-of-year row in the section.
			ytdMonth = ytdMonthInt > 0 ?
					MonthOfYear.valueOf(ytdMonthInt).format(UILocaleManager.getInstance().getDataFormatContext()).stringValue() :
					null;
		} catch (ServerAccessException e) {
			throw passThroughException(e);
		}
		set("ytdMonth", ytdMonth);
		set("yearToDateLabel", data.get("yearToDateLabel"));
		set("attributeValueMap", (Map) data.get("attributeValueMap"));

		// Cleared last so the values just loaded are not taken for user edits.
		propHasChanged().set(false);
	}

	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		// Modify permission is checked first, so a user holding both permissions gets write
		// access.
		if(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.YearToDatePermissions.MODIFY_YEAR_TO_DATE_VALUES)) {
			return DPSectionModel.DPSectionMode.WRITE_ACCESS;
		}
		if(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.YearToDatePermissions.SHOW_YEAR_TO_DATE_VALUES)) {
			return DPSectionModel.DPSectionMode.READ_ACCESS;
		}
		return DPSectionModel.DPSectionMode.NO_ACCESS;
	}

	protected boolean doCommitChanges() {
		return saveYearToDateValue(false);
	}

	private boolean saveYearToDateValue(boolean forceSave) {
		try {
			NameData name = (NameData) get("name");
			MediaDocument description = (MediaDocument) get("description");
			Map attributeValueMap = (Map) get("attributeValueMap");
			
			// The lock from getLock is passed to the servlet access, and only the global name of
			// the NameData is sent.
			ServletAccess.get(YearToDatePanelServlet.class, getLock(), true).updateYearToDateValue(currentNode.getObjectID(),
					name.getGlobalName(), forceSave, description, attributeValueMap);
			return true;
		} catch (ServerAccessException e) {
			// On a duplicate name, the user confirms after seeing the server's message; yes
			// retries with forceSave true, and no returns false without saving.
			if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
				boolean result = LNOptionPane.showYesNoDialog(context.getUiContainer(), UIText.DE("Änderungen speichern"), LNException.getMessageDataFrom(e));
				return result && saveYearToDateValue(true);
			} else {
				ServerAccessUIUtil.showErrorMessage(context, e);
			}
		}
		return false;
	}

	protected Set<Long> getOIDsToLock() {
		return Collections.singleton(currentNode.getObjectID());
	}

	private static ServerAccessException passThroughException(ServerAccessException e) {
		return e;
	}
}
