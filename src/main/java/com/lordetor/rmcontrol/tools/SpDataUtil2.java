/*
 * Persists single values, lists and maps under keys of a named private SharedPreferences file. The
 * five boxed primitive types, recognised by runtime simple class name, use the typed
 * SharedPreferences calls. Everything else is serialized with Gson and kept as a JSON string. Each
 * getter must be given what its writer needs to rebuild the value: getData needs a default object
 * of the stored type, and getListData and getHashMapData need the element class. Puts finish with
 * apply, and the single delete uses commit.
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

public class SpDataUtil2 {

    /**
     * 保存数据
     */
    public static boolean putData(Context mContext, String fileName, String key, Object data) {
        // True means the edit was assembled without an exception; apply persists asynchronously,
        // and its outcome is not reported here.
        boolean isSucess = false;
        SharedPreferences pref = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // getClass needs a non-null data. For example, a Long 42 takes the putLong branch, while a
        // List falls to the Gson branch and is stored as a JSON array string.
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
        // Called even after a failure, which then applies an empty edit and leaves stored values
        // alone.
        editor.apply();
        return isSucess;
    }


    /**
     * 获取数据
     */
    public static Object getData(Context mContext, String fileName, String key, Object data) {
        Object obj;
        SharedPreferences pref = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // The default's runtime class decides how the value is read back, so it must match the
        // class that was stored.
        String type = data.getClass().getSimpleName();
        // Type mismatches, such as getInt on a stored String, and Gson parse errors are caught and
        // yield null rather than the default.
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
                    // An absent or empty entry falls back to data itself.
                    if (dataString != null && !dataString.equals("") && dataString.length() > 0) {
                        // Gson builds a new object of the default's class from the JSON text; the
                        // default only supplies that class.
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
        // An empty list is stored as [].
        String type = list.isEmpty() ? "" : list.get(0).getClass().getSimpleName();
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        JsonArray jsonArray = new JsonArray();
        try {
            // The first element's class picks one branch for the whole list. An element of another
            // class throws ClassCastException, which the catch turns into false, and the old
            // stored value is kept.
            switch (type) {
                case "Boolean":
                    for(int i = 0; i < list.size(); i++) {
                        jsonArray.add((Boolean)list.get(i));
                    }
                    break;
                case "Long":
                    for(int i = 0; i < list.size(); i++) {
                        jsonArray.add((Long)list.get(i));
                    }
                    break;
                case "Float":
                    for(int i = 0; i < list.size(); i++) {
                        jsonArray.add((Float)list.get(i));
                    }
                    break;
                case "String":
                    for(int i = 0; i < list.size(); i++) {
                        jsonArray.add((String)list.get(i));
                    }
                    break;
                case "Integer":
                    for(int i = 0; i < list.size(); i++) {
                        jsonArray.add((Integer)list.get(i));
                    }
                    break;
                default:
                    Gson gson = new Gson();
                    for(int i = 0; i < list.size(); i++) {
                        // Non-primitive elements become Gson trees; for example, an object whose
                        // name field is "a" becomes {"name":"a"}.
                        JsonElement jsonElement = gson.toJsonTree(list.get(i));
                        jsonArray.add(jsonElement);
                    }
                    break;
            }
            // Stored as the array's JSON text; for example, Booleans [true, false] become
            // "[true,false]".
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
     * @param claz  集合成员对象类型
     * @param <T>      其他类型
     * @return 集合成员
     */
    public static <T> List<T> getListData(Context context, String fileName, String key, Class<T> claz) {
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        List<T> list = new ArrayList<>();
        // The stored text must be a JSON array; anything else throws from the parser or
        // getAsJsonArray, and nothing here catches it.
        String dataString = pref.getString(key, "");
        if (dataString != null && !dataString.equals("") && dataString.length() > 0) {
            Gson gson = new Gson();
            JsonArray linkArray = new JsonParser().parse(dataString)
                    .getAsJsonArray();
            for (JsonElement link : linkArray) {
                // claz converts each element in order; a missing key yields an empty list.
                list.add(gson.fromJson(link, claz));
            }
        }
        return list;
    }



    public static <K, V> boolean putHashMapData(Context context, String fileName, String key, Map<K, V> map) {
        boolean isSucess = false;
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        try {
            Gson gson = new Gson();
            // The whole map becomes one JSON object, with keys in their string form.
            String jsonString =  gson.toJson(map);
            editor.putString(key, jsonString);
            isSucess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();

        return isSucess;
    }

    /**
     * Returns null for no entry or an empty string, while a stored "{}" yields an empty map. Keys
     * always come back as Strings.
     */
    public static <V> HashMap<String,V> getHashMapData(Context context, String fileName, String key, Class<V> cls){
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String json = preferences.getString(key, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        HashMap<String, V> retMap = new HashMap<>();

        Gson gson = new Gson();
        // Text that is not a JSON object throws to the caller.
        JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();

        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            retMap.put(entry.getKey(), gson.fromJson(entry.getValue(), cls));
        }

        return retMap;
    }




    public static <V> boolean deleteHashMapData(Context context, String fileName, String key) {
        if (context == null || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(key)) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Deletes one key of any stored type; commit writes synchronously and returns whether the
        // write reached disk.
        SharedPreferences.Editor editor = pref.edit().remove(key);

        return editor.commit();
    }

}
