package com.safedk.appwrapper;

import java.util.Collections;
import java.util.Set;

/**
 * Known activities, which are never reported as unknown. No such list is carried in plain text,
 * so the set is empty.
 */
public final class ActivitiesEncoder {

    public static final Set<String> ACTIVITIES = Collections.emptySet();
}
