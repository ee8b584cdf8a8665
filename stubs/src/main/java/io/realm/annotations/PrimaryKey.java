// Stand-in for Realm's @PrimaryKey: marks the field copyToRealmOrUpdate matches on. Kept at run
// time because the in-memory Realm replacement reads it by reflection.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
