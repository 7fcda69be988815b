package com.dsi.ant.antplus.pluginsampler;

/**
 * One row of the log book's month list: the log id, title, start date, distance, average speed
 * and bike name, as texts ready to show.
 */
public class StatRow {
    private String id = "";
    private String title = "";
    private String date = "";
    private String distance = "";
    private String avgSpeed = "";
    private String bikeTitle = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(String avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public String getBikeTitle() {
        return bikeTitle;
    }

    public void setBikeTitle(String bikeTitle) {
        this.bikeTitle = bikeTitle;
    }
}
