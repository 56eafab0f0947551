package com.velvovik.cloud;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixed lookup tables shared by the file, member and chat screens.
 */
public class PermissionTable {

    /**
     * Preview type to cache type: 0 a library file, 1 a file from a chat message, 2 a converted
     * preview.
     */
    public static final List<Integer> mappedValues = Collections.unmodifiableList(Arrays.asList(0, 1, 2));

    public static final List<Integer> levels = mappedValues;

    /**
     * Server error codes that mean the folder is gone or may not be read, so the list is cleared.
     */
    public static final List<Integer> errorCodes = Collections.unmodifiableList(Arrays.asList(40300, 40301, 40400, 40402));

    /**
     * Member select modes whose rows can be checked.
     */
    public static final List<Integer> typeCodes = Collections.unmodifiableList(Arrays.asList(3, 5));

    public static final List<Integer> MULTI_SELECT_MODES = typeCodes;

    /**
     * Permission keys in rising order of rights; LevelComparator sorts by this index.
     */
    public static final Map<String, Integer> permissionIndexes;

    /**
     * Permission key to the string resource of its label.
     */
    public static final Map<String, Integer> permissionLabels;

    public static final int[] toolIconIds = new int[]{R.drawable.yk_ic_dir, R.drawable.ic_image, R.drawable.ic_psd};

    static {
        String[] keys = new String[]{"file_preview", "file_read", "file_upload", "file_write", "file_link",
                "file_delete"};
        int[] labels = new int[]{R.string.permission_label_file_preview, R.string.permission_label_file_read,
                R.string.permission_label_file_upload, R.string.permission_label_file_write,
                R.string.permission_label_file_link, R.string.permission_label_file_delete};
        HashMap<String, Integer> indexes = new HashMap<>();
        HashMap<String, Integer> labelMap = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            indexes.put(keys[i], i);
            labelMap.put(keys[i], labels[i]);
        }
        permissionIndexes = Collections.unmodifiableMap(indexes);
        permissionLabels = Collections.unmodifiableMap(labelMap);
    }
}
