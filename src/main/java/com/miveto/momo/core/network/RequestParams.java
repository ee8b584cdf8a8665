/*
 * A HashMap keyed by String that holds the values ApiRequest sends with a call.
 */
package com.miveto.momo.core.network;

import java.util.HashMap;

public class RequestParams extends HashMap<String, Object> {
}
