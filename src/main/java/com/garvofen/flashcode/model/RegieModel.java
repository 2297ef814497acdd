package com.garvofen.flashcode.model;

/** One ad network of the selection, in its order: its name (adMobs, Interne, NoAd) and, for an internal ad, its image and link. */
public class RegieModel {

    private final String regieName;
    private final String regieImageUrl;
    private final String regieUrl;

    public RegieModel(String regieName, String regieImageUrl, String regieUrl) {
        this.regieName = regieName;
        this.regieImageUrl = regieImageUrl;
        this.regieUrl = regieUrl;
    }

    public String getRegieName() {
        return regieName;
    }

    public String getRegieImageUrl() {
        return regieImageUrl;
    }

    public String getRegieUrl() {
        return regieUrl;
    }
}
