package ads;

/**
 * Implementations hold ads for anchor objects, and matches tests one anchor.
 */
public interface AdHolder {
    String getName();

    void start();

    void stop();

    boolean matches(Object anchor);

    void add(Object anchor);

    void clear();
}
