/*
 * Having a single method, it can be written as a lambda.
 */
package com.galvarex;

/** Callback for an asynchronous request that reports only whether it succeeded. */
public interface AsyncResult {
  void OnResult(boolean success);
}
