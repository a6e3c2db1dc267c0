/*
 * Lists the two sort directions, descending and ascending, as plain constants with no codes.
 */
package org.syratra.boot.calkin.core.enums;

public enum OrderDirEnum {

    DESC, ASC;

}
