/*
 * The two map sources, plain constants with no attached data.
 */
package org.evvirel.mapmanager;

public enum MapSource {
    ORUXMAPS,
    LOCUS
}
