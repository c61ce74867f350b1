package com.belsano.main;

public class ConstNB {
  /** The game's id on NB; the manifest's NB_GAME_ID carries the same value for the page URL. */
  public static final int GAME_ID = 1001;
  /** NB's server origin; NBHTTP puts the system property nb.server in its place when it is set. */
  public static final String SERVER = "https://sdk.example";
}
