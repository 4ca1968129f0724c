/*
 * Extends JSONArray with constructors that pass straight to the base class and a remove that
 * builds a new array instead of editing this one.
 */
package com.bridarix.smartreminder;

import org.json.JSONArray;
import org.json.JSONException;

public class MJSONArray extends JSONArray {
    public MJSONArray(String json) throws JSONException {
        super(json);
    }

    public MJSONArray() throws JSONException {
    }

    // Returns a copy without the element at index; this array is left unchanged
    @Override
    public Object remove(int index) {
        MJSONArray output = null;
        try {
            output = new MJSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An index outside 0..len-1 matches no element, so the copy then holds every element;
        // remove(5) on three items returns all three.
        int len = this.length();
        for (int i = 0; i < len; i++)
            if (i != index) {
                try {
                    output.put(this.get(i));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        return output;
    }
}
