/*
 * Holds one proxy configuration in final fields and validates it. error() returns an empty string
 * when the configuration is valid, or when it is fully blank and disabled. Otherwise it returns
 * the first message the user should see, and both the editor and the preferences store rely on
 * that. sameServer compares the endpoint and credentials, and sameSettings also compares the two
 * routing flags.
 */
package ru.melredor.imperialschool.viewstv;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Immutable proxy settings and conservative endpoint validation. */
final class ProxyOptions {
    enum Type {SOCKS5, HTTP}

    final Type type;
    final String host;
    final int port;
    final String login;
    final String password;
    final boolean radio;
    final boolean external;

    ProxyOptions(Type type, String host, int port, String login, String password, boolean radio, boolean external) {
        this.type = Objects.requireNonNull(type);
        // Only host is trimmed; login and password are kept exactly as typed, and a null host
        // throws.
        this.host = host.trim();
        this.port = port;
        this.login = login;
        this.password = password;
        this.radio = radio;
        this.external = external;
    }

    boolean enabled() {
        return radio || external;
    }

    String error() {
        // A blank, disabled form is the "no proxy" state and passes. Any filled field, or either
        // flag, requires the full checks below.
        if (!enabled() && host.isEmpty() && port == 0 && login.isEmpty() && password.isEmpty()) {
            return "";
        }
        if (!validHost(host)) return "Укажите имя сервера или IP-адрес прокси.";
        if (port < 1 || port > 65_535) return "Укажите порт от 1 до 65535.";
        if (login.isEmpty() && !password.isEmpty()) return "Укажите логин прокси.";
        // && binds tighter than ||, so the colon rule applies only to HTTP logins, while control
        // characters are rejected for both types.
        if (!login.isEmpty() && login.indexOf(':') >= 0 && type == Type.HTTP
                || hasControls(login) || hasControls(password)) {
            return "Проверьте символы в логине и пароле.";
        }
        if (type == Type.SOCKS5 && !login.isEmpty() && password.isEmpty()) {
            return "Укажите пароль SOCKS5.";
        }
        // The limits count UTF-8 bytes, not characters: a six-letter Cyrillic password counts as
        // 12. The 255-byte SOCKS5 limit matches the one-byte length fields of SOCKS5
        // username/password authentication.
        int credentialsMaximum = type == Type.SOCKS5 ? 255 : 1024;
        if (login.getBytes(StandardCharsets.UTF_8).length > credentialsMaximum
                || password.getBytes(StandardCharsets.UTF_8).length > credentialsMaximum) {
            return "Логин или пароль слишком длинный.";
        }
        return "";
    }

    static boolean validHost(String host) {
        try {
            String authority = authority(host, 443);
            URI uri = URI.create("https://" + authority);
            return authority.equals(uri.getRawAuthority()) && uri.getHost() != null && uri.getPort() == 443
                    && uri.getUserInfo() == null && uri.getRawPath().isEmpty()
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && host.length() <= 253 && !host.contains("%");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static String authority(String host, int port) {
        // A bare IPv6 literal is wrapped in brackets so its colons are not read as a port: "::1"
        // becomes "[::1]:443". Bracketed input is kept as is.
        String address = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        return address + ":" + port;
    }

    boolean sameServer(ProxyOptions other) {
        return type == other.type && port == other.port && host.equals(other.host)
                && login.equals(other.login) && password.equals(other.password);
    }

    boolean sameSettings(ProxyOptions other) {
        return radio == other.radio && external == other.external && sameServer(other);
    }

    private static boolean hasControls(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return true;
        }
        return false;
    }
}
