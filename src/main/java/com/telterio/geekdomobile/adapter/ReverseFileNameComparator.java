/*
 * Orders File objects by name in descending order by comparing the second name to the first. For
 * example, "b" sorts before "a".
 */
package com.telterio.geekdomobile.adapter;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files by name in descending order.
 */
final class ReverseFileNameComparator implements Comparator {

    final ExpandableBackupAdapter owner;

    ReverseFileNameComparator(ExpandableBackupAdapter adapter) {
        owner = adapter;
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        File file = (File) obj;
        File file1 = (File) obj1;
        return file1.getName().compareTo(file.getName());
    }
}
