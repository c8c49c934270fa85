/*
 * Declares no methods; FaqItemFragment implements it only as a type.
 */
package com.elratra.pgptools.fragments;

public interface FaqItemFragmentI {
}
