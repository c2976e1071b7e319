/*
 * Holds one soft-input update for a player and applies it when a() runs.
 */
package com.unity3d.player;

final class UnityPlayerClosure11 extends UnityPlayer.d
{
  final UnityPlayer player;
  final boolean reset;
  final String text;
  final int status;

  UnityPlayerClosure11(UnityPlayer player, boolean reset, final String text, final int status) {
    // The superclass is an inner class of UnityPlayer, so it must be bound to this player
    // instance.
    player.super();
    this.player = player;
    this.reset = reset;
    this.text = text;
    this.status = status;
  }

  public final void a()
  {
    // When reset is set, text is ignored; a null text sends nothing.
    if (reset) {
      UnityPlayer.access$28400(player);
    }
    else if (text != null) {
      player.nativeSetInputString(text);
    }
    // status 1 means the soft input was closed
    if (status == 1)
      player.nativeSoftInputClosed();
  }
}
