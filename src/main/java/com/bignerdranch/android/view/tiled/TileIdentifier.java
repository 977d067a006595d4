/*
 * Value key naming one tile by column, row and scale, used as the hash key for cached tile
 * bitmaps; the optional tag rides along but plays no part in equality.
 */
package com.bignerdranch.android.view.tiled;

public class TileIdentifier {
    public int x, y;
    public float scale;
    /**
     * Ignored by hashCode and equals, so ids differing only in tag map to the same cache entry.
     */
    public int tag;

    public TileIdentifier(int x, int y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }

    public TileIdentifier(int x, int y, float scale, int tag) {
        this(x, y, scale);
        this.tag = tag;
    }

    @Override
    public int hashCode() {
        int result = 37;
        result = 31 * result + x;
        result = 31 * result + y;
        // Scale enters the hash through its bit pattern, so scales that differ even in the last
        // bit give different keys.
        result = 31 * result + Float.floatToIntBits(scale);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TileIdentifier)) {
            return false;
        }
        TileIdentifier anotherTile = (TileIdentifier) o;
        return (anotherTile.x == this.x) && (anotherTile.y == this.y) && (anotherTile.scale == this.scale);
    }

    @Override
    public String toString() {
        return this.scale + ":(" + this.x + ", " + this.y + ")";
    }
}
