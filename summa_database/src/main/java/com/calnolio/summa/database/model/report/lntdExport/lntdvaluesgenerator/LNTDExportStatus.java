/*
 * Reports export progress to a StatusListener. Each update call counts one exported value, and
 * every 500th call sends a Status whose text carries the running count. Without a listener, or
 * with a null or empty status name, update returns at once and nothing is counted.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.Nullable;

public final class LNTDExportStatus {
    private final StatusListener listener;
    private final String statusName;
    private int count;

    public LNTDExportStatus(@Nullable StatusListener listener, @Nullable String statusName) {
        this.listener = listener;
        this.statusName = statusName;
    }

    public void update() {
        if ((listener == null) || StringUtil.isEmpty(statusName)) {
            return;
        }

        count++;
        if (count % 500 == 0) {
            listener.statusChanged(new Status(statusName,
                    UIText.textDE("%1 Werte exportiert")
                    .param("%1", count).build(), (byte) 3));
        }
    }
}
