/*
 * Stages of play the game reports; NB sends the constant's name as type.
 */
package com.belsano.helper;

public enum NBServerRoleSubmitTypes {
  SELECT_SERVER, CREATE_ROLE, SELECT_ROLE, ENTER_GAME, ROLE_LEVELUP, EXIT_GAME
}
