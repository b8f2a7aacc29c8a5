/*
 * Stand-in for the Fabric SDK (not served): the base class of the kits that Fabric.with starts.
 */
package io.fabric.sdk.android;

/**
 * Empty here; Fabric's Kit also declares version, identifier and background-work methods.
 */
public abstract class Kit<Result> {
}
