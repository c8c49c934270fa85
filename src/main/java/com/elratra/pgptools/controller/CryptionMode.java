/*
 * Two modes telling whether text is to be encrypted or decrypted.
 */
package com.elratra.pgptools.controller;

public enum CryptionMode {
    ENCRYPT_MODE, DECRYPT_MODE
}
