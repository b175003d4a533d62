/*
 * Builds an ECDSAHashSignature with fixed settings and true as its last argument, marked as a
 * plain signature. The static block fills strings when the class loads, before any constructor can
 * read it.
 */
package com.elbedex.pknet.security.ec;

public class SHA512withECDSAPlain extends ECDSAHashSignature {
    public SHA512withECDSAPlain() {
        // The arguments use the array slots in the order 2, 0, 1, so each slot must hold the value
        // for its argument position.
        super(strings[2],
                strings[0], 0x1041,
                strings[1], false, true /* plain signature */);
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
     * Each char is XORed with a mask that cycles by position % 5, so position 11 gives 11 % 5 = 1
     * and mask 123.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 43;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        // Interning returns the pooled instance equal to the result.
        return new String(chars).intern();
    }
}
