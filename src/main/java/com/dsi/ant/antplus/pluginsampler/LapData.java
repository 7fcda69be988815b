/*
 * Values are stored as ready-to-show text, not numbers, and start as empty strings, so a column
 * that is never set shows blank instead of null. The setters are named after the fields, while the
 * getters are named by column number. Reordering columns therefore means changing which field each
 * getter returns, not changing the callers.
 */
package com.dsi.ant.antplus.pluginsampler;

/**
 * One row of the lap list: lap, pace, speed, cadence, heart rate, gear ratio, altitude and grade,
 * shown by LapAdapter as columns 1 to 8.
 */
public class LapData {
    private String lap = "";
    private String pace = "";
    private String speed = "";
    private String cadence = "";
    private String heartRate = "";
    private String gearRatio = "";
    private String altitude = "";
    private String grade = "";

    public void setLap(String lap) {
        this.lap = lap;
    }

    public void setPace(String pace) {
        this.pace = pace;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setCadence(String cadence) {
        this.cadence = cadence;
    }

    public void setHeartRate(String heartRate) {
        this.heartRate = heartRate;
    }

    public void setGearRatio(String gearRatio) {
        this.gearRatio = gearRatio;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    /**
     * These getters, not the order of the fields, decide what each column shows.
     */
    public String getColumn1Text() {
        return lap;
    }

    public String getColumn2Text() {
        return pace;
    }

    public String getColumn3Text() {
        return speed;
    }

    public String getColumn4Text() {
        return cadence;
    }

    public String getColumn5Text() {
        return heartRate;
    }

    public String getColumn6Text() {
        return gearRatio;
    }

    public String getColumn7Text() {
        return altitude;
    }

    public String getColumn8Text() {
        return grade;
    }
}
