package com.lorveria.geodata.places;

/** A place callback the app asks for: the place (home, work, custom), entering or leaving it, and its id. */
public class SPTPlaceCallbackConfig {

    public enum PlaceType {
        HOME, WORK, CUSTOM
    }

    public enum PlaceTransition {
        ENTER, EXIT
    }

    private int id;
    private PlaceType type = PlaceType.CUSTOM;
    private PlaceTransition transition = PlaceTransition.ENTER;

    public static SPTPlaceCallbackConfig getDefaultConfig() {
        return new SPTPlaceCallbackConfig();
    }

    public int getId() {
        return id;
    }

    public PlaceType getType() {
        return type;
    }

    public void setType(PlaceType type) {
        this.type = type;
    }

    public PlaceTransition getTransition() {
        return transition;
    }

    public void setTransition(PlaceTransition transition) {
        this.transition = transition;
    }
}
