/*
 * Receives the outcome of each command sent to the gateway client.
 */
package net.dalsalio;

public interface ResultListener {
    void onResult(byte command, int resultCode, Object payload);
}
