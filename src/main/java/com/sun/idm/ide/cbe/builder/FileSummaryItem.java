/*
 * An entry of the builder's summary cache: a file, or an object that a file holds.
 */
package com.sun.idm.ide.cbe.builder;

/**
 * Summary of a file or of an object.
 */
public abstract class FileSummaryItem {
}
