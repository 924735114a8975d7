/*
 * Plain holder for a speed measurement: a status flag, elapsed time, size and speed.
 */
package com.velrinia.tv.model;

public class SpeedResults {
    public boolean status;
    public long elapsed;
    public long size;
    public long speed;
}
