/*
 * Builds an ECDSAHashSignature with fixed settings and true as its last argument, marked as a
 * plain signature. The static block fills strings when the class loads, before any constructor can
 * read it.
 */
package com.elbedex.pknet.security.ec;

public class SHA384withECDSAplain extends ECDSAHashSignature {
    public SHA384withECDSAplain() {
        // The arguments use the array slots out of order (2, 1, 0), so each slot must hold the
        // value for its argument position.
        super(strings[2],
                strings[1], 0x1041,
                strings[0], false, true /* plain signature */);
    }

    private static final String[] strings;

    static {
        // the strings are stored masked and are unmasked once when the class is loaded
        final String[] masked = { "", "", "" };
        final String[] strings0 = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            strings0[index] = unmask(masked[index]);
        }
        strings = strings0;
    }

    /**
     * Each char is XORed with a mask that cycles by position % 5, so position 7 gives 7 % 5 = 2
     * and mask 58.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 42;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 61;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        // Interning returns the pooled instance equal to the result.
        return new String(chars).intern();
    }
}
