/*
 * Declares an empty interface, so implementers take on no methods.
 */
package com.telterio.geekdomobile;

public interface RomSelectionListener {
}
