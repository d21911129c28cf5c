/*
 * An eagerly created singleton that treats the user as logged in when the animation.token system
 * property is set and non-empty. It either hands that token to a consumer or reports failure
 * through a callback.
 */
package auth;

import java.util.function.Consumer;

import result.Callback;
import result.ResponseStatus;
import result.Result;

public class AuthManager {
    private static final AuthManager instance = new AuthManager();

    public static AuthManager getInstance() {
        return instance;
    }

    private AuthManager() {

    }

    public boolean isLoggedIn() {
        String token = System.getProperty("animation.token");
        return token != null && !token.isEmpty();
    }

    public <T> void withAccessToken(Callback<T> onFail, Consumer<String> withToken) {
        if (isLoggedIn()) {
            withToken.accept(System.getProperty("animation.token"));
        } else {
            // On failure only the callback runs, with a NOTLOGIN result, and withToken is never
            // called.
            onFail.onFinished(new Result<>(ResponseStatus.NOTLOGIN, "尚未登录，请先登录"));
        }
    }
}
