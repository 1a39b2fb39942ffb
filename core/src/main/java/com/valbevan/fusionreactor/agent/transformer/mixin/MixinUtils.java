package com.valbevan.fusionreactor.agent.transformer.mixin;

public class MixinUtils {
    /**
     * Mixins are woven unless fr.mixin.enabled is set to anything other than "true" (case-insensitive).
     * Pointcuts that act on mixin interfaces check it too.
     */
    public static final boolean MIXIN_ENABLED = Boolean.parseBoolean(System.getProperty("fr.mixin.enabled", "true"));
}
