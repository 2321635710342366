package ads.mediation;

/**
 * What SdkCore.addListener takes.
 */
public interface EventListener {}
