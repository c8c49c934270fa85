package com.elratra.pgptools.model;

/**
 * a POJO class to represent a secret key.
 */

public class SecretKeyBean extends KeyBean {
}
