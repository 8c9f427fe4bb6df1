/*
 * STAND-IN, not the real library: the string cipher that the connector's hidden strings are
 * read with is not to be had here, and no decoder is written for them (owner's rule). This
 * plain stand-in decodes nothing: it hands back the characters it is given.
 */
package com.strings.cipher;

public final class CharCipher {

    public static char[] decode(long key, char[] chars) {
        return chars;
    }
}
