/*
 * Represents a partner group: a node in the legal-entity partner tree that can itself match a
 * partner and that carries an account value caching flag. It keeps two fields beyond the
 * superclass's seven: a short ID obtained by registering with the indexed identifiable manager,
 * and the caching flag, which is read and written through the transaction's change manager at
 * absolute index 8. The three non-persistence constructors set the flag to false, register,
 * optionally set the real flag, then check that the partner dimension is enabled. When the group
 * moves or is killed, the groups above it are collected first and notified afterwards; kill also
 * deregisters the short ID.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.AccountValueCachingPoint;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerGroupTreeDataNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentLegalEntityPartnerGroup extends AbstractLegalEntityPartnerElement
        implements LegalEntityPartnerGroup, DefaultObjectGraphMember {

    private static int cachingPointThreshold = 5;
    private static int shortIdIndex = 0;
    /**
     * Class-local index; readField and writeField add 7, so the flag lives at absolute index 8.
     */
    private static int cachingActivatedIndex = 1;
    private static int unusedIndex = 2;

    /**
     * Assigned from registration in the constructors or through _ln_setFieldValue at index 7; it
     * is a plain field, not read through the change manager.
     */
    private short shortID;

    /**
     * The live flag is read through readField at index 8; this field is what _ln_getFieldValue and
     * _ln_setFieldValue expose.
     */
    private boolean accountValueCachingActivated;

    PersistentLegalEntityPartnerGroup(final NameData nameData, final boolean addToParent) {
        super(nameData, addToParent);
        Transaction txn = Transaction.current();
        // Every new group starts with caching off.
        writeField(false, cachingActivatedIndex, txn);
        // The short ID comes from registering with the current manager, and doKill deregisters it.
        shortID = LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().register(this);
        checkPartnerGroupAllowed();
        handleDomainID();
    }

    private PersistentLegalEntityPartnerGroup(final PersistentLegalEntityPartnerGroup copySource) {
        super(copySource);
        Transaction txn = Transaction.current();
        writeField(false, cachingActivatedIndex, txn);
        shortID = LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().register(this);
        // The copy gets a fresh short ID but inherits the source's caching flag.
        writeField(copySource.isAccountValueCachingActivated(), cachingActivatedIndex, txn);
        checkPartnerGroupAllowed();
        handleDomainID();
    }

    public PersistentLegalEntityPartnerGroup(final LNElement ln_folderElement) {
        super(ln_folderElement);
        Transaction txn = Transaction.current();
        // This must come before the count below, because getCachingPointCount reads the flag, and
        // with it false it sums the children instead of returning 1.
        writeField(false, cachingActivatedIndex, txn);
        shortID = LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().register(this);
        // Caching turns on when the subtree has more than 5 caching points. For example, children
        // counting 2, 3 and 1 give 6, so the flag becomes true, while exactly 5 leaves it off.
        writeField(this.getCachingPointCount() > 5, cachingActivatedIndex, txn);
        checkPartnerGroupAllowed();
        handleDomainID();
    }

    @Override
    public int getCachingPointCount() {
        final Transaction txn = Transaction.current();
        // An activated group counts as a single caching point for its parent, hiding its subtree;
        // otherwise it passes on the sum of its children's counts, which is 0 when it has no
        // children.
        if ((boolean) readField(cachingActivatedIndex, txn)) {
            return 1;
        } else {
            return this.getChildren().stream().mapToInt(AccountValueCachingPoint::getCachingPointCount).sum();
        }
    }

    @Override
    public boolean isAccountValueCachingActivated() {
        Transaction txn = Transaction.current();
        return (boolean) readField(cachingActivatedIndex, txn);
    }

    @Override
    public boolean equalsOrContains(final LegalEntityPartner partner) {
        // Unlike a folder, a group matches the partner itself before searching its children.
        if (this.equals(partner)) {
            return true;
        }

        for (LegalEntityPartnerElement child : getChildren()) {
            if (child.equalsOrContains(partner)) {
                return true;
            }
        }

        return false;
    }

    @Override
    @NotNull
    public LegalEntityPartnerGroupTreeDataNode createIdentifiableView() {
        return (LegalEntityPartnerGroupTreeDataNode) super.createIdentifiableView();
    }

    @Override
    public final LegalEntityPartnerGroupTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatId) {
        LegalEntityPartnerGroupTreeDataNode partnerGroupTDN = new LegalEntityPartnerGroupTreeDataNode(this.getObjectID(), getNameData(),
                getClass().getName(), IdentifiableUtil.getURIPath(this));
        partnerGroupTDN.setSymbol(symbol);
        partnerGroupTDN.setRowFormatID(rowFormatId);
        partnerGroupTDN.setShowChangeEventProtocolEnabled();
        super.fillTreeDataNode(partnerGroupTDN);

        return partnerGroupTDN;
    }

    @Override
    public short getChangeEventCategoryID() {
        return 154;
    }

    @Override
    public void setParent(LegalEntityPartnerElement newParent) {
        // The groups above this one are captured before the move and passed to
        // updateSaldoSwitchAndNotifyPartnerParentChange after super.setParent has changed the
        // parent.
        Collection<? extends LegalEntityPartnerGroup> parentPartnerGroups = getParentPartnerGroups();
        super.setParent(newParent);
        updateSaldoSwitchAndNotifyPartnerParentChange(parentPartnerGroups);
    }

    @Override
    public LegalEntityPartnerElement createCopy() {
        return new PersistentLegalEntityPartnerGroup(this);
    }

    @Override
    public short getShortID() {
        return shortID;
    }

    @Override
    public UIText getType() {
        return UIText.DE("Partnergruppe");
    }

    @Override
    public int getDefaultRowFormatID() {
        return Resources.FORMAT_CONTENT_BLUE;
    }

    @Override
    public Symbol getDefaultSymbol() {
        return Symbol.BULLET_RED_16;
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> partnerroupDV = super.getPanelData();
        partnerroupDV.put("folderChildrenReport",
                AbstractFolder.createFolderElementsReport(this.getSortableChildren().iterator()));

        return partnerroupDV;
    }

    @Override
    protected void validate(final LegalEntityPartnerElement parent) {
        // Any LegalEntityPartnerFolder passed as parent is rejected, as is any element with object
        // ID 4203; a null parent passes both checks.
        if (parent instanceof LegalEntityPartnerFolder) {
            throw new IllegalUserActionException(
                    (Data) UIText.DE("Ein Ordner kann nicht unter einer Partnergruppe eingefügt werden!"));
        }

        if (parent != null && parent.getObjectID() == 4203L) {
            // The message puts the rejected element's name data in place of %1.
            throw new IllegalUserActionException(UIText.textDE(
                    "Der Partner '%1', kann nicht unter einer Partnergruppe eingefügt werden!").param("%1", parent.getNameData()).build());
        }
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        // Parent groups are gathered before super.doKill runs and are then told their partner
        // values changed, through an unmodifiable view of that collection.
        Collection<? extends LegalEntityPartnerGroup> parentPartnerGroups = getParentPartnerGroups();
        super.doKill(hints);
        LNValueStorage.current().fireLegalEntityPartnerValueChangedOnly(Collections.unmodifiableCollection(parentPartnerGroups));
        // Deregistration comes last and releases the short ID obtained at construction.
        LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().deregister(this);
    }

    private void checkPartnerGroupAllowed() {
        if (SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
            return;
        }
        throw new IllegalUserActionException((Data) UIText.DE("Die Verwendung der Partnergruppe ist nicht gestattet!"));
    }

    // Field indexes below 7 belong to the superclass; this class adds two fields after them.
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 7) {
            return super._ln_getFieldValue(index);
        }
        // Subtracting 7 turns the absolute index into this class's local one, so 7 is shortID and
        // 8 the caching flag; any higher index throws.
        switch (index - 7) {
            case 0:
                return shortID;
            case 1:
                return accountValueCachingActivated;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 7) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 7) {
            case 0:
                // A value of another type throws ClassCastException, and a null value throws
                // NullPointerException when unboxed.
                shortID = (Short) value;
                return;
            case 1:
                accountValueCachingActivated = (Boolean) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Seven superclass fields plus shortID and the caching flag; this must agree with the
        // index < 7 splits and the switch cases.
        return 9;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 7) {
            return super._ln_getFieldName(index);
        }
        switch (index - 7) {
            case 0:
                // shortID is persisted under the name id.
                return "id";
            case 1:
                return "isAccountValueCachingActivated";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 7) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 7) {
            case 0:
                // Neither field is swapped, so both are reached through the change manager rather
                // than through swap data.
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction txn) {
        // Maps the class-local index to the absolute field index and reads the value as this
        // transaction sees it; for example, cachingActivatedIndex 1 reads index 8.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 7, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 7, value, txn);
    }

    private Object readSwappedField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Only the superclass constructor runs: there is no flag write, no registration and no
     * permission check, and shortID stays 0 unless it is set through _ln_setFieldValue.
     */
    public PersistentLegalEntityPartnerGroup(LogConstructorElement element) {
        super(element);
    }

    public PersistentLegalEntityPartnerGroup(InstanceConstructorElement element) {
        super(element);
    }
}
