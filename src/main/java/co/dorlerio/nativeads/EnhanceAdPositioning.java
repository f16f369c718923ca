/*
 * Computes the ascending list positions where ad slots go: a base group of place indexes moved
 * right by an initial shift, then optionally repeated as copies that each start past the end of
 * the previous copy. Builder sets the fields on a single instance, and build() returns that same
 * instance. createPlaces only reads the settings and works on a copy of the indexes, so it can be
 * called again with another item count.
 */
package co.dorlerio.nativeads;

public final class EnhanceAdPositioning {

    private int[] m_placeIndexes;
    private int m_placesToShiftAtStart;
    private int m_placesToShiftWhenRepeat;
    private int m_maxRepeatCount = 0; // 0 means infinity: "until at least one place from array in current infinite position exist in items range"
    private boolean m_repeatEnabled;

    private EnhanceAdPositioning() {
    }

    public int[] getPlaceIndexes() {
        return m_placeIndexes;
    }

    public int getPlacesToShiftAtStart() {
        return m_placesToShiftAtStart;
    }

    public int getPlacesToShiftWhenRepeat() {
        return m_placesToShiftWhenRepeat;
    }

    public int getMaxRepeatCount() {
        return m_maxRepeatCount;
    }

    public boolean isRepeatEnabled() {
        return m_repeatEnabled;
    }

    /**
     * Requires atIndex or atIndexes to have been called, since m_placeIndexes.length is read.
     * Example: indexes {2,5}, shift 1, repeat, repeatShift 2 and 10 items: the group becomes
     * {3,6}, then {9,12}, and 12 >= 10 ends the loop, giving {3,6,9,12}.
     */
    public int[] createPlaces(int itemsCount) {
        int[] places = new int[0];
        int[] tmp = new int[0];

        int index = m_placesToShiftAtStart;
        int[] placeIndexes = new int[m_placeIndexes.length];
        System.arraycopy(m_placeIndexes, 0,placeIndexes, 0, m_placeIndexes.length);
        offsetPlaces(placeIndexes, index);

        boolean shouldRepeat = true;
        int repeatCount = 0;
        while (shouldRepeat) {
            tmp = places.clone();
            places = new int[tmp.length+placeIndexes.length];
            System.arraycopy(tmp, 0, places, 0, tmp.length);
            System.arraycopy(placeIndexes, 0, places, tmp.length, placeIndexes.length);
            // Moves the group so its first place sits 1 + repeatShift after its last; with
            // repeatShift 0, {3,6} becomes {7,10}.
            offsetArrayByPlaces(placeIndexes, 1+m_placesToShiftWhenRepeat);

            repeatCount++;

            if (m_repeatEnabled) {
                if (m_maxRepeatCount > 0) {
                    // Stops only once the count exceeds the limit, so repeatCount(2) yields three
                    // groups.
                    if (repeatCount > m_maxRepeatCount)
                        shouldRepeat = false;
                }
                else if (m_maxRepeatCount == 0) {
                    // The group that reaches or passes itemsCount is still kept; an empty index
                    // array ends after one pass.
                    if (places.length == 0 || places[places.length-1] >= itemsCount)
                        shouldRepeat = false;
                }
            }
            else {
                // Without repeat(), only the shifted base group is returned.
                shouldRepeat = false;
            }
        }

        return places;
    }

    private void offsetPlaces(int[] array, int offsetValue) {
        final int len = array.length;
        for (int i = 0; i < len; i++) {
            array[i] += offsetValue;
        }
    }

    private void offsetArrayByPlaces(int[] array, int offsetValue) {
        final int len = array.length;
        // First and last give the group's span, which assumes ascending indexes; an empty array is
        // left as it is.
        final int firstPlace = (array.length > 0) ? array[0] : 0;
        final int lastPlace = (array.length > 0) ? array[array.length-1] : 0;
        final int placesDifference = lastPlace - firstPlace;
        for (int i = 0; i < len; i++) {
            array[i] += placesDifference + offsetValue;
        }
    }

    public static final class Builder {
        private EnhanceAdPositioning m_instance = new EnhanceAdPositioning();

        // Position
        public Builder atIndex(int placeIndex) {
            // Negative indexes are ignored, keeping any earlier setting.
            if (placeIndex < 0)
                return this;

            return atIndexes(new int[] {placeIndex});
        }

        public Builder atIndexes(int[] placeIndexes) {
            // Stored as given; createPlaces copies it before shifting.
            m_instance.m_placeIndexes = placeIndexes;
            return this;
        }

        // Shift
        public Builder shift(int placeCount) {
            if (placeCount < 0)
                return this;

            m_instance.m_placesToShiftAtStart = placeCount;
            return this;
        }

        // Repeat
        public Builder repeat() {
            m_instance.m_repeatEnabled = true;
            return this;
        }

        public Builder repeatShift(int placesShift) {
            // Zero or negative values are ignored, so the gap between groups stays one place.
            if (placesShift <= 0)
                return this;

            m_instance.m_placesToShiftWhenRepeat = placesShift;
            return this;
        }

        public Builder repeatCount(int repeatCount) {
            // Zero or negative values are ignored, keeping 0, which repeats until the places pass
            // the item count.
            if (repeatCount <= 0)
                return this;

            m_instance.m_maxRepeatCount = repeatCount;
            return this;
        }

        // Other
        public EnhanceAdPositioning build() {
            // Returns the builder's own instance, so later builder calls still change it.
            return m_instance;
        }
    }
}
