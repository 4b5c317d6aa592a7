package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * How the screens play remote tracks: streamed as they play.
 */
public enum PlayerType {
    STREAM
}
