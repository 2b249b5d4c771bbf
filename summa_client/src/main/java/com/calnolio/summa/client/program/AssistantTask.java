package com.calnolio.summa.client.program;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import ln.source.api.Interruptable;

import org.jetbrains.annotations.NotNull;

/**
 * Interruptable task run by an assistant.
 */
public interface AssistantTask extends Interruptable {
  /**
   * Stops the task.
   */
  void kill();

  /**
   * Starts the task logic with the process logger.
   *
   * @param processLogger a logger to publish progress into
   * @throws AssistantExecutionException if the task cannot be executed
   */
  void start(@NotNull ProcessLogger processLogger)
      throws AssistantExecutionException;

  /**
   * Returns the resource node of the task.
   *
   * @return the resource node
   */
  IdentifiableView getResourceNode();
}
