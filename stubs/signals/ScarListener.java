// Stand-in for Unity Ads' SCAR signal listener (unity-ads is not served); the adapter calls none
// of its members.
package signals;

public interface ScarListener {
}
