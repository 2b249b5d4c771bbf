/*
 * Gives an app access to the host's partner support: the create actions offered for a ref, and the
 * rename and sort dialogs, which complete through a promise. Every call also takes the partner API
 * the ref belongs to.
 */
package com.calnolio.fi_app_ui.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.string.Qid;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.partner.PartnerApi;

import org.jetbrains.annotations.NotNull;

/**
 * The dialogs and actions of the hosting application for partners.
 */
public interface PartnerSupportFacade {

	/**
	 * These three ids tell apart the create actions for a partner, a partner group and a folder,
	 * as reported by getActionId.
	 */
	Qid NEW_PARTNER = Qid.of("fi.partner.newPartner");
	Qid NEW_PARTNER_GROUP = Qid.of("fi.partner.newPartnerGroup");
	Qid NEW_FOLDER = Qid.of("fi.partner.newFolder");

	IList<CreateElementAction> getNewActions(@NotNull NamedRef ref, PartnerApi api);

	Promise<Void> renameDialog(@NotNull Surface surface, @NotNull NamedRef ref, PartnerApi api);

	Promise<Void> showSortDialog(@NotNull Surface surface, @NotNull NamedRef ref, PartnerApi api);
}
