/*
 * Builds one shared Jackson ObjectMapper that binds objects through fields only, reads booleans
 * with a custom deserializer and tolerates loose input.
 */
package com.solrafen.snappii.json.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * ObjectMapper for Snappii PoJos.
 */
public class SnappiiObjectMapper extends ObjectMapper {

    private static SnappiiObjectMapper commonInstance;

    public static SnappiiObjectMapper getInstance() {
        // Created on first call; the inner check stops two racing threads from each building an
        // instance.
        if (commonInstance == null) {
            synchronized (SnappiiObjectMapper.class) {
                if (commonInstance == null) {
                    commonInstance = new SnappiiObjectMapper();
                }
            }
        }
        return commonInstance;
    }

    private SnappiiObjectMapper() {
        SimpleModule snappiiForm = new SimpleModule("SnappiiForm", new Version(1, 0, 0, null, null, null));
        snappiiForm.addDeserializer(Boolean.class, new BooleanDeserializer());
        // Boolean.TYPE covers primitive boolean fields, which the Boolean registration alone would
        // not.
        snappiiForm.addDeserializer(Boolean.TYPE, new BooleanDeserializer());
        registerModule(snappiiForm);
        enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        // Detection is switched off everywhere and then on for fields of any visibility, so
        // getters and setters are ignored.
        setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        disable(MapperFeature.INFER_PROPERTY_MUTATORS);
        // Unknown properties are skipped rather than failing the read.
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Null fields are omitted when writing.
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
}
