/*
 * Empty serializable base type, so subclasses can be written with Java serialization.
 */
package ads.mediation;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
}
