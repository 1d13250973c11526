/*
 * Lists the four playback states that VideoViewModel publishes through LiveData.
 */
package com.lordetor.myapplication

enum class PlayerStatus() {
    Playing,
    Paused,
    Complted,
    NotReady
}
