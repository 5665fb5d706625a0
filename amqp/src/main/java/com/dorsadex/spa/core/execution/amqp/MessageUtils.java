/*
 * Turns message bodies into JSON bytes with json-io and back, builds the JSON message properties
 * that go with a body, and makes compact random message ids. Reading goes through a class loader
 * that refuses any type outside the code's own package root and four plain Java packages, so only
 * those types can be instantiated from a body.
 */
package com.dorsadex.spa.core.execution.amqp;

import com.cedarsoftware.util.io.JsonIoException;
import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.amqp.core.MessageProperties;

public final class MessageUtils {
    /**
     * Exact package names only: a subpackage such as java.util.concurrent is not covered by
     * java.util.
     */
    private static final Set<String> MESSAGE_TYPE_PACKAGES = Set.of("java.lang", "java.util", "java.math", "java.time");

    /**
     * json-io loads the types that a message names through this class loader: a message may name the platform's
     * own types and the plain Java value and collection types only.
     */
    private static final ClassLoader MESSAGE_TYPES_CLASS_LOADER = new ClassLoader(JsonReader.class.getClassLoader()) {
        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            // The package is the text before the last dot, e.g.
            // java.util.concurrent.ConcurrentHashMap gives java.util.concurrent, which is not in
            // the set and is refused; a name with no dot gives an empty package and is refused
            // too.
            final String packageName = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
            if (!name.startsWith("com.dorsadex.") && !MESSAGE_TYPE_PACKAGES.contains(packageName)) {
                throw new JsonIoException("A message may not name the type " + name);
            }
            return super.loadClass(name, resolve);
        }
    };

    private MessageUtils() {

    }

    public static byte[] serialize(final Object body) {
        return serialize(body, null);
    }

    public static byte[] serialize(final Object body, final Map<String, Object> args) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            JsonWriter writer = new JsonWriter(stream, args);
            writer.write(body);
            // Closed before the buffer is read so that output the writer still holds is flushed
            // into the stream.
            writer.close();
            return stream.toByteArray();
        } catch (Exception e) {
            throw new JsonIoException("Unable to convert object to JSON", e);
        }
    }

    public static <T> T deserialize(final byte[] body) {
        // Unchecked cast: T is whatever the caller assigns to, so a body of another type fails
        // with ClassCastException at the caller, not here.
        return (T) JsonReader.jsonToJava(new ByteArrayInputStream(body),
                new HashMap<>(Map.of(JsonReader.CLASSLOADER, MESSAGE_TYPES_CLASS_LOADER)));
    }

    public static MessageProperties createJsonMessageProperties(final byte[] body) {
        final MessageProperties messageProperties = new MessageProperties();
        // Every call gets a new id from generateUuid.
        messageProperties.setMessageId(generateUuid());
        messageProperties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
        messageProperties.setContentEncoding(StandardCharsets.UTF_8.name());
        messageProperties.setContentLength(body.length);
        return messageProperties;
    }

    public static String generateUuid() {
        final UUID uuid = UUID.randomUUID();
        final ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        // 16 bytes without padding give 22 Base64 characters; swapping / for _ and + for - leaves
        // only characters of the URL-safe Base64 alphabet.
        return Base64.getEncoder()
                .withoutPadding()
                .encodeToString(bb.array())
                .replaceAll("/", "_")
                .replaceAll("\\+", "-");
    }
}
