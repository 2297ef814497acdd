/*
 * Callback reporting whether an asynchronous operation succeeded, with an untyped result.
 */
package com.garvofen.common.ralvenia.listeners;

public interface IAsyncOperationListener {
    void onOperationComplete(boolean success, Object result);
}
