/*
 * Stand-in for the JUnique library's AlreadyLockedException (no registry serves JUnique): thrown
 * when another running program already holds the lock of that id.
 */
package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {

    public AlreadyLockedException(String id) {
        super("The lock '" + id + "' is already held by another program.");
    }
}
