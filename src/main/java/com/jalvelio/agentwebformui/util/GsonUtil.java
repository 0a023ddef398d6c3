/*
 * Holds one shared Gson and one shared JsonParser as static fields.
 */
package com.jalvelio.agentwebformui.util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

public class GsonUtil {
    public static Gson gson = new Gson();
    public static JsonParser jsonParser = new JsonParser();
}
