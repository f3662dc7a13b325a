/*
 * Callback that receives the CallResult of a finished call.
 */
package app.callback;

import result.CallResult;

public interface ResultListener {
    void onResult(CallResult result);
}
