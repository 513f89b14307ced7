/*
 * Declares a contract for an ad holder bound to an anchor object.
 */
package ads;

public interface AdHolder {
    String getProviderName();

    void attach();

    void destroy();

    boolean matches(Object anchor);

    void bind(Object anchor);

    void unbind();
}
