/*
 * Checked exception with no added state, recognised only by its type.
 */
package com.elratra.pgptools.exceptions;

public class NoKeysFoundException extends Exception {
}
