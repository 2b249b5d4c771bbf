/*
 * Carries one commit's title, message and a tabular report of its changes as a serializable bundle
 * with final fields; IntegrateContainer groups several of these in an array.
 */
package com.calnolio.adam.shared.feature;

import com.calnolio.lisa.report.SimpleTableReport;

import java.io.Serializable;

import ln.base_data.text.Text;
import ln.base_data.text.VarChar;

public class CommitContainer implements Serializable {
    private final Text title;
    private final VarChar message;
    private final SimpleTableReport changesReport;

    /**
     * No argument is checked, so any of the three may be null, and the getters return exactly what
     * was passed.
     */
    public CommitContainer(final Text title, final VarChar message, final SimpleTableReport changesReport) {
        this.title = title;
        this.message = message;
        this.changesReport = changesReport;
    }

    public Text getTitle() {
        return title;
    }

    public VarChar getMessage() {
        return message;
    }

    public SimpleTableReport getChangesReport() {
        return changesReport;
    }
}
