/*
 * Stores and reads values in named private SharedPreferences files, one key at a time. Boxed
 * Boolean, Long, Float, String and Integer values go through the matching typed editor call,
 * chosen by the runtime simple class name. Any other object, each list and each map is turned into
 * JSON text by Gson and stored as a String. The readers mirror the writers: getData takes a
 * default whose class picks the branch, while getListData and getHashMapData take the element
 * class to rebuild each JSON entry. Writes are queued with apply, while the two delete methods use
 * commit and report the disk result.
 */
package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpDataUtil {

    /**
     * Public name strings for callers; no method of this class reads them.
     */
    public static String SECTION_BLE = "section_ble";
    public static String SECTION_GROUP_ID = "section_group_id";
    public static String SECTION_SINGLE_ID = "section_single_id";
    public static String KEY_BLE_ADDRESS = "key_ble_address";
    public static String SECTION_BLE_MODIFY = "section_ble_modify";

    /**
     * 保存数据
     */
    public static boolean putData(Context mContext, String fileName, String key, Object data) {
        // The result only says the edit was built without an exception; apply at the end writes in
        // the background, so a failed disk write never changes it.
        boolean isSucess = false;
        SharedPreferences pref = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The branch is picked by simple class name, and data must be non-null because getClass
        // runs outside the try. For example, a Double 1.5 matches no case and is stored as the
        // JSON string "1.5".
        String type = data.getClass().getSimpleName();
        try {
            switch (type) {
                case "Boolean":
                    editor.putBoolean(key, (Boolean) data);
                    break;
                case "Long":
                    editor.putLong(key, (Long) data);
                    break;
                case "Float":
                    editor.putFloat(key, (Float) data);
                    break;
                case "String":
                    editor.putString(key, (String) data);
                    break;
                case "Integer":
                    editor.putInt(key, (Integer) data);
                    break;
                default:
                    Gson gson = new Gson();
                    String dataString = gson.toJson(data);
                    editor.putString(key, dataString);
                    break;
            }
            isSucess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an exception; when nothing was put, the file is left unchanged.
        editor.apply();
        return isSucess;
    }


    /**
     * 获取数据
     */
    public static Object getData(Context mContext, String fileName, String key, Object data) {
        Object obj;
        SharedPreferences pref = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // data is both the default and the type selector: an Integer 0 reads with getInt, and a
        // custom object reads its JSON text.
        String type = data.getClass().getSimpleName();
        // A stored value of another type makes the typed getter throw ClassCastException, and
        // malformed JSON makes Gson throw; both end in the catch and return null, not the default.
        try {
            switch (type) {
                case "Boolean":
                    obj = pref.getBoolean(key, (Boolean) data);
                    break;
                case "Long":
                    obj = pref.getLong(key, (Long) data);
                    break;
                case "Float":
                    obj = pref.getFloat(key, (Float) data);
                    break;
                case "String":
                    obj = pref.getString(key, (String) data);
                    break;
                case "Integer":
                    obj = pref.getInt(key, (Integer) data);
                    break;
                default:
                    Gson gson = new Gson();
                    String dataString = pref.getString(key, "");
                    // A missing or empty entry hands back data itself, the caller's own default
                    // object.
                    if (dataString != null && !dataString.equals("") && dataString.length() > 0) {
                        // Rebuilds with the default's runtime class, so reading back the Double
                        // example gives fromJson("1.5", Double.class) = 1.5.
                        obj = gson.fromJson(dataString, data.getClass());
                    } else {
                        obj = data;
                    }
                    break;
            }
        } catch (Exception e) {
            obj = null;
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * @param context  上下文
     * @param fileName 文件名字
     * @param key      键值
     * @param list     集合对象类型
     * @param <T>      其他类型
     * @return 保存是否成功
     */
    public static <T> boolean putListData(Context context, String fileName, String key, List<T> list) {
        boolean isSucess = false;
        // The element type comes from index 0 only, so a mixed list fails on a cast; an empty list
        // is stored as [].
        String type = list.isEmpty() ? "" : list.get(0).getClass().getSimpleName();
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        JsonArray jsonArray = new JsonArray();
        try {
            switch (type) {
                case "Boolean":
                    for (int i = 0; i < list.size(); i++) {
                        jsonArray.add((Boolean) list.get(i));
                    }
                    break;
                case "Long":
                    for (int i = 0; i < list.size(); i++) {
                        jsonArray.add((Long) list.get(i));
                    }
                    break;
                case "Float":
                    for (int i = 0; i < list.size(); i++) {
                        jsonArray.add((Float) list.get(i));
                    }
                    break;
                case "String":
                    for (int i = 0; i < list.size(); i++) {
                        jsonArray.add((String) list.get(i));
                    }
                    break;
                case "Integer":
                    for (int i = 0; i < list.size(); i++) {
                        jsonArray.add((Integer) list.get(i));
                    }
                    break;
                default:
                    Gson gson = new Gson();
                    for (int i = 0; i < list.size(); i++) {
                        // Other types go through Gson one element at a time, so each becomes its
                        // own JSON tree inside the array.
                        JsonElement jsonElement = gson.toJsonTree(list.get(i));
                        jsonArray.add(jsonElement);
                    }
                    break;
            }
            // Reached only when every element converted; for example, Integers [3, 7] become
            // "[3,7]". Any exception skips this put, so the previous value stays and false is
            // returned.
            editor.putString(key, jsonArray.toString());
            isSucess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
        return isSucess;
    }

    /**
     * @param context  上下文
     * @param fileName 文件名字
     * @param key      键值
     * @param clazz    集合成员对象类型
     * @param <T>      其他类型
     * @return 集合成员
     */
    public static <T> List<T> getListData(Context context, String fileName, String key, Class<T> clazz) {
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        List<T> list = new ArrayList<>();
        // Expects text written by putListData. A value that is not a JSON array, such as a plain
        // string from putData, makes getAsJsonArray throw, and nothing here catches it.
        String dataString = pref.getString(key, "");
        if (dataString != null && !dataString.equals("") && dataString.length() > 0) {
            Gson gson = new Gson();
            JsonArray linkArray = new JsonParser().parse(dataString)
                    .getAsJsonArray();
            for (JsonElement element : linkArray) {
                // Each element is converted with clazz, so "[3,7]" read with Integer.class gives
                // [3, 7]; a missing key gives an empty list, not null.
                list.add(gson.fromJson(element, clazz));
            }
        }
        return list;
    }



    /**
     * Gson writes the map as one JSON object, and non-string keys are written in their string
     * form, so a key 1 is stored as "1".
     */
    public static <K, V> boolean putHashMapData(Context context, String fileName, String key, Map<K, V> map) {
        boolean isSucess = false;
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(map);
            editor.putString(key, jsonString);
            isSucess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();

        return isSucess;
    }

    /**
     * Returns null when the key is absent or empty, or when the preferences cannot be opened, but
     * an empty map when the stored text is {}. Keys always come back as String, so a map {1: "a"}
     * written by putHashMapData reads back as {"1": "a"}.
     */
    public static <V> HashMap<String, V> getHashMapData(Context context, String fileName, String key, Class<V> cls) {
        SharedPreferences preferences = null;
        String json = "";
        try {
            preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            json = preferences.getString(key, "");
            if (TextUtils.isEmpty(json)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        HashMap<String, V> retMap = new HashMap<>();

        Gson gson = new Gson();
        // Parsing runs outside the try, so text that is not a JSON object throws to the caller.
        JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();

        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            retMap.put(entry.getKey(), gson.fromJson(entry.getValue(), cls));
        }

        return retMap;
    }


    /**
     * 清除sp文件中的所有key-value
     */
    public static boolean deleteSectionKey(Context mContext, String filename, String section) {

        // Clears every key in filename; section is only checked for being non-empty and never
        // selects which keys are removed.
        if (mContext == null || TextUtils.isEmpty(filename) || TextUtils.isEmpty(section)) {
            return false;
        }
        SharedPreferences pref = mContext.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit().clear();

        // commit writes synchronously and returns whether the write reached disk, unlike the put
        // methods, which use apply.
        return editor.commit();
    }


    public static <V> boolean deleteHashMapData(Context context, String fileName, String key) {
        if (context == null || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(key)) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Removes only this key, whatever type it holds, so it also clears values written by
        // putData, putListData or putHashMapData.
        SharedPreferences.Editor editor = pref.edit().remove(key);

        return editor.commit();
    }

}
