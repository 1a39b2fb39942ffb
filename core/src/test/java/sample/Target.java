package sample;

/** Woven by PointCutTransformerTest; outside the agent's packages, which are never woven. */
public class Target {

    public String run(boolean fail) {
        return callee(fail);
    }

    public void explode() {
        throw new IllegalArgumentException("explicit");
    }

    static String callee(boolean fail) {
        if (fail) {
            throw new IllegalStateException("from the callee");
        }
        return "ok";
    }
}
