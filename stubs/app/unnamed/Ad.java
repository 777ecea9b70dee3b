// Stand-in for the ad SDK's Ad: the type its ad listeners are told about.
package unnamed;

public class Ad {
}
