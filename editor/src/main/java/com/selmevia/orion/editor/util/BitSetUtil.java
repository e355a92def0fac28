package com.selmevia.orion.editor.util;

import java.util.BitSet;

/** Permission bits as the strings of 0 and 1 they are stored in (index 0 first). */
public class BitSetUtil {

    public static BitSet binaryStringToBitSet(String bits) {
        BitSet set = new BitSet();
        if (bits == null) return set;
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') set.set(i);
        }
        return set;
    }

    public static String bitSetToString(BitSet set) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < set.length(); i++) {
            sb.append(set.get(i) ? '1' : '0');
        }
        return sb.toString();
    }

    /** The index of the highest bit set, or -1 for an empty set. */
    public static int getSetBitIndex(BitSet set) {
        return set.length() - 1;
    }
}
