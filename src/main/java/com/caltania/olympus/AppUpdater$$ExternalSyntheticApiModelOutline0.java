/*
 * an empty abstract class in the updater's package, declaring no members at all.
 */
package com.caltania.olympus;

public abstract class AppUpdater$$ExternalSyntheticApiModelOutline0 {
}
