package ru.alrelia.util;

/**
 * Declaration order fixes each constant's ordinal.
 */
public enum Stream {
    PERFORMER,
    SONG,
    STATION;
}
