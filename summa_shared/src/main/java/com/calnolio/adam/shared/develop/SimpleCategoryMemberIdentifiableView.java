/*
 * Extends IdentifiableView with a mutable archived flag for category members used in filtering.
 * Each constructor passes its other arguments, optionally including a user-object map, to the
 * matching base constructor.
 */
package com.calnolio.adam.shared.develop;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.Map;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/*
 * Saves information of category members, which shall be used during data filtering.
 */
public class SimpleCategoryMemberIdentifiableView extends IdentifiableView {

    private boolean archived;

    /**
     * Sets only the id, so archived stays false.
     */
    public SimpleCategoryMemberIdentifiableView(long id){
        super(id);
    }

    public SimpleCategoryMemberIdentifiableView(long id, NameData name, String delegateClass, boolean archived, URIPath path) {
        super(id, name, delegateClass, path);
        this.archived = archived;
    }

    public SimpleCategoryMemberIdentifiableView(long id, NameData name, String delegateClass, Map<String, Object> userObjects, boolean archived, URIPath path) {
        super(id, name, delegateClass, userObjects, path);
        this.archived = archived;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    @Override
    public Object clone() {
        // Builds the copy with the constructor that takes no user-object map, then calls
        // updateBy(this) to align the copy with this instance.
        SimpleCategoryMemberIdentifiableView clone = new SimpleCategoryMemberIdentifiableView(getObjectID(), getNameData(), getDelegateClass(), archived, getUriPath());
        clone.updateBy(this);
        return clone;
    }
}
