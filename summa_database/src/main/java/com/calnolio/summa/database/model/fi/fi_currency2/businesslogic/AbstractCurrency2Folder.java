/*
 * Shared base for currency folders in the attribute-capable currency hierarchy. It fixes the
 * attribute dimension to currency, builds navigation points guarded by the show-currency
 * permission, and tells the panel whether attributes may be edited. Editability comes from isRoot,
 * which each subclass supplies, so a root folder reports its attributes as not updatable. The
 * constructors only pass their arguments on to AbstractFolder, one for each way a folder is
 * created: by name, from an element, by copy, or from log or instance constructor elements.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Map;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for all currency folders that implement {@link AttributableCurrency2Element}
 */
public abstract class AbstractCurrency2Folder
        extends AbstractFolder
        implements AttributableCurrency2Element, DefaultObjectGraphMember {

    protected AbstractCurrency2Folder(NameData nameData) {
        super(nameData);
    }

    protected AbstractCurrency2Folder(NameData nameData, boolean asSfHierarchy) {
        super(nameData, asSfHierarchy);
    }

    protected AbstractCurrency2Folder(NameData nameData, long parentObjectID, int rowIndex) {
        // The super constructor takes the parent object ID and row index before the name, so the
        // order differs from this constructor's parameters.
        super(parentObjectID, rowIndex, nameData);
    }

    protected AbstractCurrency2Folder(LNElement e) {
        super(e);
    }

    protected AbstractCurrency2Folder(AbstractCurrency2Folder original) {
        super(original);
    }

    private static int counter = 0;

    @Override
    public @NotNull Map<String, Object> getPanelData() {
        Map<String, Object> panelData = super.getPanelData();
        // The value is negated so the flag is true exactly when attributes must not be changed;
        // for example, isRoot true gives updatable false, which gives a flag of true.
        panelData.put("isFolderWithDisableAttributes", !isAttributableUpdatable());
        return panelData;
    }

    /**
     * Subclasses may override this; by default editability is tied to the folder not being the
     * root.
     */
    public boolean isAttributableUpdatable() {
        return !isRoot();
    }

    public abstract boolean isRoot();

    @Override
    public final AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CURRENCY;
    }

    /**
     * The navigation point is keyed by the section prefix, the folder's name and its object ID,
     * and is passed through checkPermission with SHOW_CURRENCY; NavigationException propagates to
     * the caller.
     */
    public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return new ObjectIDNavigationPoint("currency2Section_", getNameData(), getObjectID())
                .checkPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
    }

    /**
     * This hook is left empty, so child XML elements get no extra currency data unless a subclass
     * overrides it.
     */
    protected void enrichChildXMLElement(LNElement e, FolderElement child) {
        // do nothing
    }

    public AbstractCurrency2Folder(LogConstructorElement element) {
        super(element);
    }

    public AbstractCurrency2Folder(InstanceConstructorElement element) {
        super(element);
    }

}
