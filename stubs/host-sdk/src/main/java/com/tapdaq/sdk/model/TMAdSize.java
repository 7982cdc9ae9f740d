// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.model;

public class TMAdSize {

    public int width;
    public int height;
    public String name;

    public TMAdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }
}
