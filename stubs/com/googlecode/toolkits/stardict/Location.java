// Stands in for com.googlecode.toolkits.stardict.Location of the StarDict reader library (served by no
// registry): where one entry's data lies in the .dict file.
package com.googlecode.toolkits.stardict;

public class Location {
    public long offset;
    public int size;

    public Location(long offset, int size) {
        this.offset = offset;
        this.size = size;
    }
}
