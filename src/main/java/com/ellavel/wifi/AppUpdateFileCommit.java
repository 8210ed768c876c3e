package com.ellavel.wifi;

import java.io.File;

/**
 * Moves a checked private copy onto the staged file and checks it again there, so the file the
 * installer is given is the one that passed validation.
 */
final class AppUpdateFileCommit {
    interface CurrentCheck {
        boolean isCurrent();
    }

    interface Validator {
        boolean isValid(File staged) throws Exception;
    }

    private AppUpdateFileCommit() {
    }

    /**
     * Returns true only when the copy was moved and is valid at the target while still current.
     * Once the move has been tried, every other outcome, including an exception from the
     * validator, deletes the target before returning or rethrowing. The temporary file is left to
     * the caller when the move fails.
     */
    static boolean commit(File temporary, File target, CurrentCheck current, Validator validator)
            throws Exception {
        // A stale caller must not touch a target that may now belong to a newer one.
        if (!current.isCurrent()) {
            return false;
        }
        boolean committed = false;
        try {
            // On Android, renameTo is rename(2): it replaces an existing target atomically, so a
            // reader sees the old file or the new one, never a mix.
            committed = temporary.renameTo(target)
                    && validator.isValid(target)
                    && current.isCurrent();
            return committed;
        } finally {
            if (!committed) {
                target.delete();
            }
        }
    }
}
