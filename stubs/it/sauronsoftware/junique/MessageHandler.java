/*
 * Stand-in for the JUnique library's MessageHandler (no registry serves JUnique): the holder of a
 * lock receives, through it, the messages that later starts send.
 */
package it.sauronsoftware.junique;

public interface MessageHandler {

    /** Handles a message sent to the lock's holder and gives the answer sent back (may be null). */
    String handle(String message);
}
