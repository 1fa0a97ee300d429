package com.ixlerel.dev5495.app636482;

/**
 * How an episode that is not downloaded yet is played: streamed, or downloaded first and then
 * played.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
