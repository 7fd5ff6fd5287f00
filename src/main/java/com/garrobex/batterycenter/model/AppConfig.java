/*
 * Holds one package's settings as a plain record, with the constructor copying each argument into
 * its field unchanged; only packageName is final, so every other field can be reassigned after
 * construction.
 */
package com.garrobex.batterycenter.model;

public class AppConfig {

    /**
     * Fixed at construction, so it identifies which package this config belongs to.
     */
    public final String packageName;

    public long userId;

    public int basicLevel;
    public boolean advancedMode;

    public boolean enabled;

    public float brightnessModifier;

    public float resolutionModifier;

    public int framerateModifier;

    public AppConfig (String packageName, long userId, int basicLevel, boolean advancedMode, boolean enabled,
            float brightnessModifier, float resolutionModifier, int framerateModifier) {
        this.packageName = packageName;
        this.userId = userId;
        this.basicLevel = basicLevel;
        this.advancedMode = advancedMode;
        this.enabled = enabled;
        this.brightnessModifier = brightnessModifier;
        this.resolutionModifier = resolutionModifier;
        this.framerateModifier = framerateModifier;
    }

}
