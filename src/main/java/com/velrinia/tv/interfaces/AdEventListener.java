/*
 * Single-method callback interface through which ad events ask to resume the player.
 */
package com.velrinia.tv.interfaces;

public interface AdEventListener {
    public void resumePlayer();
}
