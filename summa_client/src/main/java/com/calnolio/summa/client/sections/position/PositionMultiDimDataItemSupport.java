/*
 * An item support for multi-dimensional position nodes whose activate and deactivate do nothing
 * and which supplies no data item for any node or index.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.summa.client.sections.position.multidim.AbstractMultiDimDataItemSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;

public class PositionMultiDimDataItemSupport extends AbstractMultiDimDataItemSupport
{
    /**
     * Returns a new object on every call rather than a shared one.
     */
    public static final PositionMultiDimDataItemSupport getInstance()
    {
        return new PositionMultiDimDataItemSupport();
    }
    
    protected PositionMultiDimDataItemSupport()
    {
    }
    
    @Override
    public void activate()
    {
    }
    
    @Override
    public void deactivate()
    {
    }
    
    @Override
    public Object getDataItem(final MultiDimNode node, final int index)
    {
        // Callers get null for every node and index.
        return null;
    }
}
