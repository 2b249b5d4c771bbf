/*
 * Base for assistant task handlers; it keeps the assistant node passed at construction so
 * subclasses can use it when building tasks.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

public abstract class AbstractAssistantTaskHandler
        implements AssistantTaskHandler
{

    protected final IdentifiableView assistantNode;

    protected AbstractAssistantTaskHandler(IdentifiableView assistantNode)
    {

        this.assistantNode = assistantNode;
    }

}
