/*
 * Builds Jackson factories and mappers that share one configurable cap on parsed string length.
 * setMaxStringLength changes a static value read only when createJsonFactory runs, so it affects
 * only factories and mappers created afterwards. Mappers already held in static fields, such as
 * those created at class load, keep the earlier limit.
 */
package com.dorsadex.spa.jnative.worker.core.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JacksonObjectMapperFactory {

    /**
     * Integer.MAX_VALUE leaves string length effectively unlimited until set.
     */
    private static int maxStringLength = Integer.MAX_VALUE;

    public static void setMaxStringLength(int maxStringLengthBytes) {
        JacksonObjectMapperFactory.maxStringLength = maxStringLengthBytes;
    }

    public static JsonFactory createJsonFactory() {
       return new JsonFactoryBuilder()
               .streamReadConstraints(StreamReadConstraints.builder().maxStringLength(maxStringLength).build())
               .build();
    }

    public static ObjectMapper createObjectMapper() {
        // Unknown JSON properties are ignored on read, null fields are left out on write, and
        // Optional and java.time types are supported.
        return new ObjectMapper(createJsonFactory())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .registerModule(new Jdk8Module())
                .registerModule(new JavaTimeModule());
    }
}
