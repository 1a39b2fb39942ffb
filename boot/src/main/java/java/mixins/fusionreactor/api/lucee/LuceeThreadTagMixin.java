package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into Lucee's cfthread tag, so the agent reads the tag's attributes without reflection. The fields and
 * the private method below are the tag's own: weaving points these names at the tag class.
 */
@ClassMatcher(value = {"lucee/runtime/tag/ThreadTag"},
        interfaceType = LuceeThreadTagMixin.IFRLuceeThreadTag.class)
public abstract class LuceeThreadTagMixin {
    public interface IFRLuceeThreadTag {
        /** 0 join, 1 run, 2 sleep, 3 terminate. */
        int $fr$getAction();

        /** The thread's name, as the tag gives it. */
        String $fr$nameAsString(boolean create);

        int $fr$getPriority();

        long $fr$getDuration();

        long $fr$getTimeout();
    }

    private int action;

    private int priority;

    private long duration;

    private long timeout;

    private String nameAsString(final boolean create) {
        return null;
    }

    @MixinMethod
    public int $fr$getAction() {
        return action;
    }

    @MixinMethod
    public String $fr$nameAsString(final boolean create) {
        return nameAsString(create);
    }

    @MixinMethod
    public int $fr$getPriority() {
        return priority;
    }

    @MixinMethod
    public long $fr$getDuration() {
        return duration;
    }

    @MixinMethod
    public long $fr$getTimeout() {
        return timeout;
    }
}
