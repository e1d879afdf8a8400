/*
 * Player states, each tied to a string resource. toString looks that text up through
 * MainActivity's static context, so MainActivity.onCreate must have run first.
 */
package com.tordero;

public enum PlayerStatus {

    STATUS_BUFFERING(R.string.STATUS_BUFFERING),
    STATUS_READY(R.string.STATUS_READY),
    STATUS_PLAYING(R.string.STATUS_PLAYING),
    STATUS_PAUSED(R.string.STATUS_PAUSED),
    STATUS_STOPPED(R.string.STATUS_STOPPED),
    STATUS_ERROR(R.string.STATUS_ERROR);

    private int stringId;

    PlayerStatus(int stringId) {
        this.stringId = stringId;
    }

    @Override
    public String toString() {
        return MainActivity.getContext().getResources().getString(stringId);
    }

}
