// Stands in for Gluon Connect's com.gluonhq.connect.converter.StringInputConverter (no registry serves it).
package com.gluonhq.connect.converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

public class StringInputConverter extends InputStreamInputConverter<String> {

    @Override
    public String read() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (IOException | UncheckedIOException e) {
            return null;
        }
    }
}
