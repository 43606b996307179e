package com.galrivio.naserqatmi;

/**
 * How an episode is played: streamed from its server, or downloaded into the cache first. The
 * DEFAULT_PLAY_MODE preference holds the name.
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
