/*
 * Persistent named configuration whose global name serves as a placeholder and whose attribute
 * values live in the model root's attribute value model, not in this object.
 * updateNameAndAttributes sets the name, replaces the attribute values and then fires a
 * property-change edit event so that dependents are notified. Write access requires the
 * ModifyAttributes permission. The object reports dimension VALUEHOLDER but AttributableType
 * NOT_AN_ATTRIBUTABLE, and adds no reasons that reject its removal. Legacy UIName data is reduced
 * to its global name.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableType;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class TechnicalAccountNameConfig extends DefaultIdentifiable implements Attributable, PersistentListenerSubject, DefaultObjectGraphMember {

    /**
     * Holds the same event name that updateNameAndAttributes passes when it fires its edit event.
     */
    static String propertyChangedEventName = "TechnicalAccountNameConfig.property_Changed";

    /**
     * Immutable set built once with Set.of and returned by every instance.
     */
    private static Set<Permission> modifyAttributePermissions = Set.of((Permission) SarahPermissions.AttributePermissions.ModifyAttributes);

    private static int instanceCount = 0;

    TechnicalAccountNameConfig(long objectID, Name name) {
        super(objectID, (NameData) name);
    }

    TechnicalAccountNameConfig(LNElement dElement) {
        super(dElement);
    }

    
    /**
     * Returns the same fixed workspace OID for every instance.
     */
    public long getWorkspaceOID() {
        return 3900L;
    }

    
    public AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.VALUEHOLDER;
    }

    @Override
    public AttributableType getAttributableType() {
        return AttributableType.NOT_AN_ATTRIBUTABLE;
    }

    /**
     * @return content of the Name attribute of the TechnicalAccountNameConfig (without curly braces)
     */
    public Name getPlaceholderName() {
        return super.getNameData().getGlobalName();
    }


    /**
     * @return Map with the attribute values configured in the TechnicalAccountNameConfig
     */
    public Map<String, Object> getNameConfigMap() {
        // Fetched from the current model root on every call, so the map reflects the latest
        // updateAttributeValues.
        return ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this);
    }

    /**
     * @return the name wrapped in curly braces, usable as placeholder
     */
    @Deprecated
    public String getNameAsString() {
        // Wraps the superclass name in braces, e.g. a name Cost yields "{Cost}".
        return "{" + super.getNameAsString() + "}";
    }


    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return modifyAttributePermissions;
    }


    /**
     * Left empty, so this class contributes no reason to reject a removal.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {}


    void updateNameAndAttributes(Name name, Map<String, ?> newAttributeValues) {
        // Sets the name first and the attributes second, then fires the event, so listeners see
        // both updates.
        setName((NameData) name, true);
        ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, newAttributeValues);
        IdentifiableDependencyManager.current().firePropertyChange(this, DefaultPropertyChangeEvent.createEditEvent(this, "TechnicalAccountNameConfig.property_Changed"));
    }

    
    protected NameData legacyConvertName(NameData.NameDataType dt, NameData name) {
        // UIName data is reduced to its global name
        if (dt == UIName.TYPE) {
            // Keeps only the global name and drops any other UIName data.
            return (NameData) UIName.GLOBAL(name.getGlobalName());
        } else {
            return super.legacyConvertName(dt, name);
        }
    }


    protected LNElement getLNXMLElement(String nodeName) {
        return super.getLNXMLElement(nodeName, false);
    }

    public TechnicalAccountNameConfig(LogConstructorElement cElement) {
        super(cElement);
    }

    public TechnicalAccountNameConfig(InstanceConstructorElement cElement) {
        super(cElement);
    }

}
