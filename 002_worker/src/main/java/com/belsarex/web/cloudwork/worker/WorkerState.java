package com.belsarex.web.cloudwork.worker;

/**
 * An enum type for worker states.
 */
public enum WorkerState {
  /** The worker is initializing. */
  INIT,
  /** The worker is idle. */
  IDLE,
  /** The worker is working on a task. */
  WORKING,
  /** The worker is shutting down. */
  SHUTTING_DOWN,
  /** The worker has shut down. */
  SHUT_DOWN;
}
