/*
 * Batches empty-row queries: isEmpty() passes each request to the IntervallUpdater, which after a
 * one-second window hands all collected requests to work(). There one server call answers them all
 * and each request receives its result.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.IsEmptyRequest;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class IsEmptyRequestValueManager implements IntervallUpdater.Worker<IsEmptyRequest> {

    /**
     * Returns the single instance held by the updater, created through getWorker() the first time
     * it is requested.
     */
    public static synchronized IsEmptyRequestValueManager getInstance() {
        return IntervallUpdater.getInstance().getWorker(IsEmptyRequestValueManager.class,
            IsEmptyRequestValueManager::new);
    }

    private IntervallUpdater updater;
    private long expiryMillis;

    private IsEmptyRequestValueManager() {
        updater = IntervallUpdater.getInstance();
    }

    @Override
    public void work(List<IsEmptyRequest> page) {
        try {
            ValuesServlet valuesServlet = ServletAccess.get(ValuesServlet.class);
            List<Boolean> isEmptyRespons = valuesServlet.readIsEmptyRow(page);
            for (int i = 0; i < isEmptyRespons.size(); i++) {
                page.get(i).setResult(isEmptyRespons.get(i));
            }
        }
        catch( ServerAccessException e ) {
            ServerAccessUIUtil.showErrorMessage(null, e);
        }
    }

    @Override
    public List<IsEmptyRequest> createEmptyList() {
        return new ArrayList<>();
    }

    public void isEmpty(IsEmptyRequest request) {
        updater.schedule(this, request);
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Milliseconds left until expiryMillis, converted to the requested unit; zero or below
        // means the batch is due.
        return unit.convert(expiryMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void resetCurrentMillis() {
        expiryMillis = System.currentTimeMillis() + IntervallUpdater.Worker.RefreshDelay.IS_EMPTY_REQUEST_DELAY
            .getDelay();
    }

    @Override
    public int compareTo(Delayed o) {
        long otherDelay = this.getDelay(TimeUnit.MILLISECONDS);
        long thisDelay = o.getDelay(TimeUnit.MILLISECONDS);
        if (otherDelay == thisDelay) {
            return 0;
        } else if (otherDelay > thisDelay) {
            return 1;
        } else {
            return -1;
        }
    }

}
