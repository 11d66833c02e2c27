/*
 * Reads JSON values into ints from either integer or decimal text, and writes them back as plain
 * JSON numbers.
 */
package com.ixreno.qunchen.aquariumlamp.entity.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class IntConverterAdapter implements JsonDeserializer<Integer>, JsonSerializer<Integer> {

    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Text containing a dot is parsed as a double and cast, truncating toward zero: "12.7"
        // gives 12 and "-3.9" gives -3. Other text goes to parseInt, so "1e3" or non-numeric text
        // throws NumberFormatException.
        String data = json.getAsString();
        if (data.contains(".")) {
            double val = Double.parseDouble(data);
            return (int)val;
        } else {
            int val = Integer.parseInt(data);
            return val;
        }

    }

    @Override
    public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src);
    }
}
