// Stand-in for the interface Realm's annotation processor generates for com.miveto.momo.realms.FeedLocation:
// the realmGet$/realmSet$ accessor of each persisted field.
package io.realm;

import com.miveto.momo.realms.Coordinate;

public interface com_miveto_momo_realms_FeedLocationRealmProxyInterface {
    Coordinate realmGet$coordinate();
    String realmGet$name();
    void realmSet$coordinate(Coordinate value);
    void realmSet$name(String value);
}
