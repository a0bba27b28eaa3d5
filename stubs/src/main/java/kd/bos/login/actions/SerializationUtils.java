// Stand-in for the host platform's login-side JSON serialization (same as kd.bos.dataentity.serialization.SerializationUtils).
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
    protected SerializationUtils() {
    }
}
