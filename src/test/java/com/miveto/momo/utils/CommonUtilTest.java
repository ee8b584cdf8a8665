/*
 * Checks that `CommonUtil.getUUID` returns a well-formed UUID string and the same value on a
 * second call.
 */
package com.miveto.momo.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void uuidIsTheSameOnEveryCall() {
        Context context = RuntimeEnvironment.getApplication();
        String uuid = CommonUtil.getUUID(context);
        // `UUID.toString` prints the lowercase hyphenated form, so the round trip equals the input
        // only if it is already in that form. A malformed string makes `fromString` throw.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // A second call with the same context must not yield a different value.
        assertEquals(uuid, CommonUtil.getUUID(context));
    }
}
