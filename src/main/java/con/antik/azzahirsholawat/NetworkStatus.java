/*
 * A link check only: an interface that is up says nothing about whether a given host can be
 * reached.
 */
package con.antik.azzahirsholawat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: a network interface that is up and is not the loopback.
 */
public class NetworkStatus {

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, and the loop
            // then reports false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
