/*
 * Holds one storage reading for a FlashFragment: a progress value and the used, available and
 * total sizes as text.
 */
package com.telterio.geekdomobile;

final class StorageInfo {
    int progress;
    String used;
    String available;
    String total;
    final FlashFragment fragment;

    public StorageInfo(FlashFragment fragment, int progress, String used, String available, String total) {
        this.fragment = fragment;
        this.progress = progress;
        this.used = used;
        this.available = available;
        this.total = total;
    }
}
