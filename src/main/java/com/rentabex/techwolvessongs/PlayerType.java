/*
 * Only the two constants, with no fields or behaviour of their own.
 */
package com.rentabex.techwolvessongs;

/**
 * How a track without a local copy is played: streamed from its address, or downloaded into the
 * cache first and played from there.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
