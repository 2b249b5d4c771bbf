/*
 * Base for leaf import configurations kept in a folder tree. Each instance holds a
 * FolderElementParentSupport that records its parent folder and answers setParent, getParent and
 * getListIndex. The _ln_ field methods expose that object to the persistence layer as one extra
 * field after the inherited ones. Subclasses supply the tree view; this class fixes an empty child
 * list, the symbol, the workspace name and a navigation point guarded by the show-import
 * permission.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractImportConfiguration extends DefaultIdentifiable
        implements ImportConfiguration, ChangeEventOwner, DefaultObjectGraphMember {

    /**
     * Created by the XML and no-argument constructors. The two constructors that take persistence
     * elements leave it unassigned, so in that case it is only set afterwards through
     * _ln_setFieldValue at the extra index.
     */
    private FolderElementParentSupport<ImportConfigurationFolder, AbstractImportConfiguration> parrentSupport;

    protected AbstractImportConfiguration(final LNElement node) {
        super(node);
        this.parrentSupport = new FolderElementParentSupport<>();
    }

    protected AbstractImportConfiguration() {
        this.parrentSupport = new FolderElementParentSupport<>();
    }

    protected AbstractImportConfiguration(LogConstructorElement element) {
        super(element);
    }

    protected AbstractImportConfiguration(InstanceConstructorElement element) {
        super(element);
    }

    // the parent support is stored as the one field after those of DefaultIdentifiable

    @Override
    public Object _ln_getFieldValue(int index) {
        // For example, if the superclass reports 5 fields, indexes 0 to 4 are delegated upward,
        // index 5 yields the parent support and index 6 or higher throws.
        if (index < super._ln_getFieldCount()) {
            return super._ln_getFieldValue(index);
        }
        if (index == super._ln_getFieldCount()) {
            return parrentSupport;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        if (index < super._ln_getFieldCount()) {
            super._ln_setFieldValue(index, value);
        } else if (index == super._ln_getFieldCount()) {
            // Only the raw class is checked at runtime, not its type arguments, so a value of any
            // other class fails here with ClassCastException.
            parrentSupport = (FolderElementParentSupport<ImportConfigurationFolder, AbstractImportConfiguration>) value;
        } else {
            throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must stay in step with the index checks in the get, set, name and swapped accessors,
        // which all treat the superclass count as the one extra slot.
        return super._ln_getFieldCount() + 1;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < super._ln_getFieldCount()) {
            return super._ln_getFieldName(index);
        }
        if (index == super._ln_getFieldCount()) {
            return "parentSupport";
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < super._ln_getFieldCount()) {
            return super._ln_isSwappedField(index);
        }
        if (index == super._ln_getFieldCount()) {
            // The parent support is never reported as a swapped field.
            return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public abstract TreeDataNode createIdentifiableView();

    @Override
    public LNElement getLNXMLElement(String name, boolean referenceOnly) {
        return super.getLNXMLElement(name, referenceOnly);
    }

    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // The point is keyed by the "importCombinedSection_" prefix plus this object's ID. The
        // result of checkPermission is what gets returned, so the show-import permission is
        // checked every time a point is created.
        return new ObjectIDNavigationPoint("importCombinedSection_", getNameData(), getObjectID()).
                checkPermission(SummaPermissions.ImportPermissions.SHOW_IMPORT);
    }

    @Override
    public @NotNull List<ImportConfiguration> getChildren() {
        // Leaves don't have children
        return Collections.emptyList();
    }

    @Override
    public @NotNull Symbol getSymbol() {
        return Symbol.FOLDER_16;
    }

    @Override
    public void setParent(Folder folder) {
        // Passes this element along with the folder; the parent support keeps the link that
        // getParent and getListIndex read back.
        this.parrentSupport.setParent(folder, this);
    }

    @Override
    public AbstractFolder getParent() {
        // The stored parent is cast to AbstractFolder, so a parent of any other Folder type raises
        // ClassCastException here.
        return (AbstractFolder) this.parrentSupport.getParent();
    }

    @Override
    public int getListIndex() {
        return this.parrentSupport.getListIndex(this);
    }

    public boolean match(@NotNull SearchContext searchContext) {
        // A configuration matches only when the search context finds its name string; no other
        // attribute is searched.
        return searchContext.found(getNameAsString());
    }

    @Override
    public @NotNull NameData getWorkspaceName() {

        // Every configuration returns the same fixed German name, whatever its own name is.
        return (NameData) UIName.DE("Daten im Buchungskreise importieren");
    }

    /**
     * Hook for subclasses to add reasons that reject removing this configuration. Adds none by default.
     *
     * @param restrictions the list the reasons are added to
     */
    protected void fillWithKillRejectingReasons(final @NotNull List<MediaBlock> restrictions) { }
}
