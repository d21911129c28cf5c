// Stands in for Gluon Connect's com.gluonhq.connect.converter.JsonIterableInputConverter (no registry serves it); JSON through Jackson.
package com.gluonhq.connect.converter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonIterableInputConverter<E> extends InputStreamIterableInputConverter<E> implements Iterator<E> {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Class<E> targetClass;
    private Iterator<JsonNode> elements;

    public JsonIterableInputConverter(Class<E> targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    public Iterator<E> iterator() {
        try {
            elements = MAPPER.readTree(getInputStream()).elements();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Override
    public boolean hasNext() {
        return elements.hasNext();
    }

    @Override
    public E next() {
        return MAPPER.convertValue(elements.next(), targetClass);
    }
}
