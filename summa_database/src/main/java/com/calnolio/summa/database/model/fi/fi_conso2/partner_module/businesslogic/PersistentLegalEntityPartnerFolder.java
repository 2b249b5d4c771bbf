/*
 * Represents a partner folder in the legal-entity partner tree. It holds children, answers
 * membership queries by searching them, and builds tree-view nodes and panel data for the UI. The
 * object with ID 4202 is the root folder, and several methods branch on isRoot: the root gets a
 * fixed display name, no manageable name, read-only attributes and domain ID 1 on XML load. Every
 * constructor except the log and instance ones runs checkPartnerFolderAllowed after the superclass
 * constructor, so creating a non-root folder fails while the partner dimension is disabled.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerFolderTreeDataNode;

import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentLegalEntityPartnerFolder extends AbstractLegalEntityPartnerElement
        implements LegalEntityPartnerFolder, DefaultObjectGraphMember {
    private static int counter = 0;

    PersistentLegalEntityPartnerFolder(final NameData nameData, final boolean addToParent) {
        super(nameData, addToParent);
        // Throws IllegalUserActionException for a non-root folder when the partner dimension is
        // disabled, before handleDomainID is reached.
        checkPartnerFolderAllowed();
        handleDomainID();
    }

    public PersistentLegalEntityPartnerFolder(long organizationID, int partnerTableID) {
        // Starts with the NIL name; if this folder is the root, getNameData replaces it with the
        // fixed root name anyway.
        super(organizationID, partnerTableID, (NameData) NameAndAttributes.NIL);
        checkPartnerFolderAllowed();
        handleDomainID();
    }

    private PersistentLegalEntityPartnerFolder(final PersistentLegalEntityPartnerFolder copySource) {
        super(copySource);
        checkPartnerFolderAllowed();
        handleDomainID();
    }

    public PersistentLegalEntityPartnerFolder(final LNElement ln_folderElement) {
        super(ln_folderElement);
        checkPartnerFolderAllowed();
        // On XML load the root gets domain ID 1 before handleDomainID runs, and other folders keep
        // the domain ID they already have.
        assignRootDomainId();
        handleDomainID();
    }

    @Override
    public int getCachingPointCount() {
        // A folder holds no caching points of its own, so a parent that sums its children's counts
        // gets 0 from a folder.
        return 0;
    }

    @Override
    public boolean equalsOrContains(final LegalEntityPartner partner) {
        // A folder never matches the partner itself; only its children are asked, stopping at the
        // first child that reports a match, and with no children the answer is false.
        for (LegalEntityPartnerElement child : getChildren()) {
            if (child.equalsOrContains(partner)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isRoot() {
        // 4202 is the object ID of the partner root folder
        return getObjectID() == 4202L;
    }

    @Override
    public boolean isAttributableUpdatable() {
        return !isRoot();
    }

    @Override
    public String getNameAsString() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @Override
    @NotNull
    public Optional<@NotNull String> getOptionalNameToManage() {
        // The root offers no name to manage, so callers get an empty Optional for it.
        return isRoot() ? Optional.empty() : Optional.of(getNameAsString());
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // The root ignores its stored name data and always shows this fixed German UI name, which
        // also reaches getNameAsString and createTreeDataNode.
        return isRoot() ? (NameData) UIName.DE("Partner (DE:MZ)") : super.getNameData();
    }

    @Override
    public short getChangeEventCategoryID() {
        return 69;
    }

    @Override
    public LegalEntityPartnerElement createCopy() {
        return new PersistentLegalEntityPartnerFolder(this);
    }

    @Override
    public int getDefaultRowFormatID() {
        return Resources.FORMAT_FOLDER_4_STANDARD;
    }

    @Override
    public Symbol getDefaultSymbol() {
        return Symbol.FOLDER_16;
    }

    @Override
    @NotNull
    public LegalEntityPartnerFolderTreeDataNode createIdentifiableView() {
        return (LegalEntityPartnerFolderTreeDataNode) super.createIdentifiableView();
    }

    @Override
    public final LegalEntityPartnerFolderTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatId) {
        // Because getNameData is used here, the root's node carries the fixed root name rather
        // than the stored one.
        LegalEntityPartnerFolderTreeDataNode folderTDN = new LegalEntityPartnerFolderTreeDataNode(this.getObjectID(), getNameData(), getClass().getName(),
                IdentifiableUtil.getURIPath(this));
        folderTDN.setSymbol(symbol);
        folderTDN.setRowFormatID(rowFormatId);
        folderTDN.setShowChangeEventProtocolEnabled();
        // The superclass fills its shared node fields after the folder-specific settings above.
        super.fillTreeDataNode(folderTDN);

        return folderTDN;
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> panelData = super.getPanelData();
        // The report lists children in the order getSortableChildren yields them; the two flags
        // below are false for the root and true for every other folder, since
        // isAttributableUpdatable is just the negation of isRoot.
        panelData.put("folderChildrenReport",
                AbstractFolder.createFolderElementsReport(this.getSortableChildren().iterator()));
        panelData.put("isFolderGeneralPropertiesEditable", !isRoot());
        panelData.put("isFolderWithDisableAttributes", !isAttributableUpdatable());

        return panelData;
    }

    @Override
    protected UIText getType() {
        return UIText.DE("Ordner");
    }

    /**
     * Empty, so a folder accepts any parent.
     */
    @Override
    protected void validate(final LegalEntityPartnerElement parent) {
    }

    /**
     * The root is always accepted; any other folder needs the partner dimension enabled, or the
     * user gets the German message that using partner folders is not permitted.
     */
    private void checkPartnerFolderAllowed() {
        if (isRoot()) {
            return;
        }
        if (SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
            return;
        }
        throw new IllegalUserActionException((Data) UIText.DE("Die Verwendung der Partnerordner ist nicht gestattet!"));
    }

    private void assignRootDomainId() {
        if (isRoot()) {
            setDomainID(1);
        }
    }

    /**
     * Only the superclass constructor runs here, with no permission check and no domain ID
     * handling.
     */
    public PersistentLegalEntityPartnerFolder(LogConstructorElement element) {
        super(element);
    }

    public PersistentLegalEntityPartnerFolder(InstanceConstructorElement element) {
        super(element);
    }
}
