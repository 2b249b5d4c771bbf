/*
 * Bundles an integration's title and meta text with the commits it comprises in a serializable
 * holder whose fields cannot be reassigned.
 */
package com.calnolio.adam.shared.feature;

import java.io.Serializable;

import ln.base_data.text.Text;

public class IntegrateContainer implements Serializable {

    private final Text title;
    private final Text meta;
    private final CommitContainer[] commitContainers;

    /**
     * The array is stored without copying, so the caller and this container share it.
     */
    public IntegrateContainer(final Text title, final Text meta, final CommitContainer[] commitContainers) {
        this.title = title;
        this.meta = meta;
        this.commitContainers = commitContainers;
    }

    public Text getTitle() {
        return title;
    }

    public Text getMeta() {
        return meta;
    }

    /**
     * Returns the stored array itself, so writes into it change what this container holds.
     */
    public CommitContainer[] getCommitContainers() {
        return commitContainers;
    }
}
