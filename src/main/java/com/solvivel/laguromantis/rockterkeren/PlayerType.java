/*
 * Names the kinds of player the audio screens can request; STREAM is the single constant.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * The kind of player the audio screens ask for. Only the streaming player exists.
 */
public enum PlayerType {
    STREAM
}
