package com.velrinia.tv;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's sample list of films; the rows themselves come from the server.
 */
public final class MovieList {
    private static List<Movie> list;

    private MovieList() {
    }

    public static List<Movie> setupMovies() {
        // Each call replaces the list with a new empty one.
        list = new ArrayList<>();
        return list;
    }
}
