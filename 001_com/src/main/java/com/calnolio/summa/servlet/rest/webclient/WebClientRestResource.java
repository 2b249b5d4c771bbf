package com.calnolio.summa.servlet.rest.webclient;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.ws.rs.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Root resource of the web client API; also holds the stream helper the other resources use.
 */
@Path("/")
public class WebClientRestResource {

    /** A sequential, lazy stream over the remaining elements of the iterator. */
    @NotNull
    public static <T> Stream<T> asStream(@NotNull Iterator<? extends T> iterator) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }
}
