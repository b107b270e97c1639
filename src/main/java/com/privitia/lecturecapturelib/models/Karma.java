/*
 * Holds three int values, x, y and total, each with a getter and setter. total is stored as given
 * and is not computed from x and y here.
 */
package com.privitia.lecturecapturelib.models;

public class Karma {

    private int x;
    private int y;
    private int total;

    public Karma() {
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
