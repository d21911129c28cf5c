/*
 * ApiRequest maps HTTP 200 to SUCCESS, 401 to NOTLOGIN, anything else FAIL.
 */
package result;

public enum ResponseStatus {
    SUCCESS,
    FAIL,
    NOTLOGIN
}
