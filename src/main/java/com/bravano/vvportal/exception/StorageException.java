/*
 * An unchecked exception that carries only a message, raised when the storage folders can't be
 * reached.
 */
package com.bravano.vvportal.exception;

/**
 * The app's storage folders can't be reached (no external storage, or a folder can't be made).
 * Unchecked, so the folder getters can be called without a try.
 */
public class StorageException extends RuntimeException {
    public StorageException(String message) {
        super(message);
    }
}
