/*
 * KeyBean subtype for public keys; it adds no fields or behaviour.
 */
package com.elratra.pgptools.model;

public class PublicKeyBean extends KeyBean {
}
