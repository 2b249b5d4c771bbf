/*
 * Builds the task for a Youniversal App assistant node by reading that node's auto-execution
 * context from the server. The task is created only when the context holds exactly one node
 * container of the Youniversal App type; any other shape is rejected.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AutoExecutionContextServlet;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.AssistantExecutionDialogCreator;
import com.calnolio.summa.client.program.AssistantTask;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.autoexecute.YouniversalAppAssistantContainer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class YouniversalAppAssistantTaskHandler extends AbstractAssistantTaskHandler {
   public YouniversalAppAssistantTaskHandler(IdentifiableView assistantNode) {
      super(assistantNode);
   }

   @Override
   public AssistantTask createTask(@NotNull AssistantExecutionDialogCreator dialogCreator, @NotNull Lock taskHandlerLock) throws ServerAccessException, IOException, LicenseException {
      // The servlet reply is cast to SimpleAssistantAutoExecutionContext, so a reply of another
      // type fails here with ClassCastException.
      SimpleAssistantAutoExecutionContext autoTask = (SimpleAssistantAutoExecutionContext)((AutoExecutionContextServlet)ServletAccess.get(AutoExecutionContextServlet.class)).executeReadAutoTaskableFactoryClassContext(this.assistantNode.getObjectID());
      // Zero containers, two or more, or a single container of another type all end in
      // IllegalStateException, for example a context with two Youniversal App containers.
      if (autoTask.getNodeContainers().size() == 1 && autoTask.getNodeContainers().get(0) instanceof YouniversalAppAssistantContainer) {
         YouniversalAppAssistantContainer container = (YouniversalAppAssistantContainer)autoTask.getNodeContainers().get(0);
         // The handler's lock goes to the task, which uses it when it fetches the apps servlet to
         // report hints and warnings.
         return new YouniversalAppAssistantTask(container, taskHandlerLock);
      } else {
         throw new IllegalStateException("Illegal execution context for " + this.assistantNode + "!");
      }
   }
}
