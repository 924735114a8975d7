package com.velrinia.tv;

import java.io.Serializable;

/**
 * A film of the home screen's sample list (MovieList).
 */
public class Movie implements Serializable {
}
