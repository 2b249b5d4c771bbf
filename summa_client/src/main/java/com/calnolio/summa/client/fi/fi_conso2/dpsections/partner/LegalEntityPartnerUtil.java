/*
 * Static helpers for partner tree nodes: they check the license, swap null and default partners,
 * and classify nodes. Folder, item and group are told apart by an exact match of the node's
 * delegate class name; default, query and user-defined are read from the node when it is a partner
 * item. Each test returns false for null. The private constructor throws, so no instance can be
 * made, not even by reflection.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.partner;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_util.StringUtil;

import org.jetbrains.annotations.Nullable;

public final class LegalEntityPartnerUtil {
    private LegalEntityPartnerUtil() {
        throw new AssertionError("snh: Don't use");
    }

    public static boolean isPartnerDimensionEnabled() {
        return getAccessBridge().getLicense().isFIBasis();
    }

    public static LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerOrNull(LegalEntityPartnerItemTreeDataNode legalEntityPartner) {
        // Null and the default partner both become null; any other partner is returned as is.
        return legalEntityPartner != null && !legalEntityPartner.isDefault() ? legalEntityPartner : null;
    }

    public static LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerOrDefault(LegalEntityPartnerItemTreeDataNode legalEntityPartner) {
        // Only null is replaced, by the default partner that DimensionAccess looks up; a default
        // partner passed in is returned unchanged. So this is not the reverse of
        // getLegalEntityPartnerOrNull.
        return legalEntityPartner != null ? legalEntityPartner : DimensionAccess.getInstance().findDefaultLegalEntityPartner();
    }

    public static boolean isFolder(@Nullable TreeDataNode tdn) {
        // The match is on the exact full class name string, so a delegate of any other class, a
        // subclass included, gives false.
        return tdn != null && StringUtil.equalStrings(tdn.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerFolder");
    }

    public static boolean isItem(@Nullable TreeDataNode tdn) {
        return tdn != null && StringUtil.equalStrings(tdn.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem");
    }

    public static boolean isGroup(@Nullable TreeDataNode tdn) {
        return tdn != null && StringUtil.equalStrings(tdn.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerGroup");
    }

    public static boolean isDefault(@Nullable TreeDataNode tdn) {
        // The cast to Object lets the instanceof compile whatever the declared relation of the two
        // types; null or another node type gives null here and so false below.
        LegalEntityPartnerItemTreeDataNode item = (Object) tdn instanceof LegalEntityPartnerItemTreeDataNode ? (LegalEntityPartnerItemTreeDataNode) (Object) tdn : null;
        return item != null && item.isDefault();
    }

    public static boolean isQuery(@Nullable TreeDataNode tdn) {
        // The same type test as isDefault; only partner items can be queries.
        LegalEntityPartnerItemTreeDataNode item = (Object) tdn instanceof LegalEntityPartnerItemTreeDataNode ? (LegalEntityPartnerItemTreeDataNode) (Object) tdn : null;
        return item != null && item.isQuery();
    }

    public static boolean isUserDefined(@Nullable TreeDataNode tdn) {
        // The same type test as isDefault; only partner items can be user-defined.
        LegalEntityPartnerItemTreeDataNode item = (Object) tdn instanceof LegalEntityPartnerItemTreeDataNode ? (LegalEntityPartnerItemTreeDataNode) (Object) tdn : null;
        return item != null && item.isUserDefined();
    }

    private static SarahAccessBridge getAccessBridge() {
        // Fetches the bridge singleton inside a privileged block, so it runs with this class's own
        // permissions rather than those of its callers.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
