package ads.mediation;

/**
 * Marks the game-facing full-screen ad helpers.
 */
public interface AdController {}
