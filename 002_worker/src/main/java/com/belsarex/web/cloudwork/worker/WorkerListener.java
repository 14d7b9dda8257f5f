package com.belsarex.web.cloudwork.worker;

import java.util.Map;

/**
 * An interface for worker listeners.
 */
public interface WorkerListener {
  /**
   * Gets the custom data map of the worker.
   * 
   * @param init
   *          whether this data query is for worker initialization
   * @return a map of keys and values
   */
  public Map<String, String> getCustomData(boolean init);

  /**
   * Queries whether this worker should accept the task specified.
   * 
   * @param task
   *          a task specification
   * @return whether the worker should accept
   */
  public boolean acceptTask(WorkerTask task);

  /**
   * Executes a task.
   * 
   * @param task
   *          a task specification
   */
  public void executeTask(WorkerTask task);

  /**
   * Shuts down the worker.
   * 
   * @param data
   *          shutdown data
   */
  public void shutdown(byte[] data);
}
