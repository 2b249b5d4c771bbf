/*
 * Extends the shared tree node with the time a contact was last checked. Every other constructor
 * argument passes unchanged to the parent, and the timestamp stays fixed once set.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.time.point.UTC;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class ContactTreeDataNode extends TreeDataNode {

    private final UTC lastCheck;

    /**
     * lastCheck is declared non-null and stored as given; there is no setter.
     */
    public ContactTreeDataNode(long id, @NotNull NameData name, String key, @NotNull UTC lastCheck,
                               @NotNull TaskableComponentConfiguration taskableComponentData, URIPath configFilePath) {
        super(id, name, key, taskableComponentData, configFilePath);
        this.lastCheck = lastCheck;
    }

    @NotNull
    public UTC getLastCheck() {
        return lastCheck;
    }

}
