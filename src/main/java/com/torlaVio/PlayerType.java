package com.torlaVio;

/** How the player takes a track; the service is always sent type 0, streaming. */
public enum PlayerType {
    STREAM
}
