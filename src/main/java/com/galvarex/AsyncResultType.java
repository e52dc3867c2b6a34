/*
 * Generic over the reported type T; having one method, it can be a lambda.
 */
package com.galvarex;

/** Callback for an asynchronous request that reports a value. */
public interface AsyncResultType<T> {
  void OnResult(T result);
}
