package ru.alrelia.util;

import java.math.BigInteger;

/**
 * Values shared with the backend.
 */
public class Constants {
    /**
     * Secret the social-login "key" is derived from (see ServInt.getMD5Hash); the backend holds the same.
     */
    public static final BigInteger SECRET_KEY = new BigInteger("73481930284756120938475610293847");
}
