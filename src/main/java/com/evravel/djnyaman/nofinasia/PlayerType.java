package com.evravel.djnyaman.nofinasia;

/**
 * How tracks are played: streamed from their address, or from a downloaded copy.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
