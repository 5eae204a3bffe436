package com.telterio.geekdomobile;

final class FlashItem {
    int code;
    String label;
    String detail;
    String value;
    final FlashFragment fragment;

    public FlashItem(FlashFragment fragment, int c, String l, String d, String v) {
        this.fragment = fragment;
        code = c;
        label = l;
        detail = d;
        value = v;
    }
}
