package com.jalvelio.nxtproject.util.permission;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The outcome of one permission request: what was asked for and what has been granted.
 */
public class PermissionResult {
    private final Set<String> requested = new LinkedHashSet<>();
    private final Set<String> passed = new LinkedHashSet<>();

    public void regAllRequest(String[] permissions) {
        requested.addAll(Arrays.asList(permissions));
    }

    public void passPermission(String permission) {
        passed.add(permission);
    }

    /** True when every requested permission has been granted. */
    public boolean isAllPass() {
        return passed.containsAll(requested);
    }

    public boolean isPass(String permission) {
        return passed.contains(permission);
    }

    @Override
    public String toString() {
        return "PermissionResult{requested=" + requested + ", passed=" + passed + "}";
    }
}
