/*
 * A single constant, so code that branches on the player type has one case.
 */
package com.ixlerel.dev14664.app744123;

/**
 * How the player plays its tracks. STREAM plays each track from its source (bundled file, cached
 * file or network address) as it is chosen.
 */
public enum PlayerType {
    STREAM
}
