package com.velvovik.cloud;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * How a file from a chat message is handed over: 0 opened, 1 cached first and then opened.
 */
public class TransferFlags {
    public static final List<Integer> OPEN_TYPES = Collections.unmodifiableList(Arrays.asList(0, 1));
}
