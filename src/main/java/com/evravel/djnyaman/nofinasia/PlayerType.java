/*
 * A single-value enum; STREAM is the only play mode it offers.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * How tracks are played: streamed from their address.
 */
public enum PlayerType {
    STREAM
}
