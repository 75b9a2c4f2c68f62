/*
 * Stand-in for Fabric (Kit): not the real library, which is not served here.
 */
package io.fabric.sdk.android;

/**
 * A part that Fabric.with starts.
 */
public abstract class Kit {
}
