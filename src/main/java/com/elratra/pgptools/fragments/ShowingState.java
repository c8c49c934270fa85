/*
 * Three showing states, VERTICAL, HORISONTAL and INSIDE, with no attached data.
 */
package com.elratra.pgptools.fragments;

public enum ShowingState {
	VERTICAL, HORISONTAL, INSIDE
}
