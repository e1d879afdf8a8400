/*
 * States that RadioService broadcasts, each sent with the constant's toString() as the Intent
 * action.
 */
package com.tordero;

public enum RadioServiceMode {
    MODE_CREATED,
    MODE_DESTROYED,
    MODE_PREPARED,
    MODE_STARTED,
    MODE_PLAYING,
    MODE_PAUSED,
    MODE_STOPPED,
    MODE_COMPLETED,
    MODE_ERROR,
    MODE_BUFFERING_START,
    MODE_BUFFERING_END
}
