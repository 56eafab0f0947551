/*
 * Orders level strings by their positions in PermissionTable.permissionIndexes, lowest index
 * first.
 */
package com.velvovik.cloud.data;

import java.util.Comparator;
import java.util.Map;

import com.velvovik.cloud.PermissionTable;

public class LevelComparator implements Comparator {

    @Override
    public int compare(Object first, Object second) {
        // This is a raw Comparator, so elements that are not Strings throw ClassCastException
        // here.
        return compareLevel((String) first, (String) second);
    }


    public int compareLevel(String firstLevel, String secondLevel) {

        Map<String, Integer> indexMap = PermissionTable.permissionIndexes;

        // A level missing from the map compares equal to anything; known levels with indexes 2 and
        // 5 give -1.
        if (indexMap.get(firstLevel) == null || indexMap.get(secondLevel) == null)
            return 0;

        if (indexMap.get(firstLevel) > indexMap.get(secondLevel)) {
            return 1;
        } else if (indexMap.get(firstLevel) < indexMap.get(secondLevel)) {
            return -1;
        } else {
            return 0;
        }
    }
}
