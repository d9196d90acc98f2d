// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.types;

/** Kind of a script value. */
public enum cType {
    cNull, cBool, cInt, cDouble, cString, cList, cMap, cObject, cCallback, cException
}
